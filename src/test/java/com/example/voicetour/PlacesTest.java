/*
 * Drives the place editor: creating places at the current fix, refusing bad ones, editing and
 * deleting from the list, recording and playing audio, and keeping edits across a screen turn.
 * Each test writes the standard tour and settings through start and launches the app. It then
 * moves between activities with Device.next and Device.back, so results flow back to the opener.
 * stored reloads the tour file into a fresh array, so assertions check the file on disk; it also
 * changes cLocations.nLocations, which later assertions on that counter see.
 */
package com.example.voicetour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9 and the EditLocation part of 18: places made and edited from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	private final File tour = new File(Device.folder(), "Altstadt");

	private VoiceTour start() throws Exception {
		Device.tour();
		Device.settings(false, 0, false, false);
		return Device.start();
	}

	private static void describe(Activity edit, int id, String description) {
		((EditText) edit.findViewById(id)).setText(description);
	}

	private static Object selected(Activity activity, int spinner) {
		return ((Spinner) activity.findViewById(spinner)).getSelectedItem();
	}

	/** The stored places of the tour, read as the app reads them. */
	private cLocations[] stored() {
		// 100 slots, the most places a tour may hold.
		cLocations[] places = new cLocations[100];
		// Zeroed first so the count afterwards equals the places in the file.
		cLocations.nLocations = 0;
		cLocations.loadLocations(places, tour, "VoiceTour.xml");
		return places;
	}

	private static int find(cLocations[] places, String description) {
		// Searches only the first nLocations entries and returns -1 when no description matches
		// exactly.
		for (int i = 0; i < cLocations.nLocations; i++) {
			if (cLocations.getLocationDescription(places, i).equals(description)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void newPlaceAtTheFixIsSavedAndReadBackAtTheNextStart() throws Exception {
		VoiceTour app = start();
		Device.fix(50.93, 6.957, 5);
		Device.menu(app, 2);
		Activity edit = Device.next(app);
		// A new place starts as "<Neu>". Saving that name is refused as a duplicate, and an empty
		// name is refused too; neither refusal closes the editor.
		assertEquals("<Neu>", ((TextView) edit.findViewById(R.id.EditDescription)).getText().toString());
		Device.click(edit, R.id.EditSavebutton);
		assertEquals("Einen Ort mit dieser Beschreibung gibt es bereits.", ShadowToast.getTextOfLatestToast());
		describe(edit, R.id.EditDescription, "");
		Device.click(edit, R.id.EditSavebutton);
		assertEquals("Ort muss ausgefüllt werden", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		describe(edit, R.id.EditDescription, "Turm");
		((CheckBox) edit.findViewById(R.id.EditActive)).setChecked(false);
		// Radius entry 4 stores 50, direction entry 3 stores "O", and voice-file entry 1 stores
		// dom.mp3, as the checks after the restart show.
		Device.select(edit, R.id.EditRadius, 4);
		Device.select(edit, R.id.EditDirection, 3);
		Device.select(edit, R.id.EditUrl2, 1);
		Device.click(edit, R.id.EditSavebutton);
		assertEquals("Ort gespeichert.", ShadowToast.getTextOfLatestToast());
		Device.back(app, edit);

		// A second start reloads from disk, which proves the save wrote the file.
		Device.start();
		int turm = find(VoiceTour.locations, "Turm");
		// The tour's three places plus Turm.
		assertEquals(4, cLocations.nLocations);
		assertEquals(50.0, cLocations.getLocationRadius(VoiceTour.locations, turm), 0);
		assertEquals("O", cLocations.getLocationDirection(VoiceTour.locations, turm));
		assertEquals(0, cLocations.getLocationActive(VoiceTour.locations, turm));
		assertEquals("dom.mp3", cLocations.getLocationUrl(VoiceTour.locations, turm));
		assertEquals(50.93, cLocations.getLatitude(VoiceTour.locations, turm), 0);
		assertEquals(6.957, cLocations.getLongitude(VoiceTour.locations, turm), 0);
	}

	@Test
	public void namesWithAnAmpersandAreReadBackWholeAtTheNextStart() throws Exception {
		// A tour whose folder name holds '&', with a Ben voice folder; it ends up at position 2 of
		// the route spinner.
		new File(Device.folder(), "Kunst & Kultur/Ben").mkdirs();
		VoiceTour app = start();
		Device.select(app, R.id.RouteSpinner, 2);
		assertEquals("Kunst & Kultur", selected(app, R.id.RouteSpinner));
		Device.fix(50.93, 6.957, 5);
		Device.menu(app, 2);
		Activity edit = Device.next(app);
		describe(edit, R.id.EditDescription, "Café & Bar");
		Device.click(edit, R.id.EditSavebutton);
		Device.back(app, edit);
		// Tools entry 2, then entry 0, opens the dialog for a new announcement.
		Device.tools(app, 2, 0);
		Device.type(R.id.NewAnnouncement, "Kaffee & Kuchen");
		Device.press(R.id.NewAnnouncementOk);
		// Saving in Setup stores the chosen route, so the next start selects it again.
		Device.menu(app, 5);
		Activity setup = Device.next(app);
		Device.click(setup, R.id.SetupSavebutton);
		Device.back(app, setup);

		app = Device.start();
		assertEquals("Kunst & Kultur", selected(app, R.id.RouteSpinner));
		assertTrue(find(VoiceTour.locations, "Café & Bar") >= 0);
		Device.click(app, R.id.Announcementbutton);
		// Item 0 is the tour's "Pause", so the new announcement follows at 1.
		assertEquals("Kaffee & Kuchen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
	}

	@Test
	public void newPlaceIsRefusedWithoutAFixOrWhereOneIsStoredAndDroppedOnCancel() throws Exception {
		VoiceTour app = start();
		// Without a fix the menu refuses with a toast and starts no editor.
		Device.menu(app, 2);
		assertEquals("Keine gültigen Koordinaten.", ShadowToast.getTextOfLatestToast());
		// This fix is 0.0001° south of Dom, about 11 m and inside its 30 m radius, so the app
		// treats the spot as already stored.
		Device.fix(50.9411, 6.957, 5);
		Device.menu(app, 2);
		assertEquals("Dieser Ort wurde bereits als 'Dom' (Richtung: ) gespeichert.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		Device.fix(50.93, 6.957, 5);
		Device.menu(app, 2);
		Activity edit = Device.next(app);
		// Opening the editor already adds the new place, taking the count from 3 to 4; Cancel
		// removes it again.
		assertEquals(4, cLocations.nLocations);
		Device.click(edit, R.id.EditCancelbutton);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertEquals(3, cLocations.nLocations);

		// With the count at zero, the list menu reports that there are no places.
		cLocations.nLocations = 0;
		Device.menu(app, 3);
		assertEquals("Bisher sind keine Orte angelegt.", ShadowToast.getTextOfLatestToast());

		// a tour holds at most 100 places
		StringBuilder full = new StringBuilder("<VoiceTour>");
		for (int i = 0; i < 100; i++) {
			// Each place carries only a description and a latitude; 100 of them fill the tour.
			full.append("<location><description>Ort ").append(i).append("</description><latitude>50.").append(i).append("</latitude></location>");
		}
		Device.write(new File(tour, "VoiceTour.xml"), full + "</VoiceTour>");
		app = Device.start();
		// A fix at 51.5, away from every stored latitude, so only the limit can refuse it.
		Device.fix(51.5, 6.957, 5);
		Device.menu(app, 2);
		assertEquals("Mehr als 100 Orte sind nicht möglich.", ShadowToast.getTextOfLatestToast());
		assertEquals(100, cLocations.nLocations);
	}

	@Test
	public void listedPlaceIsEditedAndDeletedInTheTourFile() throws Exception {
		VoiceTour app = start();
		// 120 is not one of the radius entries and "X" is not a known direction; these show how
		// the editor maps such values.
		cLocations.setLocationRadius(VoiceTour.locations, 120, 0);
		cLocations.setLocationDirection(VoiceTour.locations, "X", 0);
		Device.menu(app, 3);
		Activity list = Device.next(app);
		// The list is sorted by description, not in file order, so item 1 opens Dom.
		assertEquals("[Brücke, Dom, Rathaus]", java.util.Arrays.toString(ListLocations.descriptions));

		shadowOf(((ListLocations) list).getListView()).performItemClick(1);
		Activity edit = Device.next(list);
		// the largest radius not above 120; an unknown direction shows as entry 0
		assertEquals("100 Meter", selected(edit, R.id.EditRadius));
		assertEquals(0, ((Spinner) edit.findViewById(R.id.EditDirection)).getSelectedItemPosition());
		assertEquals("dom.mp3", selected(edit, R.id.EditUrl2));
		assertTrue(((CheckBox) edit.findViewById(R.id.EditActive)).isChecked());
		describe(edit, R.id.EditDescription, "Kölner Dom");
		Device.click(edit, R.id.EditSavebutton);
		Device.back(list, edit);
		assertEquals("[Brücke, Kölner Dom, Rathaus]", java.util.Arrays.toString(ListLocations.descriptions));
		cLocations[] places = stored();
		int dom = find(places, "Kölner Dom");
		// The saved radius is the spinner's 100, and the unknown direction was stored as empty.
		assertEquals(100.0, cLocations.getLocationRadius(places, dom), 0);
		assertEquals("", cLocations.getLocationDirection(places, dom));

		// Item 2 of the sorted list is Rathaus.
		shadowOf(((ListLocations) list).getListView()).performItemClick(2);
		edit = Device.next(list);
		Device.click(edit, R.id.EditDeletebutton);
		assertEquals("Ort löschen?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Device.yes();
		Device.back(list, edit);
		assertEquals("[Brücke, Kölner Dom]", java.util.Arrays.toString(ListLocations.descriptions));
		assertEquals(-1, find(stored(), "Rathaus"));
		assertEquals(2, cLocations.nLocations);
	}

	@Test
	public void editorRecordsIntoTheVoiceFolderAndPlaysTheChosenFile() throws Exception {
		VoiceTour app = start();
		Device.menu(app, 3);
		Activity list = Device.next(app);
		shadowOf(((ListLocations) list).getListView()).performItemClick(1);
		Activity edit = Device.next(list);

		// EditPlay plays Ben/dom.mp3, registered at 1000 ms. While it plays the button reads Stop
		// and recording is disabled.
		Device.click(edit, R.id.EditPlay);
		assertTrue(Device.playing(new File(tour, "Ben/dom.mp3")));
		assertEquals("Stop", ((TextView) edit.findViewById(R.id.EditPlay)).getText().toString());
		assertFalse(edit.findViewById(R.id.EditRecord).isEnabled());
		// Moving the looper on 1000 ms lets the shadow player complete, which restores both
		// buttons.
		Device.idleFor(1000);
		assertEquals("Abspielen", ((TextView) edit.findViewById(R.id.EditPlay)).getText().toString());
		assertTrue(edit.findViewById(R.id.EditRecord).isEnabled());

		Device.click(edit, R.id.EditRecord);
		// The recording goes into the current voice folder, named after the description with .3gp.
		assertEquals("Aufnahme von " + new File(tour, "Ben/Dom.3gp") + " gestartet.", ShadowToast.getTextOfLatestToast());
		assertEquals("Stop!", ((TextView) edit.findViewById(R.id.EditRecord)).getText().toString());
		Device.click(edit, R.id.EditRecord);
		assertEquals("Aufnahme", ((TextView) edit.findViewById(R.id.EditRecord)).getText().toString());
		// Stopping stores the new file name as the place's url; Dom is index 0 in the app's array.
		assertEquals("Dom.3gp", cLocations.getLocationUrl(VoiceTour.locations, 0));

		// closing the editor while it records lets go of the microphone
		Device.click(edit, R.id.EditRecord);
		// mRecorder is private and read by reflection to reach the recorder that the third click
		// started.
		Field recorder = EditLocation.class.getDeclaredField("mRecorder");
		recorder.setAccessible(true);
		ShadowMediaRecorder microphone = shadowOf((MediaRecorder) recorder.get(edit));
		Device.click(edit, R.id.EditCancelbutton);
		Device.back(list, edit);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, microphone.getState());
	}

	@Test
	public void editorTurnedWhileOpenKeepsTheEditsSavesThemAndLetsGoOfTheSensor() throws Exception {
		VoiceTour app = start();
		// Set after start, because start sets it to false and the settings file also stores false.
		VoiceTour.allowScreenRotation = true;
		Device.fix(50.93, 6.957, 5);
		Device.menu(app, 2);
		Activity edit = Device.next(app);
		describe(edit, R.id.EditDescription, "Turm");
		((CheckBox) edit.findViewById(R.id.EditActive)).setChecked(false);
		// The turn switches the editor to its landscape layout, whose views carry the L ids, so
		// the portrait view is gone.
		Device.turn(Surface.ROTATION_90);
		assertNull(edit.findViewById(R.id.EditDescription));
		assertEquals("Turm", ((TextView) edit.findViewById(R.id.EditDescriptionL)).getText().toString());
		assertFalse(((CheckBox) edit.findViewById(R.id.EditActiveL)).isChecked());
		Device.click(edit, R.id.EditSavebuttonL);
		Device.back(app, edit);
		cLocations[] places = stored();
		assertEquals(0, cLocations.getLocationActive(places, find(places, "Turm")));
		// No sensor listener remains once the editor has been destroyed.
		assertTrue(Device.sensors().getListeners().isEmpty());
	}
}
