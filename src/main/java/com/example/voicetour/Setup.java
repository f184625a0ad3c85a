/*
 * A settings screen that loads the static settings held in VoiceTour into checkboxes, seek bars, a
 * spinner and a key field, then writes them back on Save. initDisplay chooses the portrait or
 * landscape layout from the display rotation and rebinds every widget field, and fillDisplay then
 * fills those widgets from the stored values. When rotation is allowed, an orientation listener
 * repeats that sequence whenever the rotation changes and puts back the user's unsaved edits
 * afterwards. Save can first check an entered key, and Cancel closes without storing anything.
 */
package com.example.voicetour;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

public class Setup extends Activity {

	private CheckBox rotationfield;
	private CheckBox gradfield;
	private CheckBox trackingfield;
	private CheckBox debugfield;
	private SeekBar backgroundVolume1Field;
	private SeekBar backgroundVolume2Field;
	private SeekBar foregroundVolumeField;
	private EditText UserkeyField;
    /**
     * Holds the Surface.ROTATION_* value of the layout now shown; the listener compares it with
     * the display's rotation to decide whether to rebuild.
     */
    private int currentOrientation;
    private OrientationEventListener mListener;
    
    /**
     * This index points into both logger arrays below, so they must keep the same length and
     * order.
     */
    private int current_logger_distance_idx;
    private Spinner Logger_sp;
    /**
     * These labels pair by position with loggerDistanceValues.
     */
    private static String[] loggerDistanceStrings = {"<Nie>","Alle 10 m","Alle 20 m","Alle 30 m","Alle 40 m","Alle 50 m","Alle 100 m","Alle 200 m","Alle 500 m","Alle 750 m","Alle 1000 m"};
    /**
     * The distances are in ascending order, which the rounding-down lookup in fillDisplay depends
     * on.
     */
    private static int[] loggerDistanceValues = {0,10,20,30,40,50,100,200,500,750,1000};


	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 tells initDisplay to read the rotation from the display itself.
		initDisplay(-1);
		mListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {  
		    @Override
		    public void onOrientationChanged(int arg0) {  
		    	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    	    int newOrientation = display.getRotation();
		    	
		    	if( newOrientation != currentOrientation) {
		    		// The new layout is filled from the stored settings, then gets the unsaved edits back.
		    		boolean[] checked = {rotationfield.isChecked(), gradfield.isChecked(), debugfield.isChecked()};
		    		int[] volumes = {backgroundVolume1Field.getProgress(), backgroundVolume2Field.getProgress(), foregroundVolumeField.getProgress()};
		    		// The index is saved first because fillDisplay resets it from
		    		// VoiceTour.loggerDistance.
		    		int loggeridx = current_logger_distance_idx;
		    		String userkey = String.valueOf(UserkeyField.getText());
		    		initDisplay(newOrientation);
		    		fillDisplay();
		    		rotationfield.setChecked(checked[0]);
		    		gradfield.setChecked(checked[1]);
		    		debugfield.setChecked(checked[2]);
		    		backgroundVolume1Field.setProgress(volumes[0]);
		    		backgroundVolume2Field.setProgress(volumes[1]);
		    		foregroundVolumeField.setProgress(volumes[2]);
		    		current_logger_distance_idx = loggeridx;
		    		Logger_sp.setSelection(loggeridx);
		    		UserkeyField.setText(userkey);
		    	}
		    }
		};
		// The listener follows the setting stored when the screen opened; changing the checkbox
		// has no effect on it until the screen is opened again.
		if(VoiceTour.allowScreenRotation) mListener.enable();
		
