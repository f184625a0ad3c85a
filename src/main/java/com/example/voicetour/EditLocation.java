/*
 * Edits one stored location of a voice tour: its description, the audio file played there, its
 * trigger radius, its direction and its active flag. It can also record or play audio for the
 * location. onCreate finds the location by its description in VoiceTour.locations through
 * cLocations and turns the stored radius and direction into spinner positions. readFiles then
 * lists the audio files in VoiceTour.voicepath, and fillDisplay puts all of this into the widgets.
 * The positions radiusidx, directionidx and urlidx are kept in step with the spinners by
 * listeners, so a rotation, which inflates a new layout through initDisplay, can rebuild the form
 * from them. myEditClickHandler dispatches clicks by view id: it toggles recording and playback,
 * and Save or Delete write to cLocations and save the locations file before finishing.
 */
package com.example.voicetour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

public class EditLocation extends Activity implements MediaPlayer.OnCompletionListener {

	/**
	 * Compared with "New" on cancel and save. In that mode a cancelled location is removed again,
	 * and a description already in use is refused.
	 */
	String Mode;

	/**
	 * Stays -1 when no extras arrive or the description is not found. Save and cancel check that
	 * it lies in 0..nLocations-1 before writing to cLocations.
	 */
	private int locationidx = -1;
	/**
	 * LocationDescription and Active hold the form's text and check box (1 or 0) while the layout
	 * is replaced.
	 */
	private String LocationDescription;
	private int Active;
	private EditText descriptionfield;
	private Button recordbutton;
	private Button playbutton;
	private CheckBox activefield;
	private Button SaveButton;

	int radiusidx = -1;
	Spinner Radius_sp;

	/**
	 * Parallel to radiusvalues: the label at position i names the value at the same position, so
	 * both arrays must keep the same length and order.
	 */
	private static String radiusarray[] = { "10 Meter", "20 Meter",
			"30 Meter", "40 Meter", "50 Meter", "60 Meter", "70 Meter",
			"80 Meter", "90 Meter", "100 Meter", "150 Meter", "200 Meter",
			"250 Meter", "300 Meter", "500 Meter", "750 Meter", "1000 Meter" };

	/**
	 * Ascending order is required by the radius lookup in onCreate, which keeps the last entry not
	 * above the stored radius.
	 */
	private static double radiusvalues[] = { 10, 20, 30, 40, 50, 60, 70, 80,
			90, 100, 150, 200, 250, 300, 500, 750, 1000 };
	
	int directionidx = -1;
	Spinner Direction_sp;
	/**
	 * Loaded from the same resource that fills the direction spinner, so spinner positions index
	 * straight into it. Entry 0 is saved as an empty direction.
	 */
	String directionsarray[];

	int urlidx = -1;
	Spinner Url_sp;
	/**
	 * Stays null until readFiles runs; the rotation listener takes null to mean there is no form
	 * to fill.
	 */
	String[] files = null;

	/**
	 * Non-null only while a recording runs, which is how the record button tells start from stop.
	 */
	private MediaRecorder mRecorder;
	/**
	 * mBasename is the bare file name stored as the location's url, while mFilename is the full
	 * path given to the recorder.
	 */
	private String mBasename;
	private String mFilename;

	/**
	 * Non-null only during playback; the play button toggles on it.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Holds a Surface.ROTATION_* value, so the listener re-inflates only when the display rotation
	 * really changes.
	 */
	private int currentOrientation;
	private OrientationEventListener mListener;

