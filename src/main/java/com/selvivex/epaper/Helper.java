package com.selvivex.epaper;

import android.util.Log;

import at.apa.pdfwlclient.util.Utils;

import java.io.DataInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Helper 
{
	/**
	 * Builds a fresh SAX parser on each call. Any error is printed and not rethrown, so the
	 * handler keeps whatever it collected before the failure; false tells the caller so.
	 */
	public static boolean parse(InputSource is, DefaultHandler dh) 
	{
		try 
		{	
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handlers match on localName, which only a namespace-aware parser fills.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(dh);
			xr.parse(is);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Synchronous GET that returns the body as a string. It blocks until the response is read, so
	 * call it off the main thread.
	 */
	public static String request(String url ) throws Exception 
	{
		HttpParams httpParameters = new BasicHttpParams();
		// Gives up after 5 s trying to connect, or after 35 s with no data on the socket.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 35000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		// Prepare a request object
		HttpGet httpGet = new HttpGet(url);

		// Execute the request
		Log.d("TailoredEpaper", "executing request" + httpGet.getRequestLine());
		HttpResponse response = httpclient.execute(httpGet);

		// Get hold of the response entity
		HttpEntity r_entity = response.getEntity();

		// Examine the response status
		Log.i("TailoredEpaper", "Response Status:" + response.getStatusLine());
		// Headers are logged at verbose level only.
		for (Header h : response.getAllHeaders())
			Log.v("TailoredEpaper",
					"Response Header: " + h.getName() + ": " + h.getValue());

		Log.i("Reponse Header", "END...");
		DataInputStream input = null;

		Log.i("TailoredEpaper", "Length: " + r_entity.getContentLength());

		// The body is read only from a streaming entity and is passed through
		// Utils.getUngzippedContent first.
		if (r_entity.isStreaming()) {
			// Pull content stream from response
			input = new DataInputStream(Utils.getUngzippedContent(r_entity));
		}

		String body = Utils.convertStreamToString(input);
		httpclient.getConnectionManager().shutdown();
		return body;
	}
}
