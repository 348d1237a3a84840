package at.apa.pdfwlclient.data;

import java.io.Serializable;

/**
 * Class to collect url and path of one thumbnail
 */
public class ThumbnailData implements Serializable{
    /**
     * Fixed ID keeps previously serialized thumbnails readable after class changes.
     */
    private static final long serialVersionUID = -3888181481115110502L;
    public String url;
    public String localPath;

    public ThumbnailData(String url, String localPath) {
        super();
        this.url = url;
        this.localPath = localPath;
    }
}