	/**
	 * Linear search that returns the first location whose description matches exactly, or -1 if
	 * none does.
	 */
	private int getIndexOfLocation(String des) {
		int j;

		for (j = 0; j < cLocations.nLocations; j++) {
			if (des.contentEquals(cLocations.getLocationDescription(VoiceTour.locations, j))) {
				return j;
			}
		}
		return -1;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Passing -1 makes initDisplay read the current rotation. The views must exist before the
		// extras below are written into them.
		initDisplay(-1);

		// On a rotation change the layout is re-inflated, which replaces all views. fillDisplay
		// then restores the form from the saved indices and from the text and check box taken over
		// here.
		mListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
				int rotation = display.getRotation();

				if (rotation != currentOrientation) {
					LocationDescription = String.valueOf(descriptionfield.getText());
					Active = activefield.isChecked() ? 1 : 0;
					// The Save button's enabled state comes from readFiles, and a freshly inflated
					// button would lose it.
					boolean canSave = SaveButton.isEnabled();
					initDisplay(rotation);
					SaveButton.setEnabled(canSave);

					// A location that was not found has no file list and no form to fill.
					if (files != null)
						fillDisplay();
				}
			}
		};

		// When rotation is not allowed, the layout picked at creation stays for the activity's
		// lifetime.
		if (VoiceTour.allowScreenRotation) {
			mListener.enable();
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			LocationDescription = extras.getString("LocationDescription");
			Mode = extras.getString("Mode");
			if (LocationDescription != null) {
				descriptionfield.setText(LocationDescription);
				locationidx = getIndexOfLocation(LocationDescription);
				Active = cLocations.getLocationActive(VoiceTour.locations, locationidx);
				if (locationidx >= 0 && locationidx < cLocations.nLocations) {
					radiusidx = 0;
					double radiusvalue = cLocations.getLocationRadius(VoiceTour.locations, locationidx);
					// Picks the largest radius not above the stored value. For example, 120 ends
					// at index 9 ("100 Meter"), and anything below 10 keeps index 0.
					for (int idx = 0; idx < radiusvalues.length; idx++) {
						if (radiusvalue >= radiusvalues[idx])
							radiusidx = idx;
					}
					directionidx = 0;
					directionsarray = getResources().getStringArray(R.array.directions_array);
					String directionstring = cLocations.getLocationDirection(VoiceTour.locations, locationidx);
					// An empty direction, or one not found in the array (the loop then stops at
					// directionsarray.length), falls back to index 0.
					if (! directionstring.contentEquals("")) {
						for (directionidx = 0; directionidx < directionsarray.length; directionidx++) {
							if (directionstring.contentEquals(directionsarray[directionidx]))
								break;
						}
						if (directionidx == directionsarray.length)
							directionidx = 0;
					} 
					else directionidx = 0;
					// readFiles must run first, because fillDisplay's updateUrl builds the file
					// spinner from files and urlidx.
					readFiles();
					fillDisplay();
				} else {
					Toast.makeText(this, "Ort nicht gefunden: " + LocationDescription,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Fatal: Übergabewert LocationDescription ist Null",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void initDisplay(int orientation) {

		if (orientation == -1) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			currentOrientation = display.getRotation();
		} else
			currentOrientation = orientation;

		// Landscape uses the L-suffixed ids; both layouts must define all eight views, or the
		// fields stay null.
		if (currentOrientation == Surface.ROTATION_90
				|| currentOrientation == Surface.ROTATION_270) {

			// The user turns the device LEFT OR RIGHT - landscape mode
			
			setContentView(R.layout.editlandscape);

			descriptionfield = (EditText) findViewById(R.id.EditDescriptionL);
			recordbutton = (Button) findViewById(R.id.EditRecordL);
			playbutton = (Button) findViewById(R.id.EditPlayL);
			activefield = (CheckBox) findViewById(R.id.EditActiveL);
			Url_sp = (Spinner) findViewById(R.id.EditUrl2L);
			Radius_sp = (Spinner) findViewById(R.id.EditRadiusL);
			Direction_sp = (Spinner) findViewById(R.id.EditDirectionL);
			SaveButton = (Button) findViewById(R.id.EditSavebuttonL);

		} else

		{

			// The user turns the device UP OR DOWN - portrait mode
			
			setContentView(R.layout.edit);

			descriptionfield = (EditText) findViewById(R.id.EditDescription);
			recordbutton = (Button) findViewById(R.id.EditRecord);
			playbutton = (Button) findViewById(R.id.EditPlay);
			activefield = (CheckBox) findViewById(R.id.EditActive);
			Url_sp = (Spinner) findViewById(R.id.EditUrl2);
			Radius_sp = (Spinner) findViewById(R.id.EditRadius);
			Direction_sp = (Spinner) findViewById(R.id.EditDirection);
			SaveButton = (Button) findViewById(R.id.EditSavebutton);
		}
	}

	/**
	 * Adapters are built afresh on each call because after a rotation every spinner is a new view.
	 */
	private void fillDisplay() {
		descriptionfield.setText(LocationDescription);
		activefield.setChecked(Active != 0);
		updateUrl();

		ArrayAdapter<String> radius_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, radiusarray);
		radius_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Radius_sp.setAdapter(radius_adapter);
		Radius_sp.setSelection(radiusidx);

		// Each choice is copied back into radiusidx so it survives the next re-inflation and is
		// used by Save.
		Radius_sp
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						radiusidx = Radius_sp.getSelectedItemPosition();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});

		ArrayAdapter<CharSequence> direction_adapter = ArrayAdapter
				.createFromResource(this, R.array.directions_array,
			                        android.R.layout.simple_spinner_item);
		direction_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Direction_sp.setAdapter(direction_adapter);
		Direction_sp.setSelection(directionidx);

		// Positions here match directionsarray because both come from R.array.directions_array.
		Direction_sp
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						directionidx = Direction_sp.getSelectedItemPosition();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					
					}

				});

	}

	/**
	 * Lists the .mp3, .wav and .3gp files (case-insensitive) in voicepath, sorted, and finds the
	 * location's stored url among them.
	 */
	private void readFiles() {
		String LocationUrl = cLocations.getLocationUrl(VoiceTour.locations, locationidx);
		
		class AudioFilenameFilter implements FilenameFilter {
			public boolean accept(File f, String s) {
				return s.toLowerCase().endsWith(".mp3")
						|| s.toLowerCase().endsWith(".wav")
						|| s.toLowerCase().endsWith(".3gp");
			}
		}

		// File.list returns null when the directory is missing or cannot be read, and this is
		// handled like an empty directory.
		files = VoiceTour.voicepath.list(new AudioFilenameFilter());
		if (files == null || files.length == 0) {
			SaveButton.setEnabled(false);
			// A single placeholder keeps the spinner non-empty, while Save is disabled so it
			// cannot be stored as the url.
			files = new String[1]; 
			files[0] = "<Keine Datei vorhanden>";
		} else {
			Arrays.sort(files);
			SaveButton.setEnabled(true);
		}
		
		urlidx = 0;
		// Without a match urlidx ends at files.length. With 3 files and no match it is 3, and
		// updateUrl then skips setSelection.
		for (urlidx = 0; urlidx < files.length; urlidx++) {
			if (files[urlidx].equals(LocationUrl))
				break;
		}
	}

	private void updateUrl() {
		ArrayAdapter<String> url_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, files);
		url_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Url_sp.setAdapter(url_adapter);
		if (urlidx < files.length) Url_sp.setSelection(urlidx);

		Url_sp
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						urlidx = Url_sp.getSelectedItemPosition();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});

	}
	
	/**
	 * The recording is named after the description currently typed, plus ".3gp", inside voicepath.
	 */
	private void startRecording() {
		mBasename =  descriptionfield.getText() + ".3gp";
		mFilename = VoiceTour.voicepath + "/" + mBasename;

		mRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, then output format, then file and encoder,
			// then prepare before start.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setOutputFile(mFilename);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.prepare();
			mRecorder.start();

			Toast.makeText(getBaseContext(),
					"Aufnahme von " + mFilename + " gestartet.",
					Toast.LENGTH_SHORT).show();
			recordbutton.setText("Stop!");
			playbutton.setEnabled(false);

		} catch (IOException e) {
			mRecorder.release();
			mRecorder = null;

			Toast.makeText(getBaseContext(),
					"Aufnahme von " + mFilename + " ist gescheitert.",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void stopRecording() {
		recordbutton.setText("Aufnahme");
		playbutton.setEnabled(true);

		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;

		// Points the location's url at the new recording in memory only; it reaches storage when
		// Save calls saveLocations.
		cLocations.setLocationUrl(VoiceTour.locations, mBasename, locationidx);
		// Re-listing puts the new file in the spinner and moves urlidx to it, since it now matches
		// the stored url.
		readFiles();
		updateUrl();
	}

	private void startPlay() {
		// Plays the file currently selected in the url spinner. Recording is disabled while it
		// plays.
		String Filename = VoiceTour.voicepath + "/" + files[urlidx];

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(Filename);
			mediaPlayer.prepare();
			mediaPlayer.start();

			playbutton.setText("Stop");
			recordbutton.setEnabled(false);

			// When the end is reached, onCompletion calls stopPlay, which resets the buttons and
			// frees the player.
			mediaPlayer.setOnCompletionListener(this);

		} catch (Exception e) {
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
		recordbutton.setEnabled(true);

		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	public void myEditClickHandler(View view) {
		switch (view.getId()) {
		case R.id.EditRecord:
		case R.id.EditRecordL:
			if (mRecorder != null) {
				stopRecording();
			} else {
				startRecording();
			}
			break;

		case R.id.EditPlay:
		case R.id.EditPlayL:
			if (mediaPlayer != null) {
				stopPlay();
			} else {
				startPlay();
			}
			break;

		case R.id.EditCancelbutton:
		case R.id.EditCancelbuttonL:
			Intent intent1 = new Intent();
			// Only a location made for "New" is removed in memory; an edited location keeps its
			// stored values.
			if (Mode.contentEquals("New") && locationidx >= 0 && locationidx < cLocations.nLocations) {
				cLocations.deleteLocation(VoiceTour.locations, locationidx);
			}
			setResult(RESULT_CANCELED, intent1);
			finish();
			break;

		case R.id.EditSavebutton:
		case R.id.EditSavebuttonL:
			// If these checks fail, nothing is written, but the activity still finishes with
			// RESULT_OK.
			if (locationidx >= 0 && locationidx < cLocations.nLocations && radiusidx >= 0 && files != null) {
				int existingidx = getIndexOfLocation(String.valueOf(descriptionfield.getText()));
				String newdesc = String.valueOf(descriptionfield.getText());
				if (Mode.contentEquals("New") && existingidx >= 0) {
					Toast.makeText(getBaseContext(),
							"Einen Ort mit dieser Beschreibung gibt es bereits.",
							Toast.LENGTH_SHORT).show();
					// These breaks leave the switch before finish, so the editor stays open for
					// correction.
					break;
				}
				else if (newdesc.equals("")) {
						Toast.makeText(getBaseContext(),
								"Ort muss ausgefüllt werden",
								Toast.LENGTH_SHORT).show();
						break;
				} else {
					cLocations.setLocationDescription(VoiceTour.locations, String.valueOf(descriptionfield
							.getText()), locationidx);
					cLocations.setLocationUrl(VoiceTour.locations, files[urlidx], locationidx);

					cLocations.setLocationRadius(VoiceTour.locations, radiusvalues[radiusidx], locationidx);
					// Direction index 0 is stored as an empty string rather than as its label.
					if (directionidx == 0)
						cLocations.setLocationDirection(VoiceTour.locations, "", locationidx);
					else
						cLocations.setLocationDirection(VoiceTour.locations, directionsarray[directionidx], locationidx);
					cLocations.setLocationActive(VoiceTour.locations, activefield.isChecked() ? 1 : 0, locationidx);
					// The whole location list is written to the file; on failure both messages are
					// shown and the editor still closes.
					boolean rtc = cLocations.saveLocations(VoiceTour.locations, VoiceTour.routepath, VoiceTour.XmlFile);
					if (rtc) {
						Toast.makeText(getBaseContext(), "Ort gespeichert.",
								Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(getBaseContext(), "Ort konnte nicht gespeichert werden.",
								Toast.LENGTH_SHORT).show();
						Toast.makeText(getBaseContext(), "Verzeichnis konnte nicht erstellt werden.",
						Toast.LENGTH_SHORT).show();
					}
				}
			}
			Intent intent2 = new Intent();
			setResult(RESULT_OK, intent2);
			finish();
			break;

		case R.id.EditDeletebutton:
		case R.id.EditDeletebuttonL:
			// Deletion happens only in the "Ja" handler; "Nein" closes the dialog and leaves
			// everything as it was.
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("Ort löschen?");

			// set a positive button and its click listener on alert dialog
			alertbox.setPositiveButton("Ja",
					new DialogInterface.OnClickListener() {

						// do something when the button is clicked
						public void onClick(DialogInterface arg0, int arg1) {
							boolean rtc;
							cLocations.deleteLocation(VoiceTour.locations, locationidx);
							rtc = cLocations.saveLocations(VoiceTour.locations, VoiceTour.routepath, VoiceTour.XmlFile);
							if (rtc) {
								Toast.makeText(getBaseContext(), "Ort gelöscht.",
										Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(getBaseContext(), "Ort konnte nicht gelöscht werden.",
										Toast.LENGTH_SHORT).show();
							}
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							finish();
						}
					});

			// set a negative/no button and create a listener
			alertbox.setNegativeButton("Nein",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
						}
					});

			// display a message
			alertbox.show();
			break;

		}

	}

	@Override
	protected void onDestroy() {
		// Closing the editor lets go of the sensor and ends a running recording or playback.
		mListener.disable();
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mediaPlayer != null)
			stopPlay();
		super.onDestroy();
	}
}
