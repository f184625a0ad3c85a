/*
 * Edits a playlist stored as a text file in VoiceTour.playlistspath, with one audio file name per
 * line. onCreate loads the file named by the "Playlist" extra into the string bgfiles and counts
 * its lines in nbgfiles. A spinner lists the audio files of the same directory, and Add appends
 * the selected name as a new line. Play previews the selected file. Save overwrites the file with
 * bgfiles and finishes with RESULT_OK, while Cancel finishes without writing.
 */
package com.example.voicetour;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

public class EditPlaylist extends Activity implements MediaPlayer.OnCompletionListener {

	File PlaylistFile;
	String PlaylistName;

	/**
	 * Line count of bgfiles, used to scroll the list so its end stays in view.
	 */
	int nbgfiles;
	String bgfiles = "";
	/**
	 * Sorted audio file names, or a single placeholder entry when there are none.
	 */
	String[] Files;
	TextView bgfilesfield;
	ScrollView sv;

	/**
	 * Position in Files of the spinner's current choice, used by Add and Play.
	 */
	int background_idx = 0;
	Spinner Playlist_sp;

	MediaPlayer mediaPlayer;
	Button playbutton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editplaylist);

		playbutton = (Button) findViewById(R.id.EditPlaylistPlay);

		bgfilesfield = (TextView) findViewById(R.id.tvEditPlaylistFiles);
		bgfilesfield.setMovementMethod(new ScrollingMovementMethod());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			PlaylistName = extras.getString("Playlist");
			if (PlaylistName != null) {
				PlaylistFile = new File(VoiceTour.playlistspath, PlaylistName + ".txt");
				if (PlaylistFile.exists()) {
					loadPlaylist(PlaylistName);
					bgfilesfield.setText(bgfiles);
					// Scrolls so that about the last ten lines show, taking the text size as one
					// line's height. For example, 14 lines at size 20 give (14-10)*20 = 80.
					int scrollto = (int) ((nbgfiles - 10) * bgfilesfield
							.getTextSize() + 0.5);
					if (scrollto > 0)
						bgfilesfield.scrollTo(0, scrollto);
				} else
					Toast.makeText(this,
							"Playlist '" + PlaylistName + "' nicht gefunden",
							Toast.LENGTH_LONG).show();
				// The spinner is filled even when the file is missing, so a list can still be
				// built and later saved under that name.
				updateBackgroundFiles();
			} else
				Toast.makeText(this,
						"Fatal: Übergabewert Playlist ist Null",
						Toast.LENGTH_LONG).show();
		}

	}

	private void loadPlaylist(String filename) {

		File file = new File(VoiceTour.playlistspath, filename + ".txt");

		bgfiles = "";
		nbgfiles = 0;

		try {
			FileReader reader = new FileReader(file);
			BufferedReader br = new BufferedReader(reader);
			String s;
			// Each line is stored with a trailing newline, so appended names and the saved file
			// keep one name per line.
			while ((s = br.readLine()) != null) {
				bgfiles = bgfiles + s + "\n";
				nbgfiles++;
			};
			reader.close();
		} catch (IOException e) {
			Toast.makeText(getBaseContext(),
					"Laden von '" + filename + "' fehlgeschlagen.",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the file's content with bgfiles; returns true only if writing and closing
	 * succeeded.
	 */
	public boolean savePlaylist(String filename) {
		boolean rtc = false;
		File file;
		FileWriter writer;

		try {
			file = new File(VoiceTour.playlistspath, filename + ".txt");
			writer = new FileWriter(file);

			writer.write(bgfiles);

			writer.flush();
			writer.close();

			rtc = true;
		} catch (IOException e) {
			Toast.makeText(getBaseContext(),
					"Speichern von '" + filename + "' fehlgeschlagen.",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return rtc;
	}

	private void updateBackgroundFiles() {

		class AudioFilenameFilter implements FilenameFilter {
			public boolean accept(File f, String s) {
				return s.toLowerCase().endsWith(".mp3")
						|| s.toLowerCase().endsWith(".wav")
						|| s.toLowerCase().endsWith(".3gp");
			}
		}

		// Only audio files lying directly in the playlists directory are offered.
		Files = VoiceTour.playlistspath.list(new AudioFilenameFilter());
		if (Files == null || Files.length == 0) {
			// With no files, Save is disabled and a placeholder keeps the spinner non-empty.
			Button SaveButton = (Button) findViewById(R.id.EditPlaylistSavebutton);
			SaveButton.setEnabled(false);
			Files = new String[1];
			Files[0] = "<Keine Datei vorhanden>";
		} else {
			Arrays.sort(Files);
		}
		Playlist_sp = (Spinner) findViewById(R.id.EditPlaylist);
		ArrayAdapter<String> url_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Files);
		url_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Playlist_sp.setAdapter(url_adapter);
		if (Files.length > 0) {
			Playlist_sp.setSelection(0);
			background_idx = 0;
		}

		Playlist_sp
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						background_idx = Playlist_sp.getSelectedItemPosition();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});

	}

	private void startPlay() {
		String Filename = VoiceTour.playlistspath + "/" + Files[background_idx];
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(Filename);
			mediaPlayer.prepare();
			mediaPlayer.start();
			playbutton.setText("Stop");
			mediaPlayer.setOnCompletionListener(this);
		}
		catch (Exception e) {
			mediaPlayer.release();
			mediaPlayer = null;

			Toast.makeText(getBaseContext(),
					"Abspielen von '" + Filename + "' fehlgeschlagen.",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onCompletion(MediaPlayer mp) {
		// media player end reached
		stopPlay();
	}

	private void stopPlay() {
		playbutton.setText("Abspielen");

		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	public void myEditPlaylistClickHandler(View view) {
		switch (view.getId()) {
		case R.id.EditPlaylistEmptybutton:
			bgfiles = "";
			nbgfiles = 0;
			bgfilesfield.setText(bgfiles);
			bgfilesfield.scrollTo(0, 0);
			break;
		case R.id.EditPlaylistAddbutton:
			// Guards against the spinner's "no selection" position of -1.
			if (background_idx >= 0) {
				bgfiles = bgfiles + Files[background_idx] + "\n";
				nbgfiles++;
				bgfilesfield.setText(bgfiles);
				// The same scroll rule as in onCreate, so the newly added line stays visible.
				int scrollto = (int) ((nbgfiles - 10) * bgfilesfield
						.getTextSize() + 0.5);
				if (scrollto > 0)
					bgfilesfield.scrollTo(0, scrollto);
			}
			break;
		case R.id.EditPlaylistPlay:
			if (mediaPlayer != null) {
				stopPlay();
			}
			else {
				startPlay();
			}
			break;
		case R.id.EditPlaylistSavebutton:
			// A failed save keeps the editor open; savePlaylist has shown why.
			if (!savePlaylist(PlaylistName))
				break;
			Intent intent1 = new Intent();
			setResult(RESULT_OK, intent1);
			finish();
			break;
		case R.id.EditPlaylistCancelbutton:
			Intent intent2 = new Intent();
			setResult(RESULT_CANCELED, intent2);
			finish();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// A preview still playing when the editor closes is stopped and released.
		if (mediaPlayer != null)
			stopPlay();
		super.onDestroy();
	}
}
