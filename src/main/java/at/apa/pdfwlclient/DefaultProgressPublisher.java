/*
 * ProgressPublisher whose callbacks all do nothing, for callers that need a publisher but show no
 * progress.
 */
package at.apa.pdfwlclient;

public class DefaultProgressPublisher implements ProgressPublisher {
	@Override
	public void progress(int diff) {
	}

	@Override
	public void setMax(int max) {
	}

	@Override
	public void setup() {
	}

	@Override
	public void unzipStarted() {
	}
}
