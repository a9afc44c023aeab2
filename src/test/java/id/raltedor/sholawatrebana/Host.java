/*
 * Each test makes one Host. Its constructor resets the app's static singletons, routes AsyncTask
 * work to a paused executor, fixes the media player shadow's track length and binds the player and
 * cache services. Tests then call launch to start the screen, service to reach a service's single
 * instance, and settle after every action. Settle repeatedly idles the main looper, hands the next
 * recorded start to deliver, runs background tasks and IntentService loopers, and destroys
 * services that stopped themselves, until nothing changes.
 */
package id.raltedor.sholawatrebana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of running the app in Robolectric, done as Android would: a new process's
 * static state, one instance per service, created when first started or bound, each recorded
 * start delivered to it, a bound service's binder handed to its binders, a service that stopped
 * itself destroyed, and the worker loopers and background tasks run until the app is idle. The
 * media player's shadow plays every source as a minute-long track.
 */
final class Host {
	/**
	 * 60000 ms, which the screen shows as 1:00 and uses as the seek bar's maximum.
	 */
	static final int									TRACK_MILLIS	= 60000;

	final Application									app				= RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class name, so every lookup and every start reaches the same
	 * instance until settle destroys it.
	 */
	private final Map<String, ServiceController<?>>		services		= new HashMap<>();
	/**
	 * The id of the last start handed to each service, so a stopSelf with an older id does not
	 * destroy it.
	 */
	private final Map<String, Integer>					lastStartIds	= new HashMap<>();
	/**
	 * Bound services are never destroyed by settle.
	 */
	private final Set<String>							bound			= new HashSet<>();
	/** Robolectric records a bind as a start too; these are not delivered. */
	private final List<Intent>							bindIntents		= new ArrayList<>();
	/**
	 * AsyncTasks wait here instead of running at once; settle runs them with runAll.
	 */
	private final PausedExecutorService					background		= new PausedExecutorService();
	private int											startId;

	Host() {
		// Clearing these static fields gives each test the fresh state of a new process, since
		// static fields can otherwise carry over between tests in one run.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
		ReflectionHelpers.setStaticField(Audio377088_PlaylistManager.class, "currentPlaylist", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(this.background);
		// Every data source reports a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0));
		// An asset's descriptor is known by its offset in the app's package.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "offset:" + offset);
		// Bound before any launch, so the screen's bindService calls receive these services'
		// binders.
		this.bind(new Intent("id.raltedor.sholawatrebana.audio.action.START").setClass(this.app, AudioService.class));
		this.bind(new Intent(this.app, AudioCacheService.class));
	}

	/**
	 * Starts the screen as the launcher does and lets the app settle.
	 */
	ActivityController<Audio377088> launch() {
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(this.app, Audio377088.class);
		return this.launch(intent);
	}

	ActivityController<Audio377088> launch(final Intent intent) {
		// setup takes the activity through create, start, resume and visible; the settle after it
		// runs whatever those steps queued.
		final ActivityController<Audio377088> controller = Robolectric.buildActivity(Audio377088.class, intent).setup();
		this.settle();
		return controller;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> type) {
		// Created on first use and reused afterwards, as Android keeps one instance per running
		// service.
		ServiceController<?> controller = this.services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			this.services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/**
	 * Delivers the started services' commands one at a time, each worker finishing its requests
	 * before the next, and runs the main looper and the background tasks until none has work left.
	 */
	void settle() {
		final Looper main = Looper.getMainLooper();
		// Capped at 10000 passes, so work that keeps posting more work ends in an error instead of
		// hanging.
		for (int pass = 0; pass < 10000; pass++) {
			shadowOf(main).idle();
			// Only one start is handled per pass, so each command's effects on loopers and tasks
			// play out before the next command.
			final Intent started = shadowOf(this.app).getNextStartedService();
			if (started != null) {
				this.deliver(started);
			}
			// A pass counts as work if it delivered a start or ran at least one background task.
			final boolean worked = (started != null) || (this.background.runAll() > 0);
			for (final String name : new ArrayList<>(this.services.keySet())) {
				final Service service = (Service) this.services.get(name).get();
				if (service instanceof IntentService) {
					// An IntentService handles its intents on its own looper, which is idled here
					// so its queued requests finish within the pass.
					shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				}
				final ShadowService shadow = shadowOf(service);
				// A self-stopped service is destroyed only when it is not bound and the id it
				// stopped with matches its last start's id.
				if (!this.bound.contains(name) && shadow.isStoppedBySelf()
						&& (shadow.getStopSelfId() == this.lastStartIds.get(name))) {
					// Removing the controller means a later start creates a fresh instance.
					this.services.remove(name).destroy();
				}
			}
			// Returns only when a pass did nothing and the main looper has no work left.
			if (!worked && shadowOf(main).isIdle()) {
				return;
			}
		}
		throw new AssertionError("the app keeps working");
	}

	private void bind(final Intent intent) {
		final Service service = this.service(this.serviceClass(intent));
		this.bound.add(service.getClass().getName());
		// Kept so deliver can drop the start that Robolectric records for this bind.
		this.bindIntents.add(intent);
		// The binder from onBind is registered for this intent, so bindService calls that match it
		// connect to this instance.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
	}

	/**
	 * Hands a start to its service now, as Android does with each startService.
	 */
	void deliver(final Intent intent) {
		for (final Intent bindIntent : this.bindIntents) {
			// filterEquals compares action, data, type, class and categories but not extras, so
			// any start matching a bind intent is treated as the bind's own record and dropped.
			if (bindIntent.filterEquals(intent)) {
				return;
			}
		}
		final Service service = this.service(this.serviceClass(intent));
		// Start ids increase across all services, and the latest one per service is kept for
		// settle's stopSelf check.
		this.lastStartIds.put(service.getClass().getName(), ++this.startId);
		service.onStartCommand(intent, 0, this.startId);
	}

	private Class<? extends Service> serviceClass(final Intent intent) {
		try {
			// The explicit component names the service class; a class that cannot be found fails
			// the test.
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (final ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
