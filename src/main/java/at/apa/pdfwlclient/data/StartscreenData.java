/*
 * Serializable pair of start-screen image URLs, one per orientation, set by the constructor but
 * left public and changeable.
 */
package at.apa.pdfwlclient.data;

import java.io.Serializable;

public class StartscreenData implements Serializable {
    private static final long serialVersionUID = -2826433414636423128L;

    public String landscapeUrl;
    public String portraitUrl;

    public StartscreenData(String landscapeUrl, String portraitUrl) {
        this.landscapeUrl = landscapeUrl;
        this.portraitUrl = portraitUrl;
    }
}
