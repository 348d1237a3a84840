/*
 * Server error type that only passes its text to ServerException.
 */
package at.apa.pdfwlclient.data.handler;

public class InvalidAboException extends ServerException {
	
	private static final long serialVersionUID = 6978990331013104300L;

	public InvalidAboException(String error) {
		super(error);
	}
	
}
