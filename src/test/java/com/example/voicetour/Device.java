package com.example.voicetour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's part: what a device gives the app before and while it runs. The app keeps its state in
 * static fields, so each start first sets them as a new process would find them.
 */
final class Device {
	static final String ANDROID_ID = "3f2504e04f8911d3";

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
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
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
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		idle();
		return (VoiceTour) activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
