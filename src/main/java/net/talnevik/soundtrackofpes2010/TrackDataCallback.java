package net.talnevik.soundtrackofpes2010;

/**
 * Gets the track data that TrackDataTask read, or null when the file has none.
 */
interface TrackDataCallback {
	/**
	 * Called on the UI thread; null also when the file can't be read.
	 */
	void onTrackData(TrackData trackdata);
}
