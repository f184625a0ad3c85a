/*
 * Checks the launcher activity on a device with no tour data. Starting must create the Background
 * and Announcements folders, show only the placeholder entry in the tour, voice and playlist
 * spinners, and leave the start button disabled.
 */
package com.example.voicetour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartCreatesTheFolderAndShowsEmptyLists() throws Exception {
		// Proves the folder is absent beforehand, so the next assertions show that Device.start
		// created it.
		assertFalse(new File(Device.folder(), "Background").exists());
		VoiceTour app = Device.start();
		assertTrue(new File(Device.folder(), "Background").isDirectory());
		assertTrue(new File(Device.folder(), "Announcements").isDirectory());
		assertEquals("<Keine Tour vorhanden>", ((Spinner) app.findViewById(R.id.RouteSpinner)).getSelectedItem());
		assertEquals("<Keine Stimmen vorhanden>", ((Spinner) app.findViewById(R.id.Voice)).getSelectedItem());
		assertEquals("<Keine Playlist>", ((Spinner) app.findViewById(R.id.BackgroundSpinner)).getSelectedItem());
		assertFalse(app.findViewById(R.id.Startbutton).isEnabled());
	}
}