		// This must run after initDisplay, which binds the widget fields it writes to.
		fillDisplay();
	}
    
    /**
     * setContentView replaces every view, so every field must be looked up again in the new
     * layout. The landscape IDs end in L.
     */
    private void initDisplay(int orientation){
    	/* Switch between portrait and landscape */
	    if(orientation == -1){
	    	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    	currentOrientation = display.getRotation();
    	 } else {
    		 currentOrientation = orientation;
    	 }
	    
	    // Rotations of 90 and 270 degrees are sideways, so they use the landscape layout; 0 and
	    // 180 use portrait.
	    if(currentOrientation == Surface.ROTATION_90 || currentOrientation == Surface.ROTATION_270){
        	setContentView(R.layout.setuplandscape);
        	rotationfield = (CheckBox) findViewById(R.id.SetupScreenRotationL);
        	gradfield = (CheckBox) findViewById(R.id.SetupGradL);
        	trackingfield = (CheckBox) findViewById(R.id.SetupTrackingL);
        	debugfield = (CheckBox) findViewById(R.id.SetupDebugL);
        	backgroundVolume1Field = (SeekBar) findViewById(R.id.BackgroundVolume1L);
        	backgroundVolume2Field = (SeekBar) findViewById(R.id.BackgroundVolume2L);
        	foregroundVolumeField = (SeekBar) findViewById(R.id.ForegroundVolumeL);
        	UserkeyField = (EditText) findViewById(R.id.UserKeyL);
    		Logger_sp = (Spinner) findViewById(R.id.SetupLoggerDistanceL);
	    }
        else {
	    	setContentView(R.layout.setup);
        	rotationfield = (CheckBox) findViewById(R.id.SetupScreenRotation);
        	gradfield = (CheckBox) findViewById(R.id.SetupGrad);
        	trackingfield = (CheckBox) findViewById(R.id.SetupTracking);
        	debugfield = (CheckBox) findViewById(R.id.SetupDebug);
        	backgroundVolume1Field = (SeekBar) findViewById(R.id.BackgroundVolume1);
        	backgroundVolume2Field = (SeekBar) findViewById(R.id.BackgroundVolume2);
        	foregroundVolumeField = (SeekBar) findViewById(R.id.ForegroundVolume);
        	UserkeyField = (EditText) findViewById(R.id.UserKey);
    		Logger_sp = (Spinner) findViewById(R.id.SetupLoggerDistance);
        }
    }
    
    private void fillDisplay(){
		// Every call overwrites the widgets with the stored values, which is why the rotation
		// handler puts the edits back afterwards.
		rotationfield.setChecked(VoiceTour.allowScreenRotation);
		gradfield.setChecked(VoiceTour.showGrad);
		trackingfield.setChecked(VoiceTour.tracking);
		debugfield.setChecked(VoiceTour.debug);
		backgroundVolume1Field.setMax(100);
		// Volumes are stored as fractions and shown on a 0 to 100 scale, so 0.35 becomes 35.
		backgroundVolume1Field.setProgress(Math.round(VoiceTour.backgroundVolume1*100));
		backgroundVolume2Field.setMax(100);
		backgroundVolume2Field.setProgress(Math.round(VoiceTour.backgroundVolume2*100));
		foregroundVolumeField.setMax(100);
		foregroundVolumeField.setProgress(Math.round(VoiceTour.foregroundVolume*100));
	    // The key field always starts empty; a stored key is never shown.
	    UserkeyField.setText("");

		ArrayAdapter<String> logger_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, loggerDistanceStrings);
		logger_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Logger_sp.setAdapter(logger_adapter);
		// The tracking box cannot be changed here, but its state is still written back on Save.
		trackingfield.setEnabled(false);
		current_logger_distance_idx = 0;
		// This picks the last option whose distance is no greater than the stored one, rounding
		// down. For example, 75 gives index 5, "Alle 50 m". A value below 0 keeps index 0.
		for(int i = 0; i<loggerDistanceValues.length; i++){
			if(VoiceTour.loggerDistance >= loggerDistanceValues[i]) current_logger_distance_idx = i; 
		}
		Logger_sp.setSelection(current_logger_distance_idx);

		// The listener keeps the index in step with the spinner, because Save reads the index and
		// not the spinner itself.
		Logger_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				current_logger_distance_idx = Logger_sp.getSelectedItemPosition();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
   }
   
    /**
     * Each button exists in both layouts, so each case lists the portrait ID and the landscape ID.
     */
    public void mySetupClickHandler(View view) {
		switch(view.getId()){
			case R.id.SetupSavebutton:
			case R.id.SetupSavebuttonL:
				String userkey = String.valueOf(UserkeyField.getText());
				// An empty key skips the check. A non-empty key that VoiceTour.setExpireDate
				// rejects stops the save with a toast and leaves the screen open, and no setting
				// is stored.
				if(!userkey.equals("") && !VoiceTour.setExpireDate(userkey, true)){
					Toast.makeText(getBaseContext(), "Freischaltcode ungültig!", Toast.LENGTH_SHORT).show();
					break;
				}
				VoiceTour.allowScreenRotation = rotationfield.isChecked();
				VoiceTour.showGrad = gradfield.isChecked();
				VoiceTour.tracking = trackingfield.isChecked();
				VoiceTour.debug = debugfield.isChecked();
				// Converts back to a fraction: 35 becomes 0.35.
				VoiceTour.backgroundVolume1 = backgroundVolume1Field.getProgress()/100f;
				VoiceTour.backgroundVolume2 = backgroundVolume2Field.getProgress()/100f;
				VoiceTour.foregroundVolume = foregroundVolumeField.getProgress()/100f;
				// Maps the spinner index back to metres; index 6 stores 100.
				VoiceTour.loggerDistance = loggerDistanceValues[current_logger_distance_idx];
				// Runs only after all the static fields are updated, so that it writes the new
				// values.
				VoiceTour.saveSettings();

				Intent resultIntent = new Intent();
				// RESULT_OK tells the caller that settings changed.
				setResult(RESULT_OK, resultIntent);
				this.finish();
				break;

			case R.id.SetupCancelbutton:
			case R.id.SetupCancelbuttonL:
				Intent resultIntent1 = new Intent();
				// Cancel discards every edit, because the VoiceTour fields were never touched.
				setResult(RESULT_CANCELED, resultIntent1);
				this.finish();
				break;
		}
	}

    @Override
    protected void onDestroy() {
    	// The sensor is let go when the screen closes, so it no longer holds this activity.
    	mListener.disable();
    	super.onDestroy();
    }
}
