/*
 * Serializable holder for values such as authorization and admin flags, start screen HTML for both
 * orientations with its durations, issue and last-issue dates, mutations and IDs, location, push
 * token and a list of PurchasedIssue entries. Every String field starts as an empty string, so its
 * getter returns an empty string rather than null unless null is set. The list is reached through
 * getMutations, setMutations and addMutation, which all work on the issues field.
 */
package at.apa.pdfwlclient.data;

import java.io.Serializable;
import java.util.Vector;

public class InitData implements Serializable
{	
    private static final long serialVersionUID = -549148373142380208L;

    /**
     * Boolean and int fields without an initializer start as false and 0.
     */
    private boolean authorized;
    
	private String availableSince = "";
	private int furtherStartScreenDuration;
	
	private String aboMd5Salt = "";
	private String issueDate = "";
	private String issueMutation = "";
	private String lastIssueId = "";
	private String startScreenHtmlLandscape = "";
	private String startScreenHtmlPortrait = "";
	private int startScreenDuration;
	private boolean admin;
	
	private String localDate = "";
	private String longitude = "";
	private String latitude = "";
	private String lastIssueDate = "";
	private String lastIssueMutation = "";
	private String pushToken = "";
	
	/**
	 * Starts empty, so addMutation works without a prior setMutations call.
	 */
	private Vector<PurchasedIssue> issues = new Vector<PurchasedIssue>();

	public String getLocalDate() {
		return localDate;
	}

	public void setLocalDate(String localDate) {
		this.localDate = localDate;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(String lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}
	

	public String getLastIssueMutation() {
		return lastIssueMutation;
	}

	public void setLastIssueMutation(String lastIssueMutation) {
		this.lastIssueMutation = lastIssueMutation;
	}

	public String getPushToken() {
		return pushToken;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}


	public boolean isAuthorized() {
		return authorized;
	}

	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	public String getAvailableSince() {
		return availableSince;
	}

	public void setAvailableSince(String availableSince) {
		this.availableSince = availableSince;
	}

	public int getFurtherStartScreenDuration() {
		return furtherStartScreenDuration;
	}

	public void setFurtherStartScreenDuration(int furtherStartScreenDuration) {
		this.furtherStartScreenDuration = furtherStartScreenDuration;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public String getIssueMutation() {
		return issueMutation;
	}

	public void setIssueMutation(String issueMutation) {
		this.issueMutation = issueMutation;
	}

	public int getStartScreenDuration() {
		return startScreenDuration;
	}

	public void setStartScreenDuration(int startScreenDuration) {
		this.startScreenDuration = startScreenDuration;
	}

	public String getStartScreenHtmlLandscape() {
		return startScreenHtmlLandscape;
	}

	public void setStartScreenHtmlLandscape(String startScreenHtmlLandscape) {
		this.startScreenHtmlLandscape = startScreenHtmlLandscape;
	}

	public String getStartScreenHtmlPortrait() {
		return startScreenHtmlPortrait;
	}

	public void setStartScreenHtmlPortrait(String startScreenHtmlPortrait) {
		this.startScreenHtmlPortrait = startScreenHtmlPortrait;
	}

	/**
	 * Returns the stored vector itself, so changes by the caller show in this object.
	 */
	public Vector<PurchasedIssue> getMutations() {
		return issues;
	}

	/**
	 * Stores the given vector by reference; later addMutation calls append to it, and a null here
	 * makes addMutation throw.
	 */
	public void setMutations(Vector<PurchasedIssue> issues) {
		this.issues = issues;
	}
	
	public void addMutation(PurchasedIssue issue)
	{
		issues.add(issue);
	}

	public String getLastIssueId() {
		return lastIssueId;
	}

	public void setLastIssueId(String lastIssueId) {
		this.lastIssueId = lastIssueId;
	}

	public String getAboMd5Salt() {
		return aboMd5Salt;
	}

	public void setAboMd5Salt(String aboMd5Salt) {
		this.aboMd5Salt = aboMd5Salt;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}	
	
	
}
