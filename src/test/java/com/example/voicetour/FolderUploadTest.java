/*
 * Checks that uploading a tour folder copies a text file and a nested binary file to the StandIn
 * server unchanged, and that a progress dialog shows during the upload and closes afterwards. The
 * test builds the folder, starts the app and picks the upload through the Tools dialogs. It then
 * polls VoiceTour.threadcommand until it is 0, and only after that lets the main looper run the
 * dialog's dismiss.
 */
package com.example.voicetour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 17's folder upload, in a class of its own: the upload runs on the polling thread that each
 * VoiceTour start leaves behind, so this JVM must hold just one.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderUploadTest {
	@Test
	public void theHonrathFolderArrivesByteForByteWhileTheProgressDialogShows() throws Exception {
		// Casting 0 to 299 to byte gives 0 to 255 and then 0 to 43, so every byte value appears,
		// and any text decoding on the way would change the copy.
		byte[] binary = new byte[300];
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) i;
		}
		File honrath = new File(Device.folder(), "Honrath");
		Device.write(new File(honrath, "info.txt"), "Honrath\nKirche");
		new File(honrath, "Bilder").mkdirs();
		Files.write(new File(honrath, "Bilder/bild.bin").toPath(), binary);
		Device.tour();
		Device.settings(false, 0, false, true);
		try (StandIn server = new StandIn()) {
			VoiceTour app = Device.start();
			Device.tools(app, 4);
			// Tools, entry 4, then entry 2 of the dialog that follows starts the upload.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			// the upload thread's dismiss waits for the main looper, which the test runs below
			ProgressDialog progress = VoiceTour.progressdialog;
			assertTrue(progress.isShowing());
			// Up to 400 waits of 50 ms, 20 s in all; a threadcommand of 0 is taken as the upload
			// thread being done.
			for (int wait = 0; wait < 400 && VoiceTour.threadcommand != 0; wait++) {
				Thread.sleep(50);
			}
			// Runs the dismiss that the upload thread posted; until then the dialog still shows.
			Device.idle();
			assertFalse(progress.isShowing());
			assertEquals("Honrath\nKirche", new String(Files.readAllBytes(new File(server.folder, "info.txt").toPath()), "UTF-8"));
			assertArrayEquals(binary, Files.readAllBytes(new File(server.folder, "Bilder/bild.bin").toPath()));
		}
	}
}
