/*
 * Drives a screen and its services inside one Robolectric test. A test calls a launch method, then
 * acts through click, choose, advance, recreate or stop. Each of these ends with settle, so looper
 * messages, service starts, AsyncTask work and IntentService work have all run before the next
 * assertion. The services map holds one controller per service class, created on first need, so
 * the binder a screen receives and the instance that handles its starts are the same object.
 */
package com.jaldeZo.ostnarutooffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host part of Android under Robolectric: starts a screen the way the launcher does and does
 * what the system does around it. It binds the services the screens bind, delivers every intent
 * the app starts a service with to one live instance per service class, runs the workers of
 * IntentServices and AsyncTasks, and acts as the audio device: every media source has a duration
 * of {@link #TRACK_MS} unless a test registers another with ShadowMediaPlayer.
 */
public final class AppHost {
	/**
	 * At the 100 ms steps of advance, a track reaches this duration from its start in 20 steps.
	 */
	static final int TRACK_MS = 2000;

	private final ActivityController<? extends Activity> controller;
	/**
	 * Keyed by service class; insertion order sets the order in which settle idles the
	 * IntentService loopers.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Holds AsyncTask work until settle calls runAll, which returns how many tasks it ran.
	 */
	private final PausedExecutorService workers = new PausedExecutorService();
	private int startId;

	/**
	 * Order matters here. The media provider and the executor override must be in place before
	 * setup runs the screen's onCreate, and the binders must be registered before the screen calls
	 * bindService, or those calls find no service.
	 */
	private AppHost(Class<? extends Activity> screen, Intent intent) {
		// The broadcast manager is a process singleton; a new app process starts with a new one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Each source gets a duration of TRACK_MS and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		ShadowPausedAsyncTask.overrideExecutor(workers);
		// Binders are registered per intent, so each action a client may bind AudioService with
		// needs its own entry; both resolve to the one instance from service.
		bind(new Intent(AudioService.ACTION_START, null, app(), AudioService.class), AudioService.class);
		bind(new Intent(AudioService.ACTION_PLAY, null, app(), AudioService.class), AudioService.class);
		bind(new Intent("com.sampledev.ostnarutooffline.AudioCache.action.START", null, app(), AudioCacheService.class),
				AudioCacheService.class);
		controller = Robolectric.buildActivity(screen, intent);
		// setup runs create, start, post-create, resume and visible; settle then drains what those
		// callbacks queued.
		controller.setup();
		settle();
	}

	/** Starts the launcher activity whose class name ends with the given screen name, e.g. "Audio609710". */
	@SuppressWarnings("unchecked")
	public static AppHost launch(String screenName) throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0)) {
			// Matching on a dot plus the simple name keeps Audio609710 from matching a class named
			// XAudio609710.
			if (info.activityInfo.name.endsWith("." + screenName)) {
				return launch((Class<? extends Activity>) Class.forName(info.activityInfo.name));
			}
		}
		throw new ClassNotFoundException("No launcher activity " + screenName);
	}

	public static AppHost launch(Class<? extends Activity> screen) {
		return launch(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app(), screen.getName()));
	}

	public static AppHost launch(Class<? extends Activity> screen, Intent intent) {
		return new AppHost(screen, intent);
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public Activity screen() {
		return controller.get();
	}

	public ActivityController<? extends Activity> controller() {
		return controller;
	}

	/** The running instance of a service, created as the system would on its first start or bind. */
	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> cls) {
		ServiceController<? extends Service> service = services.get(cls);
		if (service == null) {
			// create() runs onCreate only. Starts and binds reach the instance later, through
			// deliver and bind.
			service = Robolectric.buildService(cls, new Intent(app(), cls)).create();
			services.put(cls, service);
		}
		return (S) service.get();
	}

	private void bind(Intent intent, Class<? extends Service> cls) {
		Service service = service(cls);
		// onBind runs once here with this intent, and the binder it returns is what a matching
		// bindService call receives.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), cls), service.onBind(intent));
	}

	/** Runs everything that is due: main looper, service starts, workers, until nothing is left. */
	public void settle() {
		ShadowApplication application = shadowOf(app());
		// Each round idles the main looper, delivers queued startService intents, runs queued
		// AsyncTask work and idles every IntentService worker looper. It returns once a round did
		// nothing and the main looper is idle. Work that keeps scheduling more work stops after
		// 500 rounds, with no error.
		for (int round = 0; round < 500; round++) {
			boolean busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = application.getNextStartedService()) != null) {
				deliver(intent);
				busy = true;
			}
			if (workers.runAll() > 0) {
				busy = true;
			}
			for (ServiceController<? extends Service> service : services.values()) {
				if (service.get() instanceof IntentService) {
					Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
					if (looper != null && !shadowOf(looper).isIdle()) {
						shadowOf(looper).idle();
						busy = true;
					}
				}
			}
			// Checking the main looper again catches messages that the workers posted during this
			// round.
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	private void deliver(Intent intent) {
		try {
			// Only explicit intents can be delivered; without a component, getComponent() is null
			// and this step throws.
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(cls);
			// Start ids are shared by all services and run 1, 2, 3 and so on.
			services.get(cls).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets time pass, as the device clock does while a track plays, then settles. */
	public void advance(long ms) {
		// Time passes in steps of at most 100 ms, with a settle after each, so work due in between
		// runs at its time: advance(250) idles 100, 100 and 50. Zero or a negative time does
		// nothing, not even settle.
		long step = Math.min(ms, 100L);
		for (long done = 0; done < ms; done += step) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(step, ms - done)));
			settle();
		}
	}

	public void click(int viewId) {
		screen().findViewById(viewId).performClick();
		settle();
	}

	/** Long-presses the row of a list position and returns the context menu built for it. */
	public ContextMenu contextMenu(int position) {
		RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
		// A row scrolled out of view has no holder, so scrolling and a forced 480 by 800 layout
		// create one. A position outside the list still leaves row null, and the next step then
		// throws NullPointerException.
		if (row == null) {
			list.scrollToPosition(position);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			row = list.findViewHolderForAdapterPosition(position);
		}
		ContextMenuBuilder menu = new ContextMenuBuilder(screen());
		// createContextMenu runs the OnCreateContextMenuListener set on the row's view, which
		// fills this builder.
		row.itemView.createContextMenu(menu);
		return menu;
	}

	/** The options menu as the toolbar shows it. */
	public Menu optionsMenu() {
		MenuBuilder menu = new MenuBuilder(screen());
		screen().onCreateOptionsMenu(menu);
		screen().onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Selects an item of a menu from {@link #contextMenu} or {@link #optionsMenu}. */
	public boolean choose(MenuItem item) {
		// Items of the support MenuBuilder are MenuItemImpl and go in as options-panel selections;
		// others go in as context-menu selections. Activity.onMenuItemSelected then routes them to
		// onOptionsItemSelected or onContextItemSelected.
		int feature = item instanceof android.support.v7.view.menu.MenuItemImpl
				? Window.FEATURE_OPTIONS_PANEL : Window.FEATURE_CONTEXT_MENU;
		boolean handled = screen().onMenuItemSelected(feature, item);
		settle();
		return handled;
	}

	/** Destroys the screen and builds it again from its saved state, as a rotation does. */
	public void recreate() {
		// The controller then holds the new activity, so screen() returns it; an activity
		// reference a test kept from before still points to the destroyed one.
		controller.recreate();
		settle();
	}

	public void stop() {
		controller.pause().stop().destroy();
		settle();
	}

	/** The texts of every shown TextView of the screen, top to bottom. */
	public List<String> visibleTexts() {
		List<String> texts = new ArrayList<>();
		collectTexts(screen().getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees add
		// nothing.
		if (!view.isShown()) {
			return;
		}
		// The walk is depth-first with the parent before its children, so the list follows the
		// view tree.
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the screen into a PNG file. */
	public void screenshot(File png) throws IOException {
		View root = screen().getWindow().getDecorView();
		// The decor view must already be laid out; a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
