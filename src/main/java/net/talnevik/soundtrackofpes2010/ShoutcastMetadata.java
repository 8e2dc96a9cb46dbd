package net.talnevik.soundtrackofpes2010;

/**
 * What a SHOUTcast server's status page says of its stream.
 */
final class ShoutcastMetadata {

	/**
	 * Taken from fields 1, 6 and 7 of the status line.
	 */
	final int listeners;
	final int bitrate;
	final String song;

	ShoutcastMetadata(int listeners, int bitrate, String song) {
		this.listeners = listeners;
		this.bitrate = bitrate;
		this.song = song;
	}
}
