package net.talnevik.soundtrackofpes2010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the system's part for the app under Robolectric: external storage mounted, the intents
 * that the app starts delivered to their services, the real binder of the AudioCacheService, and
 * broadcasts let arrive.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cache;

	Host() {
		// The cache refuses downloads unless external storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An AsyncTask does its background work as it is started; its result comes with the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// One instance for the whole test; run() and bound clients both reach it.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** The broadcasts sent so far whose action ends in {@code name}. */
	List<Intent> broadcasts(String name) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Suffix match, so a short name matches every action ending in it.
			if (intent.getAction().endsWith(name)) {
				found.add(intent);
			}
		}
		return found;
	}

	/** Delivers each started intent to its service and lets broadcasts arrive, until nothing more is started. */
	@SuppressWarnings("unchecked")
	void run() throws ClassNotFoundException {
		// Idles first, so that intents started by pending main-looper work are picked up.
		shadowOf(Looper.getMainLooper()).idle();
		// Idles after each delivery, since a service may start more intents or post broadcasts;
		// ends only when an idle starts nothing new.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service == AudioCacheService.class) {
				// Robolectric records the intent of bindService, which has no action, among the started ones.
				if (intent.getAction() != null) {
					cache.onStartCommand(intent, 0, 0);
				}
			} else {
				// Every other service is taken to be an IntentService; each intent gets a fresh
				// instance that is created, run and destroyed.
				Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent().destroy();
			}
		}
	}
}
