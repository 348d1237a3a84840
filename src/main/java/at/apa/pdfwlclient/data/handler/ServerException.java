/*
 * Checked base exception for server errors, holding just a message.
 */
package at.apa.pdfwlclient.data.handler;

public class ServerException extends Exception {
	private static final long serialVersionUID = -910140178895775798L;

	public ServerException(String message) {
		super(message);
	}
}
