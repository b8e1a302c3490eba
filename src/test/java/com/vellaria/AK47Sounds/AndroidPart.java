package com.vellaria.AK47Sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the launcher and the tests: binds the real AudioService, hands each
 * started service to its real class and idles the main looper
 */
final class AndroidPart {

	/** How long every data source plays */
	static final int DURATION_MILLIS = 2000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	final AudioService audioService;

	AndroidPart() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		services.put(AudioService.class, audioService);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
	}

	/**
	 * Starts the screen as the launcher would, and runs what it starts
	 */
	ActivityController<Audio154720> launch() {
		ActivityController<Audio154720> controller = Robolectric.buildActivity(Audio154720.class).setup();
		run();
		return controller;
	}

	/**
	 * Hands every started service its intent until none is left
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void run() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			try {
				Class cls = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(cls)) {
					// the worker thread's part, run here in turn
					Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(Robolectric.buildIntentService(cls, intent).create().get(), intent);
				} else {
					Service service = services.get(cls);
					if (service == null) {
						service = (Service) Robolectric.buildService(cls).create().get();
						services.put(cls, service);
					}
					service.onStartCommand(intent, 0, 1);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
