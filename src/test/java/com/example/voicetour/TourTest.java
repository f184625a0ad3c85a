/*
 * Plays the guided tour through the launcher activity under Robolectric. Device.tour lays out the
 * tours Abtei and Altstadt with the voice Ben and the places Rathaus, Brücke and Dom. Device.fix
 * feeds GPS fixes 10 s apart, and Device.playing and Device.player inspect the media players the
 * app made. start must run first in every test, since it rebuilds the data and keeps the new
 * activity in app for text and click. Speed, heading and played places carry over from one fix to
 * the next, so the order of fixes matters.
 */
package com.example.voicetour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.Surface;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 7 and the VoiceTour part of 18: the guided tour, run from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {
	/**
	 * Voice files of the speaker Ben in the tour Altstadt, the pair that start leaves selected.
	 */
	private final File voice = new File(Device.folder(), "Altstadt/Ben");
	private final File music = new File(Device.folder(), "Background");
	private VoiceTour app;

	/**
	 * showgrad switches the position display to degrees, minutes and seconds. loggerdistance is
	 * the number of metres between logged GPX points; tests that don't check the log pass 0.
	 */
	private VoiceTour start(boolean showgrad, int loggerdistance) throws Exception {
		Device.tour();
		Device.settings(showgrad, loggerdistance, false, false);
		app = Device.start();
		return app;
	}

	private String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		Device.click(app, id);
	}

	@Test
	public void startReadsTourVoicesPlaylistsAndSettings() throws Exception {
		start(false, 20);
		assertEquals("Altstadt", ((Spinner) app.findViewById(R.id.RouteSpinner)).getSelectedItem());
		// Two tours, and three playlist entries: the placeholder plus Abend and Musik.
		assertEquals(2, ((Spinner) app.findViewById(R.id.RouteSpinner)).getCount());
		assertEquals("Ben", ((Spinner) app.findViewById(R.id.Voice)).getSelectedItem());
		assertEquals("Musik", ((Spinner) app.findViewById(R.id.BackgroundSpinner)).getSelectedItem());
		assertEquals(3, ((Spinner) app.findViewById(R.id.BackgroundSpinner)).getCount());
		assertTrue(ShadowToast.showedToast("3 Orte eingelesen."));
		assertEquals(3, cLocations.nLocations);
		assertFalse(VoiceTour.showGrad);
		// These are the volumes the later tests expect: 0.8 for music, 0.3 for music under a voice
		// or the microphone, and 0.9 for the voice.
		assertEquals(0.8f, VoiceTour.backgroundVolume1, 0);
		assertEquals(0.3f, VoiceTour.backgroundVolume2, 0);
		assertEquals(0.9f, VoiceTour.foregroundVolume, 0);
		assertEquals(20, VoiceTour.loggerDistance);
		assertTrue(app.findViewById(R.id.Startbutton).isEnabled());
	}

	@Test
	public void gpsFixesShowPositionAccuracySpeedDirectionAndNearestActivePlace() throws Exception {
		start(true, 0);
		VoiceTour.debug = true;
		// next to the inactive Rathaus: the nearest active place is Dom
		Device.fix(50.9375, 6.959, 10);
		// With showGrad on, 50.9375° gives 0.9375 × 60 = 56.25 minutes, that is 56' and 0.25 × 60
		// = 15.0 seconds. Likewise 6.959° gives 57.54 minutes, which is 57'32.4".
		assertEquals("50°56'15.0\"", text(R.id.Latitude));
		assertEquals("6°57'32.4\"", text(R.id.Longitude));
		assertEquals("10.0 m", text(R.id.Accuracy));
		assertEquals(Color.GREEN, ((TextView) app.findViewById(R.id.Accuracy)).getCurrentTextColor());
		assertEquals("Dom", text(R.id.NextLocation));
		assertEquals("435 m", text(R.id.Distance));
		// 100 m north in 10 s
		Device.fix(50.9384, 6.959, 30);
		// The accuracy colour is green at 10 m, yellow at 30 m and red at 60 m.
		assertEquals(Color.YELLOW, ((TextView) app.findViewById(R.id.Accuracy)).getCurrentTextColor());
		// 0.0009° of latitude is about 100.2 m. Over 10 s that is 10.02 m/s, shown rounded as 36
		// km/h. The debug line shows the metres and the 10000 ms between the fixes.
		assertEquals("36 km/h", text(R.id.Speed));
		assertEquals("N   0°", text(R.id.Direction));
		assertEquals("100.2 10000", text(R.id.tvDebug));
		// 3 m in 10 s is below 1.5 km/h
		Device.fix(50.938427, 6.959, 60);
		assertEquals(Color.RED, ((TextView) app.findViewById(R.id.Accuracy)).getCurrentTextColor());
		assertEquals("0.0 km/h", text(R.id.Speed));
		// Below 1.5 km/h no heading is worked out, so the direction shows --.
		assertEquals("--", text(R.id.Direction));
		// seconds that round up to 60 carry into the minute
		Device.fix(53.55, 6.959, 10);
		// 0.55 × 60 is 33 minutes, and the expected 33'0.0" rather than 32'60.0" shows the carry.
		assertEquals("53°33'0.0\"", text(R.id.Latitude));

		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Toggling the provider in the shadow must reach the app's listener, which reports each
		// change by toast.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Device.idle();
		assertEquals("GPS ist deaktiviert", ShadowToast.getTextOfLatestToast());
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Device.idle();
		assertEquals("GPS ist aktiviert", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tourPlaysTheVoiceOfEachReachedActivePlaceOverBackgroundMusic() throws Exception {
		start(false, 0);
		click(R.id.Startbutton);
		assertEquals("Stop", text(R.id.Startbutton));
		assertTrue(Device.playing(new File(music, "a.mp3")));
		// The first file of the selected playlist Musik starts at the full background volume.
		assertEquals(0.8f, Device.player(new File(music, "a.mp3")).getLeftVolume(), 0);

		Device.fix(50.938, 6.959, 5);
		assertEquals("50.938", text(R.id.Latitude));
		// Rathaus is right here but inactive, so no player is made for its voice.
		assertNull(Device.player(new File(voice, "rathaus.mp3")));

		// The first fix is the point from which the second measures the northward heading that
		// Brücke needs.
		Device.fix(50.9341, 6.965, 5);
		Device.fix(50.935, 6.965, 5);
		assertTrue(Device.playing(new File(voice, "bruecke.mp3")));
		assertEquals("Brücke", text(R.id.Description));
		assertEquals("bruecke.mp3", text(R.id.Url));
		// The music ducks while the voice plays. After 1000 ms the voice is over and the music is
		// back at 0.8.
		assertEquals(0.3f, Device.player(new File(music, "a.mp3")).getLeftVolume(), 0);
		Device.idleFor(1000);
		assertFalse(Device.playing(new File(voice, "bruecke.mp3")));
		assertEquals(0.8f, Device.player(new File(music, "a.mp3")).getLeftVolume(), 0);

		Device.fix(50.9412, 6.957, 5);
		assertTrue(Device.playing(new File(voice, "dom.mp3")));
		int players = Device.players.size();
		Device.fix(50.9412, 6.957, 5);
		// A second fix at Dom makes no new player, so a place reached again does not restart its
		// voice.
		assertEquals(players, Device.players.size());

		Device.idleFor(5000);
		// 5000 ms later a.mp3 has ended and the playlist moves on to b.mp3.
		assertTrue(Device.playing(new File(music, "b.mp3")));

		click(R.id.Startbutton);
		assertEquals("Tour beenden?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The music stops and the button reads Start only after the confirmation is answered with
		// yes.
		Device.yes();
		assertFalse(Device.playing(new File(music, "b.mp3")));
		assertEquals("Start", text(R.id.Startbutton));
	}

	@Test
	public void placeDirectionMatchesNeighbouringHeadingsButNotTheOpposite() throws Exception {
		start(false, 0);
		click(R.id.Startbutton);
		// Brücke wants N: arriving southwards plays nothing
		Device.fix(50.9359, 6.965, 5);
		Device.fix(50.935, 6.965, 5);
		assertEquals("S   180°", text(R.id.Direction));
		assertNull(Device.player(new File(voice, "bruecke.mp3")));
		// arriving north-eastwards plays it
		Device.fix(50.9344, 6.964, 5);
		Device.fix(50.935, 6.965, 5);
		// From 50.9344, 6.964 the step is about 67 m north and 70 m east, a heading near 46°. It
		// is labelled NO and, as a neighbour of N, plays Brücke.
		assertTrue(text(R.id.Direction).startsWith("NO "));
		assertTrue(Device.playing(new File(voice, "bruecke.mp3")));
	}

	@Test
	public void loggerWritesAGpxPointAfterEachLoggerDistanceAndOneOnStop() throws Exception {
		start(false, 20);
		Device.fix(50.93, 6.957, 5);
		click(R.id.Startbutton); // first point, where the tour starts
		Device.fix(50.9301, 6.957, 5); // 11 m from it
		Device.fix(50.9302, 6.957, 5); // 22 m: second point
		Device.fix(50.9303, 6.957, 5); // 11 m
		click(R.id.Startbutton); // last point
		Device.yes();
		// The route file is named after the tour plus a stamp of eight and six digits, and lies
		// directly in the data folder.
		File[] routes = Device.folder().listFiles((dir, name) -> name.matches("Altstadt-\\d{8}-\\d{6}\\.gpx"));
		assertEquals(1, routes.length);
		String gpx = new String(Files.readAllBytes(routes[0].toPath()), "UTF-8");
		// Splitting on <rtept counts the three points. The parse at the end checks that the file
		// is well-formed XML.
		assertEquals(3, gpx.split("<rtept ").length - 1);
		assertTrue(gpx.contains("<rtept lat=\"50.93\" lon=\"6.957\">"));
		assertTrue(gpx.contains("<rtept lat=\"50.9302\" lon=\"6.957\">"));
		assertTrue(gpx.contains("<rtept lat=\"50.9303\" lon=\"6.957\">"));
		assertTrue(gpx.trim().endsWith("</rte>\n</gpx>"));
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(routes[0]);
	}

	@Test
	public void aFixAfterTheLicenceEndDisablesStartShowsAboutAndStopsTheTour() throws Exception {
		start(false, 0);
		click(R.id.Startbutton);
		Device.fixAt(50.93, 6.957, 5, 1530600000000L); // 2018-07-03
		assertFalse(app.findViewById(R.id.Startbutton).isEnabled());
		boolean about = false;
		// All shown dialogs are searched, because the stop question appears after the about dialog
		// and is the latest one.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			about |= "Über VoiceTour".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
		}
		assertTrue(about);
		assertEquals("Tour beenden?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void announcementButtonPlaysThePickedAnnouncementUntilStopped() throws Exception {
		start(false, 0);
		click(R.id.Announcementbutton);
		assertEquals("Pause", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Device.idle();
		File pause = new File(Device.folder(), "Announcements/pause.mp3");
		assertTrue(Device.playing(pause));
		assertEquals("Stop", text(R.id.Announcementbutton));
		click(R.id.Announcementbutton);
		assertFalse(Device.playing(pause));
		assertEquals("Durchsage", text(R.id.Announcementbutton));

		// Without VoiceTour.xml the restarted app has no announcements, so the button only shows a
		// toast.
		new File(Device.folder(), "Announcements/VoiceTour.xml").delete();
		app = Device.start();
		click(R.id.Announcementbutton);
		assertEquals("Keine Durchsage vorhanden.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void microphoneStopsTheVoiceAndLowersTheMusicUntilWeiter() throws Exception {
		start(false, 0);
		click(R.id.Startbutton);
		Device.fix(50.9412, 6.957, 5);
		assertTrue(Device.playing(new File(voice, "dom.mp3")));
		// The microphone cuts the voice, ducks the music and disables the announcement button
		// until Weiter restores all three.
		click(R.id.Microbutton);
		assertFalse(Device.playing(new File(voice, "dom.mp3")));
		assertEquals(0.3f, Device.player(new File(music, "a.mp3")).getLeftVolume(), 0);
		assertEquals("Weiter", text(R.id.Microbutton));
		assertFalse(app.findViewById(R.id.Announcementbutton).isEnabled());
		click(R.id.Microbutton);
		assertEquals(0.8f, Device.player(new File(music, "a.mp3")).getLeftVolume(), 0);
		assertEquals("Mikrofon", text(R.id.Microbutton));
		assertTrue(app.findViewById(R.id.Announcementbutton).isEnabled());
	}

	@Test
	public void turnedDeviceUsesTheLandscapeLayoutAndTheTourRuns() throws Exception {
		// Rotating before start makes the activity inflate the landscape layout, whose views have
		// ids ending in L, so the portrait Startbutton is absent.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		start(false, 0);
		assertNull(app.findViewById(R.id.Startbutton));
		click(R.id.StartbuttonL);
		Device.fix(50.9412, 6.957, 5);
		assertTrue(Device.playing(new File(voice, "dom.mp3")));
		assertEquals("Dom", text(R.id.DescriptionL));
		assertNotNull(app.findViewById(R.id.RouteSpinnerL));
	}
}
