/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package net.talnevik.soundtrackofpes2010;

import android.widget.Toast;

final class Audio227070TrackInfoFailure implements Runnable {

	final Audio227070 owner;

	Audio227070TrackInfoFailure(Audio227070 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
