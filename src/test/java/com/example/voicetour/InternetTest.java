/*
 * Exercises the Internet entries of the Tools menu and live tracking against the StandIn upload
 * server, which is started fresh before each test and closed after it. start writes the tour and
 * settings with a 20 m logger distance and debug on, optionally with tracking, then launches the
 * app. walk logs a short tour through the Start button and a confirmation, and the tests read what
 * arrived in server.folder.
 */
package com.example.voicetour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 17 and the tracking of job 4, against the upload server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InternetTest {
	private StandIn server;
	private VoiceTour app;

	@Before
	public void startServer() throws Exception {
		server = new StandIn();
	}

	@After
	public void stopServer() {
		server.close();
	}

	private void start(boolean tracking) throws Exception {
		Device.tour();
		Device.settings(false, 20, tracking, true);
		app = Device.start();
	}

	/** Menu Tools > Internet (Test), then the given item. */
	private void internet(int item) {
		// Tools entry 4 opens the Internet dialog; item then picks one of its entries.
		Device.tools(app, 4, item);
	}

	/** A tour with the logger on: start, two points 22 m apart, stop. */
	private void walk() {
		// The two fixes are 0.0002° of latitude apart, about 22 m, which is just over the 20 m
		// logger distance.
		Device.fix(50.93, 6.957, 5);
		Device.click(app, R.id.Startbutton);
		Device.fix(50.9302, 6.957, 5);
		// Pressing Start a second time stops the tour and asks for confirmation, which yes
		// accepts.
		Device.click(app, R.id.Startbutton);
		Device.yes();
	}

	@Test
	public void placesArriveAsGpxWithOneWaypointEach() throws Exception {
		start(false);
		internet(0);
		List<String> gpx = Files.readAllLines(new File(server.folder, "Altstadt.gpx").toPath(), StandardCharsets.UTF_8);
		assertEquals("<?xml version=\"1.0\"?>", gpx.get(0));
		assertEquals("<wpt lat=\"50.9412\" lon=\"6.957\"><name>Dom</name></wpt>", gpx.get(2));
		assertEquals("<wpt lat=\"50.935\" lon=\"6.965\"><name>Brücke</name></wpt>", gpx.get(4));
		assertEquals("</gpx>", gpx.get(5));
		assertEquals("bye", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aLoggedRouteArrivesLineForLine() throws Exception {
		start(false);
		internet(1);
		// On the first try no logged route exists, so only a toast appears.
		assertEquals("Keine Touren für Upload verfügbar", ShadowToast.getTextOfLatestToast());
		walk();
		// At this point the logger's route is the only .gpx file in the app folder.
		File route = Device.folder().listFiles((dir, name) -> name.endsWith(".gpx"))[0];
		internet(1);
		// Pressing DeleteOk in the dialog that follows sends the route.
		Device.press(R.id.DeleteOk);
		assertArrayEquals(Files.readAllBytes(route.toPath()), Files.readAllBytes(new File(server.folder, route.getName()).toPath()));
	}

	@Test
	public void trackingSendsTheTourStartItsPointsAndItsStop() throws Exception {
		start(true);
		walk();
		// The tracking ID is the name-based UUID of the device ID that Device.start sets.
		String id = UUID.nameUUIDFromBytes(Device.ANDROID_ID.getBytes(StandardCharsets.UTF_8)).toString();
		// Tab-separated lines in this order: start with the tour name, one position per fix, then
		// stop with the last position.
		String expected = id + "\tstart\tAltstadt\n" + id + "\tposition\t50.93\t6.957\n" + id + "\tposition\t50.9302\t6.957\n"
				+ id + "\tstop\t50.9302\t6.957\n";
		File log = new File(server.folder, "tracking.log");
		// The lines arrive from another thread. The loop waits up to 100 times 50 ms, 5 s in all,
		// until the log is at least as long as expected.
		for (int wait = 0; wait < 100 && log.length() < expected.length(); wait++) {
			Thread.sleep(50);
		}
		assertEquals(expected, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}
}
