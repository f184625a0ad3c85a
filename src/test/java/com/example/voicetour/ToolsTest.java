/*
 * Drives the Tools menu under Robolectric to create, rename and delete tours, voices,
 * announcements and playlists, checking both the files on disk and the refreshed spinners. Each
 * test runs start first, which lays out the sample data and keeps the activity in app. tools then
 * opens a menu entry. name, pick and the Device press and type helpers all act on whichever dialog
 * was shown last, so the matching dialog must be opened just before them. items reads a spinner of
 * the activity itself.
 */
package com.example.voicetour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 13: Tools > Touren, Stimmen, Durchsagen, Playlists. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * Replaced on every Device.start, so after a restart items reads the new activity's spinners.
	 */
	private VoiceTour app;

	/**
	 * The fixture must be on disk before Device.start, because the lists asserted later are filled
	 * when the activity starts. The first two settings arguments are the degree display and the
	 * logger distance, as TourTest's start names them.
	 */
	private void start() throws Exception {
		Device.tour();
		Device.settings(false, 0, false, false);
		app = Device.start();
	}

	/**
	 * A path of menu positions. As the tests use them, the first picks the group (0 tours, 1
	 * voices, 2 announcements, 3 playlists) and the second the action within it.
	 */
	private void tools(int... items) {
		Device.tools(app, items);
	}

	/** Types a name into the latest name dialog and presses Ok. */
	private static void name(String name) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		Device.yes();
	}

	/**
	 * Every matching position is selected, so with duplicates the last one wins. With no match the
	 * selection stays unchanged and only a later assertion notices. Device.idle lets the selection
	 * reach the spinner's listener before the next step.
	 */
	private static void pick(int spinner, Object item) {
		Spinner choice = ShadowDialog.getLatestDialog().findViewById(spinner);
		for (int i = 0; i < choice.getCount(); i++) {
			if (choice.getItemAtPosition(i).equals(item)) {
				choice.setSelection(i);
			}
		}
		Device.idle();
	}

	/**
	 * The expected arrays are alphabetical, so these checks also prove the lists are sorted: Hafen
	 * goes after Abtei and Altstadt, and Zoo after Hafen.
	 */
	private String[] items(int spinner) {
		Spinner list = app.findViewById(spinner);
		String[] items = new String[list.getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = String.valueOf(list.getItemAtPosition(i));
		}
		return items;
	}

	@Test
	public void toursAreMadeRenamedAndDeleted() throws Exception {
		start();
		tools(0, 0);
		// A name made of a single space is refused like an empty one, so the check is made after
		// trimming.
		name(" ");
		assertEquals("Tourname muss ausgefüllt werden!", ShadowToast.getTextOfLatestToast());
		tools(0, 0);
		name("Hafen");
		assertArrayEquals(new String[] {"Abtei", "Altstadt", "Hafen"}, items(R.id.RouteSpinner));

		tools(0, 1);
		pick(R.id.RenameOld, "Abtei");
		Device.type(R.id.RenameNew, "Zoo");
		Device.press(R.id.RenameOk);
		// Renaming moves the tour folder on disk, and the spinner re-sorts Zoo to the end.
		assertTrue(new File(Device.folder(), "Zoo").isDirectory());
		assertArrayEquals(new String[] {"Altstadt", "Hafen", "Zoo"}, items(R.id.RouteSpinner));

		tools(0, 2);
		pick(R.id.Deletefrom, "Altstadt");
		Device.press(R.id.DeleteOk);
		assertFalse(new File(Device.folder(), "Altstadt").exists());
		assertArrayEquals(new String[] {"Hafen", "Zoo"}, items(R.id.RouteSpinner));
	}

	@Test
	public void voicesAreMadeRenamedAndDeleted() throws Exception {
		start();
		// Voices are folders inside the selected tour Altstadt, which the fixture fills with Anna
		// and Ben.
		File tour = new File(Device.folder(), "Altstadt");
		tools(1, 0);
		name("");
		assertEquals("Stimme muss ausgefüllt werden!", ShadowToast.getTextOfLatestToast());
		tools(1, 0);
		name("Carl");
		assertArrayEquals(new String[] {"Anna", "Ben", "Carl"}, items(R.id.Voice));

		tools(1, 1);
		pick(R.id.RenameOld, "Anna");
		Device.type(R.id.RenameNew, "Dora");
		Device.press(R.id.RenameOk);
		assertTrue(new File(tour, "Dora").isDirectory());

		tools(1, 2);
		pick(R.id.Deletefrom, "Ben");
		Device.press(R.id.DeleteOk);
		assertFalse(new File(tour, "Ben").exists());
		assertArrayEquals(new String[] {"Carl", "Dora"}, items(R.id.Voice));
	}

	@Test
	public void announcementsAreMadeRecordedPlayedAndDeleted() throws Exception {
		start();
		File folder = new File(Device.folder(), "Announcements");
		// Created before the dialog opens. Play starts it even while the description is empty,
		// whereas Ok and Record refuse an empty description.
		File gong = Device.audio(new File(folder, "gong.mp3"), 1000);
		tools(2, 0);
		Device.press(R.id.NewAnnouncementOk);
		assertEquals("Bezeichnung muss ausgefüllt sein!", ShadowToast.getTextOfLatestToast());
		Device.press(R.id.NewAnnouncementRecord);
		assertEquals("Bezeichnung muss ausgefüllt sein!", ShadowToast.getTextOfLatestToast());

		Device.press(R.id.NewAnnouncementPlay);
		assertTrue(Device.playing(gong));
		Device.type(R.id.NewAnnouncement, "Hafen");
		Device.press(R.id.NewAnnouncementRecord);
		// Record builds its target from the description, so Hafen becomes Hafen.3gp in the
		// Announcements folder. The button reads Stop! until it is pressed again.
		assertEquals("Aufnahme von " + new File(folder, "Hafen.3gp") + " gestartet.", ShadowToast.getTextOfLatestToast());
		assertEquals("Stop!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.NewAnnouncementRecord)).getText().toString());
		Device.press(R.id.NewAnnouncementRecord);

		Device.type(R.id.NewAnnouncement, "Gong");
		// Saving as Gong stores gong.mp3 as the url rather than the recorded Hafen.3gp, and
		// appends the entry after the fixture's Pause.
		Device.press(R.id.NewAnnouncementOk);
		Device.click(app, R.id.Announcementbutton);
		assertArrayEquals(new CharSequence[] {"Pause", "Gong"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertTrue(Files.readString(new File(folder, "VoiceTour.xml").toPath()).contains("<url>gong.mp3</url>"));

		tools(2, 1);
		pick(R.id.Deletefrom, "Pause");
		Device.press(R.id.DeleteOk);
		// nAnnouncements is static and shared with the activity, so it is zeroed before this
		// direct load. The 100 slots match the cap tested at the end.
		cAnnouncements[] stored = new cAnnouncements[100];
		cAnnouncements.nAnnouncements = 0;
		assertEquals(1, cAnnouncements.loadAnnouncements(stored, folder, "VoiceTour.xml"));
		assertEquals("Gong", cAnnouncements.getAnnouncement(stored, 0));

		// Abbrechen ends the playback
		tools(2, 0);
		Device.press(R.id.NewAnnouncementPlay);
		assertTrue(Device.playing(gong));
		Device.press(R.id.NewAnnouncementCancel);
		assertFalse(Device.playing(gong));

		// at most 100 announcements are kept
		StringBuilder full = new StringBuilder("<VoiceTour>");
		for (int i = 0; i < 100; i++) {
			full.append("<announcement><description>D").append(i).append("</description><url>gong.mp3</url></announcement>");
		}
		Device.write(new File(folder, "VoiceTour.xml"), full + "</VoiceTour>");
		app = Device.start();
		tools(2, 0);
		Device.type(R.id.NewAnnouncement, "Ende");
		Device.press(R.id.NewAnnouncementOk);
		assertEquals("Mehr als 100 Durchsagen sind nicht möglich.", ShadowToast.getTextOfLatestToast());
		assertEquals(100, cAnnouncements.nAnnouncements);
	}

	@Test
	public void playlistsAreMadeEditedRenamedAndDeleted() throws Exception {
		start();
		// Per the assertions below, Background holds the playlists Abend and Musik as .txt files,
		// next to a.mp3 and b.mp3.
		File background = new File(Device.folder(), "Background");
		tools(3, 0);
		name("Musik");
		assertEquals("Playlist Musik existiert bereits.", ShadowToast.getTextOfLatestToast());
		tools(3, 0);
		name("Nacht");
		assertTrue(new File(background, "Nacht.txt").isFile());
		// Creating a playlist opens the editor at once, passing the name in the Playlist extra.
		assertEquals("Nacht", Device.next(app).getIntent().getStringExtra("Playlist"));

		tools(3, 1);
		Activity list = Device.next(app);
		// The list is alphabetical, so position 0 is Abend, 1 is Musik and 2 is Nacht.
		shadowOf(((ListPlaylists) list).getListView()).performItemClick(1);
		Activity edit = Device.next(list);
		TextView files = edit.findViewById(R.id.tvEditPlaylistFiles);
		assertEquals("a.mp3\nb.mp3\n", files.getText().toString());
		Device.click(edit, R.id.EditPlaylistEmptybutton);
		// After Empty, position 1 of the file spinner (b.mp3) is added, so the text and then
		// Musik.txt hold only b.mp3.
		Device.select(edit, R.id.EditPlaylist, 1);
		Device.click(edit, R.id.EditPlaylistAddbutton);
		assertEquals("b.mp3\n", files.getText().toString());
		Device.click(edit, R.id.EditPlaylistPlay);
		assertTrue(Device.playing(new File(background, "b.mp3")));
		Device.click(edit, R.id.EditPlaylistSavebutton);
		assertEquals("b.mp3\n", Files.readString(new File(background, "Musik.txt").toPath()));
		Device.back(list, edit);

		shadowOf(((ListPlaylists) list).getListView()).performItemClick(0);
		edit = Device.next(list);
		Device.click(edit, R.id.EditPlaylistEmptybutton);
		// Cancel discards the emptied list, so Abend.txt keeps its one line.
		Device.click(edit, R.id.EditPlaylistCancelbutton);
		assertEquals("b.mp3\n", Files.readString(new File(background, "Abend.txt").toPath()));

		// a listed playlist whose file is gone is built anew
		File nacht = new File(background, "Nacht.txt");
		nacht.delete();
		shadowOf(((ListPlaylists) list).getListView()).performItemClick(2);
		edit = Device.next(list);
		assertEquals("Playlist 'Nacht' nicht gefunden", ShadowToast.getTextOfLatestToast());
		Device.click(edit, R.id.EditPlaylistSavebutton);
		assertEquals("", Files.readString(nacht.toPath()));
		Device.back(list, edit);
		nacht.delete();
		shadowOf(((ListPlaylists) list).getListView()).performItemClick(2);
		edit = Device.next(list);
		// Add without a selection takes the spinner's first file, a.mp3.
		Device.click(edit, R.id.EditPlaylistAddbutton);
		Device.click(edit, R.id.EditPlaylistSavebutton);
		assertEquals("a.mp3\n", Files.readString(nacht.toPath()));

		tools(3, 2);
		pick(R.id.RenameOld, "Abend");
		Device.type(R.id.RenameNew, "Morgen");
		Device.press(R.id.RenameOk);
		// The background spinner keeps its placeholder first and puts the renamed Morgen in sorted
		// order.
		assertArrayEquals(new String[] {"<Keine Playlist>", "Morgen", "Musik", "Nacht"}, items(R.id.BackgroundSpinner));

		tools(3, 3);
		pick(R.id.Deletefrom, "Morgen");
		Device.press(R.id.DeleteOk);
		assertFalse(new File(background, "Morgen.txt").exists());
		assertArrayEquals(new String[] {"<Keine Playlist>", "Musik", "Nacht"}, items(R.id.BackgroundSpinner));
	}

	@Test
	public void announcementsAreDeletedByNameAndSurviveASaveAndLoad() throws Exception {
		// The static count must match the three entries built here, because deleteAnnouncement
		// lowers it: an unknown name leaves 3, and Gong makes 2.
		cAnnouncements.nAnnouncements = 0;
		cAnnouncements[] list = {new cAnnouncements("Pause", "pause.mp3"), new cAnnouncements("Gong", "gong.mp3"),
				new cAnnouncements("Ende", "ende.mp3")};
		cAnnouncements.deleteAnnouncement(list, "Fehlt");
		assertEquals(3, cAnnouncements.nAnnouncements);
		cAnnouncements.deleteAnnouncement(list, "Gong");
		assertEquals(2, cAnnouncements.nAnnouncements);
		File folder = Device.folder();
		folder.mkdirs();
		// Only the two remaining entries come back from the file, in the order Pause then Ende, so
		// the delete shifted Ende into Gong's slot.
		assertTrue(cAnnouncements.saveAnnouncements(list, folder, "a.xml"));

		cAnnouncements.nAnnouncements = 0;
		cAnnouncements[] read = new cAnnouncements[3];
		assertEquals(2, cAnnouncements.loadAnnouncements(read, folder, "a.xml"));
		assertEquals("Pause", cAnnouncements.getAnnouncement(read, 0));
		assertEquals("Ende", cAnnouncements.getAnnouncement(read, 1));
		assertEquals("ende.mp3", cAnnouncements.getAnnouncementFile(read, 1));
	}
}
