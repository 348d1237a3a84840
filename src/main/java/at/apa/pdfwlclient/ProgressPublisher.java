package at.apa.pdfwlclient;

public interface ProgressPublisher {

    /**
     * Process this, before actual Thread execution starts.
     */
    public void setup();

    /**
     * Update progress bar to next step.
     */
    public void progress(int x);

    /**
     * Set maximum value for progress bar.
     */
    public void setMax(int max);

    /**
     * Set progress pane in unzipping mode.
     */
    public void unzipStarted();

}
