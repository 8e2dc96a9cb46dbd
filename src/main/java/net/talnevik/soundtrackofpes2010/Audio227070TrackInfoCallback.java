/*
 * Fills the owner's track info fields from looked-up TrackData for one item, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item, and a null result leaves
 * artist, album and year empty.
 */
package net.talnevik.soundtrackofpes2010;

final class Audio227070TrackInfoCallback implements TrackDataCallback {

	final Audio227070 owner;
	final AudioItem item;

	Audio227070TrackInfoCallback(Audio227070 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackData(TrackData trackdata) {
		owner.removeDialog(3);
		owner.stopTrackInfoListener();
		owner.trackInfoTitle = this.item.title;
		if (trackdata != null) {
			owner.trackInfoArtist = trackdata.artist;
			owner.trackInfoAlbum = trackdata.album;
			owner.trackInfoYear = trackdata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.stopMarqueeAnimations();
		owner.showingTrackInfo = true;
		// The listener is restarted only after every field is set, just before the dialog opens.
		owner.startTrackInfoListener();
		owner.showDialog(2);
	}
}
