/*
 * Tests Setup, About and leaving the app. start writes the tour and settings with degree display
 * on and the given logger distance, then launches the app. Setup is menu item 5 and is opened with
 * Device.next, so its result comes back through Device.back. exits installs a SecurityManager that
 * turns System.exit into an exception, so a test can see exit code 0 without the JVM stopping, and
 * it always removes that manager afterwards.
 */
package com.example.voicetour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14, 15 and 16, the key of job 5 and the Setup part of 18. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final File settings = new File(Device.folder(), "VoiceTour.xml");

	private VoiceTour start(int loggerdistance) throws Exception {
		Device.tour();
		Device.settings(true, loggerdistance, false, false);
		return Device.start();
	}

	private static CheckBox box(Activity setup, int id) {
		return setup.findViewById(id);
	}

	private static SeekBar bar(Activity setup, int id) {
		return setup.findViewById(id);
	}

	/** Runs the action; true when it ended the process with exit code 0, which is stopped here. */
	private static boolean exits(Runnable action) {
		// checkPermission allows everything else, so the action runs as usual and only exiting is
		// stopped.
		SecurityManager stopExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(stopExit);
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			// The message carries the exit status, so only "exit 0" counts as the normal end.
			return e.getMessage().equals("exit 0");
		} finally {
			// Removed in finally, so later code can exit again.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void setupShowsTheSettingsSaveAppliesAndStoresThemCancelAndBadKeysChangeNothing() throws Exception {
		VoiceTour app = start(25);
		Device.fix(50.93, 6.957, 5);
		// With showgrad on, 50.93° is shown as degrees, minutes and seconds: 0.93·60 = 55.8', and
		// 0.8·60 = 48.0".
		assertEquals("50°55'48.0\"", ((TextView) app.findViewById(R.id.Latitude)).getText().toString());
		Device.menu(app, 5);
		Activity setup = Device.next(app);
		assertTrue(box(setup, R.id.SetupGrad).isChecked());
		assertFalse(box(setup, R.id.SetupScreenRotation).isChecked());
		assertFalse(box(setup, R.id.SetupTracking).isEnabled());
		// The stored volumes 0.8, 0.3 and 0.9 show as seek-bar progress 80, 30 and 90.
		assertEquals(80, bar(setup, R.id.BackgroundVolume1).getProgress());
		assertEquals(30, bar(setup, R.id.BackgroundVolume2).getProgress());
		assertEquals(90, bar(setup, R.id.ForegroundVolume).getProgress());
		// the largest logger distance not above the stored 25 m
		assertEquals("Alle 20 m", ((Spinner) setup.findViewById(R.id.SetupLoggerDistance)).getSelectedItem());

		box(setup, R.id.SetupGrad).setChecked(false);
		box(setup, R.id.SetupDebug).setChecked(true);
		bar(setup, R.id.BackgroundVolume1).setProgress(53);
		bar(setup, R.id.BackgroundVolume2).setProgress(59);
		bar(setup, R.id.ForegroundVolume).setProgress(53);
		// Logger-distance entry 6 is 100 m, as the check after the restart confirms.
		Device.select(setup, R.id.SetupLoggerDistance, 6);
		Device.click(setup, R.id.SetupSavebutton);
		Device.back(app, setup);
		// With showgrad now off, the latitude shows as a plain decimal.
		assertEquals("50.93", ((TextView) app.findViewById(R.id.Latitude)).getText().toString());
		String saved = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("<showgrad>false</showgrad>"));
		// Progress 53 is stored as 0.53.
		assertTrue(saved.contains("<backgroundvolume1>0.53</backgroundvolume1>"));

		app = Device.start();
		assertFalse(VoiceTour.showGrad);
		assertTrue(VoiceTour.debug);
		assertEquals(0.53f, VoiceTour.backgroundVolume1, 0);
		assertEquals(0.59f, VoiceTour.backgroundVolume2, 0);
		assertEquals(0.53f, VoiceTour.foregroundVolume, 0);
		assertEquals(100, VoiceTour.loggerDistance);

		// a key that is not valid is refused; Cancel changes nothing
		Device.menu(app, 5);
		setup = Device.next(app);
		// the stored volumes are shown as they were set, not one lower
		assertEquals(53, bar(setup, R.id.BackgroundVolume1).getProgress());
		assertEquals(59, bar(setup, R.id.BackgroundVolume2).getProgress());
		assertEquals(53, bar(setup, R.id.ForegroundVolume).getProgress());
		box(setup, R.id.SetupGrad).setChecked(true);
		((EditText) setup.findViewById(R.id.UserKey)).setText("0000-0000-0000-0000");
		Device.click(setup, R.id.SetupSavebutton);
		assertEquals("Freischaltcode ungültig!", ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());
		Device.click(setup, R.id.SetupCancelbutton);
		// Cancel finishes with RESULT_CANCELED. The ticked showgrad box is dropped, and both the
		// static flag and the file stay as they were saved.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
		assertFalse(VoiceTour.showGrad);
		assertEquals(saved, new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void setupTurnedWhileOpenKeepsTheEditsSavesThemAndLetsGoOfTheSensor() throws Exception {
		VoiceTour app = start(0);
		// Set after start, because start resets it to false.
		VoiceTour.allowScreenRotation = true;
		Device.menu(app, 5);
		Activity setup = Device.next(app);
		box(setup, R.id.SetupGrad).setChecked(false);
		bar(setup, R.id.ForegroundVolume).setProgress(40);
		Device.select(setup, R.id.SetupLoggerDistance, 6);
		Device.turn(Surface.ROTATION_90);
		// After the turn, the landscape views carry the L ids and show the edits made before it.
		assertFalse(box(setup, R.id.SetupGradL).isChecked());
		assertEquals(40, bar(setup, R.id.ForegroundVolumeL).getProgress());
		assertEquals("Alle 100 m", ((Spinner) setup.findViewById(R.id.SetupLoggerDistanceL)).getSelectedItem());
		Device.click(setup, R.id.SetupSavebuttonL);
		Device.back(app, setup);
		String saved = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("<showgrad>false</showgrad>"));
		assertTrue(saved.contains("<loggerdistance>100</loggerdistance>"));
		assertTrue(Device.sensors().getListeners().isEmpty());
	}

	@Test
	public void aboutShowsVersionDemoEndDateAndDeviceId() throws Exception {
		VoiceTour app = start(0);
		Device.menu(app, 6);
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(about.startsWith("VoiceTour Version 1.4.0 (2018-05-28)"));
		assertTrue(about.contains("Dies ist eine Demoversion!"));
		assertTrue(about.contains("Lauffähig bis 01.07.2018."));
		assertTrue(about.endsWith("ID = " + UUID.nameUUIDFromBytes(Device.ANDROID_ID.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void beendenAndBackSaveTheSettingsAndEndTheAppAskingFirstWhileATourRuns() throws Exception {
		VoiceTour app = start(0);
		// Deleted so the test can see the file written again on exit.
		settings.delete();
		// A running tour makes Beenden (menu 7) ask first, and the file is not written before the
		// answer.
		Device.click(app, R.id.Startbutton);
		Device.menu(app, 7);
		assertEquals("Tour beenden?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(settings.exists());
		// Yes saves the settings, finishes the activity and exits with code 0.
		assertTrue(exits(Device::yes));
		assertTrue(app.isFinishing());
		assertTrue(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8).contains("<route>Altstadt</route>"));

		settings.delete();
		VoiceTour again = Device.start();
		// With no tour running, the back key saves and exits the same way without asking.
		assertTrue(exits(() -> again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
		assertTrue(again.isFinishing());
		assertTrue(settings.exists());
	}
}
