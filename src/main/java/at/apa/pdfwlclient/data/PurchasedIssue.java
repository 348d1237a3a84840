/*
 * Plain serializable record of one bought issue, with its download location and sizes, local
 * directory, mutation fields, page count, date, thumbnail URL and zoom limit. Each field is read
 * and written only through its getter and setter, and no method checks or derives anything.
 */
package at.apa.pdfwlclient.data;

import java.io.Serializable;

public class PurchasedIssue implements Serializable {
    /**
     * Fixed stream id. Changing it makes instances serialized with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 6192837891761492442L;
    private int uniqueId;
    private String issueZipUrl;
    /**
     * The byte counts are ints, so no size above Integer.MAX_VALUE can be held, and unset counts
     * stay 0.
     */
    private int bytesOfIssueZip;
    private int bytesOfAllOfflineZips;
    private int bytesOfAllZips;
    private String directory;
    private String mutationShortcut;
    private String mutationName;
    private String mutationType;
    private int numberOfPages;
    /**
     * Kept as plain text. Nothing here parses or checks its format.
     */
    private String date;
    private String urlOfFirstPageThumbnail;
    /**
     * Stays 0 until set, because no default is assigned.
     */
    private float maximumZoomFactor;



    public int getUniqueId() {
        return uniqueId;
    }
    /**
     * Each setter assigns its argument directly with no checks, so null strings, negative sizes or
     * page counts are stored as given.
     */
    public void setUniqueId(int unique_id) {
        this.uniqueId = unique_id;
    }
    public String getIssueZipUrl() {
        return issueZipUrl;
    }
    public void setIssueZipUrl(String issue_zip_url) {
        this.issueZipUrl = issue_zip_url;
    }
    public int getBytesOfIssueZip() {
        return bytesOfIssueZip;
    }
    public void setBytesOfIssueZip(int bytes_of_issue_zip) {
        this.bytesOfIssueZip = bytes_of_issue_zip;
    }
    public int getBytesOfAllOfflineZips() {
        return bytesOfAllOfflineZips;
    }
    public void setBytesOfAllOfflineZips(int bytes_of_all_offline_zips) {
        this.bytesOfAllOfflineZips = bytes_of_all_offline_zips;
    }
    public int getBytesOfAllZips() {
        return bytesOfAllZips;
    }
    public void setBytesOfAllZips(int bytes_of_all_zips) {
        this.bytesOfAllZips = bytes_of_all_zips;
    }
    public String getDirectory() {
        return directory;
    }
    public void setDirectory(String directory) {
        this.directory = directory;
    }
    public String getMutationShortcut() {
        return mutationShortcut;
    }
    public void setMutationShortcut(String mutationShortcut) {
        this.mutationShortcut = mutationShortcut;
    }
    public String getMutationName() {
        return mutationName;
    }
    public void setMutationName(String mutationName) {
        this.mutationName = mutationName;
    }
    public String getMutationType() {
        return mutationType;
    }
    public void setMutationType(String mutationType) {
        this.mutationType = mutationType;
    }
    public int getNumberOfPages() {
        return numberOfPages;
    }
    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }
    public String getUrlOfFirstPageThumbnail() {
        return urlOfFirstPageThumbnail;
    }
    public void setUrlOfFirstPageThumbnail(String urlOfFirstPageThumbnail) {
        this.urlOfFirstPageThumbnail = urlOfFirstPageThumbnail;
    }
    public float getMaximumZoomFactor() {
        return maximumZoomFactor;
    }
    public void setMaximumZoomFactor(float maximumZoomFactor) {
        this.maximumZoomFactor = maximumZoomFactor;
    }


}
