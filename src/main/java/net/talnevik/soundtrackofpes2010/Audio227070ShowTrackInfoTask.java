/*
 * Opens track info dialog 2 for one item using only its title and description, with artist, album,
 * year and stream fields cleared. Before that it removes dialog 3 and restarts the track info
 * listener.
 */
package net.talnevik.soundtrackofpes2010;

final class Audio227070ShowTrackInfoTask implements Runnable {

	final Audio227070 owner;
	final AudioItem item;

	Audio227070ShowTrackInfoTask(Audio227070 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoListener();
		owner.startTrackInfoListener();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.stopMarqueeAnimations();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
