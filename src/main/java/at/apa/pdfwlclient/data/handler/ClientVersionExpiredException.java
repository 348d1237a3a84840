/*
 * Server error for an expired client version. Besides the constructor's message it carries an
 * update URL, an expiry text and a further message, which are filled through setters after
 * construction and stay null until then.
 */
package at.apa.pdfwlclient.data.handler;

public class ClientVersionExpiredException extends ServerException {
	
	private static final long serialVersionUID = 1092563834873495072L;
	
	private String clientUpdateUrl;
	private String clientVersionExpiredMessage;
	private String msg;

	public ClientVersionExpiredException(String message) {
		super(message);
	}

	public void setClientUpdateUrl(String clientUpdateUrl) {
		this.clientUpdateUrl = clientUpdateUrl;
	}

	public String getClientUpdateUrl() {
		return clientUpdateUrl;
	}

	public void setClientVersionExpiredMessage(String clientVersionExpiredMessage) {
		this.clientVersionExpiredMessage = clientVersionExpiredMessage;
	}

	public String getClientVersionExpiredMessage() {
		return clientVersionExpiredMessage;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

}
