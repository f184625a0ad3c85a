/*
 * Sets up and drives a simulated phone under Robolectric for the app's tests. start resets the
 * app's static fields, adds every new MediaPlayer to players and registers the accelerometer, then
 * launch builds the launcher activity and records its controller in running. next and back pair
 * activities by request code through requests and running, so back must follow a next for the same
 * activity. tour, settings and audio write the files the app reads from its folder and register
 * audio lengths with the shadow player. Each interaction ends with idle, so posted main-looper
 * work has run before the caller asserts.
 */
package com.example.voicetour;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's part: what a device gives the app before and while it runs (its ID, its storage, GPS
 * fixes, known audio files). The app keeps its state in static fields, so each start first sets them
 * as a new process would find them.
 */
final class Device {
	/**
	 * Written as the secure ANDROID_ID at each start; tests derive the expected device ID from it
	 * with UUID.nameUUIDFromBytes.
	 */
	static final String ANDROID_ID = "3f2504e04f8911d3";
	/** 2018-06-01 00:00 UTC, a month before the demo licence ends; each fix is 10 s later. */
	static long clock = 1527811200000L;
	/**
	 * Every MediaPlayer created since the last start, oldest first; the create listener that start
	 * installs fills it, and player searches it.
	 */
	static final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * The request code that next started each activity with; back looks it up to deliver the
	 * result to the opener.
	 */
	private static final Map<Activity, Integer> requests = new HashMap<>();
	/**
	 * Controllers of the activities started through launch, so back can take a finished one
	 * through pause, stop and destroy; an activity started any other way is not in here.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> running = new HashMap<>();
	/**
	 * One accelerometer shared by start, which registers it, and turn, which sends events from it.
	 */
	private static final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	private Device() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The folder that VoiceTour creates and keeps everything in. */
	static File folder() {
		return Environment.getExternalStoragePublicDirectory("VoiceTour");
	}

	/** Starts the launcher activity through the manifest's MAIN/LAUNCHER intent. */
	static VoiceTour start() throws ClassNotFoundException {
		Application app = app();
		// The app reads the device ID from secure settings, so it has to be in place before the
		// activity's setup runs.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// Static counts and flags keep their values from an earlier start in the same JVM; zeroing
		// the counts means the next load starts from an empty list.
		cLocations.nLocations = 0;
		cAnnouncements.nAnnouncements = 0;
		VoiceTour.allowScreenRotation = false;
		VoiceTour.showGrad = true;
		VoiceTour.debug = false;
		VoiceTour.tracking = false;
		VoiceTour.loggerDistance = 0;
		VoiceTour.backgroundVolume1 = 1.0f;
		VoiceTour.backgroundVolume2 = 0.5f;
		VoiceTour.foregroundVolume = 1.0f;
		players.clear();
		// Replaces any earlier listener, so only players created from now on land in players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		sensors().addSensor(accelerometer);
		// The launch intent resolves the manifest's MAIN/LAUNCHER entry; the cast holds only while
		// that entry is VoiceTour.
		return (VoiceTour) launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity that the intent names, as the system does. */
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		// The class comes from the intent's component, so the intent must be explicit; asSubclass
		// throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the activity is on screen
		// when this returns.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		running.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	static void click(Activity activity, int id) {
		// performClick runs the click listener at once; idle then drains whatever that listener
		// posted.
		activity.findViewById(id).performClick();
		idle();
	}

