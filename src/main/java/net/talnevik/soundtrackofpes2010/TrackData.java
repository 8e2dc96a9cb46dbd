package net.talnevik.soundtrackofpes2010;

/**
 * What a track's file says about it.
 */
final class TrackData {

	final String artist;
	final String album;
	/**
	 * As TrackDataTask fills them, each is trimmed text, possibly empty, never null.
	 */
	final String year;

	TrackData(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
