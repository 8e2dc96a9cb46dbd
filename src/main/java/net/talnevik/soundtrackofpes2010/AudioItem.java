package net.talnevik.soundtrackofpes2010;

/**
 * One track of a playlist: where it is, what it is called and whether it is a file or a stream.
 */
final class AudioItem {

	/**
	 * The key of the track in the audio cache. For a stream, its scheme, host and port also locate
	 * the status page.
	 */
	final String uri;
	final String title;
	final String description;
	/** "file" or "stream". */
	final String trackType;

	AudioItem(String uri, String title, String description, String trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
