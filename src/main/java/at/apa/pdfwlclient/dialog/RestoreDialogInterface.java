/*
 * Lets a dialog hand a Bundle to its host, which can then read it back.
 */
package at.apa.pdfwlclient.dialog;

import android.os.Bundle;

public interface RestoreDialogInterface {
	
	public android.os.Bundle getBundle();
	public void setBundle(Bundle bundle);

}
