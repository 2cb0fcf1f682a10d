package com.brameto.lagudemybanyuwangioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part under Robolectric, which runs no service by itself: binds the real
 * AudioService and AudioCacheService through their own onBind binders, and hands each started
 * intent to a real instance of its service. As the device's decoder would, it gives the media
 * player a length for every track; AsyncTasks run in place so their results arrive in order.
 */
final class ServiceHost
{
	static final int TRACK_MS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	private final Map<String, Service> services = new HashMap<>();
	// Robolectric records each bindService call as a started service too; the host binds, not starts, them.
	private final List<Intent.FilterComparison> bindings = new ArrayList<>();
	private int startId;

	ServiceHost()
	{
		// A new process: nothing left from an earlier start, broadcast receivers included.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioService.setPlaylist(null);
		Audio594786_PlaylistManager.setCurrentPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audioService = (AudioService)service(AudioService.class.getName());
		cacheService = (AudioCacheService)service(AudioCacheService.class.getName());
		bind(audioService, "com.brameto.lagudemybanyuwangioffline.audio.action.START");
		bind(cacheService, null);
	}

	private void bind(Service service, String action)
	{
		Intent intent = new Intent(action, null, app, service.getClass());
		bindings.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	// One instance a service class, created as the system would on its first start.
	Service service(String className)
	{
		Service service = services.get(className);
		if (service == null)
		{
			try
			{
				Class<? extends Service> cls = Class.forName(className).asSubclass(Service.class);
				service = IntentService.class.isAssignableFrom(cls)
						? Robolectric.buildIntentService(cls.asSubclass(IntentService.class)).create().get()
						: Robolectric.buildService(cls).create().get();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	// Starts one intent in its service and, for an IntentService, waits for its worker.
	void start(Intent intent)
	{
		Service service = service(intent.getComponent().getClassName());
		service.onStartCommand(intent, 0, ++startId);
		if (service instanceof IntentService)
			shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	// Runs the main looper and every service started meanwhile, until nothing is left.
	void run()
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedService()) != null; i++)
		{
			if (!bindings.contains(new Intent.FilterComparison(intent)))
				start(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
