/*
 * Passes stream metadata for one item to owner.showTrackInfo and keeps the HTML of responses coded
 * -3 or -1 in owner.lastBadHtml; other codes are ignored.
 */
package net.talnevik.soundtrackofpes2010;

final class Audio227070StreamInfoListener implements StreamInfoTask.Listener {

	final Audio227070 owner;
	final AudioItem item;

	Audio227070StreamInfoListener(Audio227070 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResponse(String html, int response) {
		switch (response) {
		case -3 :
		case -1 :
			owner.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onMetadata(ShoutcastMetadata data) {
		owner.showTrackInfo(this.item, data);
	}
}
