/*
 * Builds on JpgViewerDialog: the constructor sets the layout, dialog id and full-screen flag that
 * the base onCreate needs, and onCreate then binds the image and schedules the close. The
 * Advertisement is kept across recreation through the saved bundle, and all instances share one
 * static pool for their close timers.
 */
package at.apa.pdfwlclient.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import at.apa.pdfwlclient.AbstractEpaperHandler;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.Advertisement;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Full screen dialog showing an advertisement image. A click opens the
 * advertisement's URL; the dialog closes itself after 10 seconds.
 */
public class AdvertisementDialog extends JpgViewerDialog {
	
	/**
	 * Static, so every dialog's close timer runs on the same cached pool, which starts a thread
	 * when none is idle.
	 */
	public  static ExecutorService executor = Executors.newCachedThreadPool();

	Advertisement ad;
	Activity activity;
	
	public AdvertisementDialog(Activity c, Advertisement ad) {
		super(c, true, false, android.R.style.Theme_Dialog);
		activity=c;
		this.ad = ad;
		// The base onCreate calls init, which sets view as content and sizes by fullScreen, and
		// killMe removes by dialogId, so all three must be set here.
		dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_ADVERTISEMENT;
		fullScreen = true;
		LayoutInflater factory = LayoutInflater.from(context);
		view = factory.inflate(R.layout.advertisement_dialog, null);
	}
	

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null){
			this.ad = (Advertisement) savedInstanceState.getSerializable("ad");
		}
		
		ImageView iv = (ImageView)findViewById(R.id.advertisment_imageview);
		
		if (iv != null) {

			// The file is chosen once, by the display rotation at creation.
			Bitmap bmp = BitmapFactory.decodeFile(getFileToDisplay().toString());
			
			iv.setImageBitmap(bmp);
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url));
					getContext().startActivity(i);
				}
			});
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {					
					Thread.sleep(10000);	
											
					// The close is posted to the UI thread because it dismisses a window; if the
					// sleep is interrupted, the exception is only logged and the dialog stays
					// open.
					if(activity!=null){						
						activity.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								killMe();
							}
						});
					}
					
				} catch (Exception e) {
					Log.v("TailoredEpaper", "Removing dialog uncussessfull: "+ e.getMessage());					
				}
			}
		});
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle b = super.onSaveInstanceState();
		b.putSerializable("ad", ad);
		return b;
	}
	
	/**
	 * Rotation 0 or 180 gives the portrait file; 90 or 270 gives the landscape file.
	 */
	private File getFileToDisplay() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if( display.getOrientation() == Surface.ROTATION_0 || display.getOrientation() == Surface.ROTATION_180){
			return ad.portraitFile;
		}
		
		return ad.landscapeFile;
	}
	

}
