/*
 * Launches the app through Device.start, with no tour or settings files written first, and draws
 * its decor view into an ARGB bitmap that is saved as a PNG. NATIVE graphics mode makes
 * Robolectric render real pixels into the bitmap.
 */
package com.example.voicetour;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs VoiceTour on Robolectric as the phone would and writes what the screen shows to
 * target/voicetour.png. It asserts nothing; start it with mvn -B test -Dtest=RunOnPhone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunOnPhone {
	@Test
	public void run() throws Exception {
		View screen = Device.start().getWindow().getDecorView();
		// The bitmap takes the size that setup laid the decor view out to.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/voicetour.png")) {
			// PNG is lossless, so the quality value of 100 does not change the output.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("VoiceTour is running; its screen is in target/voicetour.png");
	}
}
