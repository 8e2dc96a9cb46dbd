package net.talnevik.soundtrackofpes2010;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches Audio227070 with the system's part done by Host and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		// setupActivity takes the screen through create, start and resume.
		Audio227070 screen = Robolectric.setupActivity(Audio227070.class);
		// Finishes the services the screen started and lets their broadcasts arrive, so the list
		// is filled before printing.
		host.run();
		System.out.println(((TextView) screen.findViewById(R.id.playlist_title)).getText());
		ListView tracks = screen.findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getCount(); i++) {
			System.out.println("  " + tracks.getItemAtPosition(i));
		}
	}
}