	static void select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		idle();
	}

	/** Chooses a menu item of the activity. */
	static void menu(Activity activity, int item) {
		// clickMenuItem takes the item id, so tools and the tests depend on the menu's id
		// numbering, for example Tools being 4.
		shadowOf(activity).clickMenuItem(item);
		idle();
	}

	/** Presses the positive button (Ja, Ok) of the latest alert dialog. */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Menu Tools, then the given items of the dialogs that follow. */
	static void tools(Activity activity, int... items) {
		// Each item is clicked in whichever alert dialog is newest at that moment. For example,
		// tools(app, 4, 0) opens Tools, picks entry 4, then picks entry 0 of the dialog that entry
		// opened.
		menu(activity, 4);
		for (int item : items) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			idle();
		}
	}

	/** Types the text into a field of the latest dialog. */
	static void type(int field, String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
	}

	/** Presses a button of the latest dialog. */
	static void press(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	/** Starts the activity that the given one has asked for. */
	static Activity next(Activity from) throws ClassNotFoundException {
		// Takes the oldest intent that the activity started for a result and that no caller has
		// collected yet.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		Activity next = launch(started.intent);
		// Recorded so that back can pass the same request code to onActivityResult.
		requests.put(next, started.requestCode);
		return next;
	}

	/** Hands the result of a finished activity back to the one that started it, then ends the finished one. */
	static void back(Activity to, Activity finished) {
		// Fails the test if the activity has not finished, for example when a refused save keeps
		// the editor open.
		assertTrue(finished.isFinishing());
		// For an activity that next did not start, requests.get returns null, and unboxing it as
		// the request code throws a NullPointerException.
		shadowOf(to).callOnActivityResult(requests.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// running.remove returns null for an activity that launch did not start, which makes this
		// line throw.
		running.remove(finished).pause().stop().destroy();
		idle();
	}

	static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
	}

	/** Turns the phone: the display takes the rotation and the accelerometer feels gravity along x. */
	static void turn(int rotation) {
		// Sets both the display rotation and an accelerometer event, with gravity along x as when
		// the phone lies on its side, so code that reads either one sees the turn. The event takes
		// the current clock without advancing it.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {9.81f, 0, 0}).setTimestamp(clock).build());
		idle();
	}

	static void idle() {
		// Runs all tasks due now on the main looper without moving its clock. idleFor advances
		// that clock, so delayed posts such as a player's completion fire.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * A tour "Altstadt" (beside an empty "Abtei") with three places: Dom (active, any direction), Rathaus
	 * (inactive) and Brücke (active, direction N); voices "Anna" (empty) and "Ben" with the places' files
	 * of 1 s; playlists "Abend" and "Musik" (a.mp3, b.mp3 of 5 s); one announcement "Pause".
	 */
	static void tour() throws IOException {
		File tour = new File(folder(), "Altstadt");
		// An empty sibling tour, so the route list holds more than one entry.
		new File(folder(), "Abtei").mkdirs();
		// The text holds a non-ASCII place name; write stores it as UTF-8, which matches the XML
		// header.
		write(new File(tour, "VoiceTour.xml"), "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<VoiceTour>\n"
				+ place("Dom", 1, 50.9412, 6.957, "", "dom.mp3")
				+ place("Rathaus", 0, 50.938, 6.959, "", "rathaus.mp3")
				+ place("Brücke", 1, 50.935, 6.965, "N", "bruecke.mp3") + "</VoiceTour>\n");
		// Anna gets no files, so choosing that voice finds no audio.
		new File(tour, "Anna").mkdirs();
		for (String file : new String[] {"dom.mp3", "rathaus.mp3", "bruecke.mp3"}) {
			// Ben's files carry the names used in the tour XML, and each is registered at 1000 ms.
			audio(new File(tour, "Ben/" + file), 1000);
		}
		File background = new File(folder(), "Background");
		// Playlists are plain text with one file name per line; the named files sit in the same
		// Background folder.
		write(new File(background, "Abend.txt"), "b.mp3\n");
		write(new File(background, "Musik.txt"), "a.mp3\nb.mp3\n");
		audio(new File(background, "a.mp3"), 5000);
		audio(new File(background, "b.mp3"), 5000);
		File announcements = new File(folder(), "Announcements");
		write(new File(announcements, "VoiceTour.xml"), "<VoiceTour>\n  <announcement>\n    <description>Pause</description>\n"
				+ "    <url>pause.mp3</url>\n  </announcement>\n</VoiceTour>\n");
		audio(new File(announcements, "pause.mp3"), 1000);
	}

	/**
	 * Every place gets radius 30.0. The doubles are appended as Double.toString prints them, for
	 * example 6.957 becomes "6.957", which is the text the GPX assertions compare.
	 */
	private static String place(String description, int active, double latitude, double longitude, String direction, String url) {
		return "  <location>\n    <description>" + description + "</description>\n    <active>" + active + "</active>\n"
				+ "    <latitude>" + latitude + "</latitude>\n    <longitude>" + longitude + "</longitude>\n"
				+ "    <radius>30.0</radius>\n    <direction>" + direction + "</direction>\n    <url>" + url + "</url>\n  </location>\n";
	}

	/** The settings file: tour Altstadt, voice Ben, playlist Musik, volumes 0.8, 0.3 and 0.9. */
	static void settings(boolean showgrad, int loggerdistance, boolean tracking, boolean debug) throws IOException {
		// The flags and the distance are concatenated as Java prints them ("true", "25"). Screen
		// rotation is always stored as false, and the fixed volumes appear in Setup as 80, 30 and
		// 90.
		write(new File(folder(), "VoiceTour.xml"), "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<VoiceTour>\n"
				+ "  <allowscreenrotation>false</allowscreenrotation>\n  <showgrad>" + showgrad + "</showgrad>\n"
				+ "  <tracking>" + tracking + "</tracking>\n  <debug>" + debug + "</debug>\n"
				+ "  <backgroundvolume1>0.8</backgroundvolume1>\n  <backgroundvolume2>0.3</backgroundvolume2>\n"
				+ "  <foregroundvolume>0.9</foregroundvolume>\n  <loggerdistance>" + loggerdistance + "</loggerdistance>\n"
				+ "  <route>Altstadt</route>\n  <voice>Ben</voice>\n  <playlist>Musik</playlist>\n</VoiceTour>\n");
	}

	static File write(File file, String text) throws IOException {
		// Makes the parent folders first, so callers can write into tour subfolders that don't
		// exist yet; Files.write replaces any existing content.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** An audio file that the device's player knows, playing for the given time. */
	static File audio(File file, int millis) throws IOException {
		// The bytes themselves don't matter. The shadow player goes by the MediaInfo registered
		// for this path: millis as the duration and 0 as the preparation delay.
		write(file, "audio");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
		return file;
	}

	/** The newest player of this file, or null. */
	static ShadowMediaPlayer player(File file) {
		ShadowMediaPlayer found = null;
		for (MediaPlayer player : players) {
			// found is overwritten on every match, so the last match in creation order, the newest
			// player, is returned.
			if (DataSource.toDataSource(file.getPath()).equals(shadowOf(player).getDataSource())) {
				found = shadowOf(player);
			}
		}
		return found;
	}

	static boolean playing(File file) {
		ShadowMediaPlayer player = player(file);
		return player != null && player.getState() == ShadowMediaPlayer.State.STARTED;
	}

	/** A GPS fix, 10 s after the last one. */
	static void fix(double latitude, double longitude, float accuracy) {
		// clock is advanced before it is used, so the first fix comes 10 s after the starting
		// value.
		clock += 10000;
		fixAt(latitude, longitude, accuracy, clock);
	}

	static void fixAt(double latitude, double longitude, float accuracy, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		// simulateLocation hands the fix to the listeners registered with the shadow
		// LocationManager; idle then runs what they posted.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}
}
