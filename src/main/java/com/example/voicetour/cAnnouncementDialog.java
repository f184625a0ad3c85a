/*
 * Builds and drives a dialog for adding one announcement: a name typed by the user, an audio file
 * picked from a spinner of the announcements directory, and optional microphone recording and
 * playback of that file. The record button writes a 3GP file named after the trimmed text, and
 * after stopping, the file list is reread so the spinner selects the new recording. Recorder and
 * player live in fields whose null state serves as the on/off flag for the record and play
 * buttons, and each one disables the other button while it runs. Ok appends a new cAnnouncements
 * to the shared VoiceTour.Announcements array and saves the whole array to VoiceTour.xml; any
 * dismissal ends whatever is still running.
 */
package com.example.voicetour;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

class cAnnouncementDialog implements MediaPlayer.OnCompletionListener {
    private Context context;
    private Dialog announcementdialog;
    private EditText newannouncementtextfield;
    private Button buttonAnnouncementRecord;
    private Button buttonAnnouncementPlay;
    private Button buttonOk;
    private Button buttonCancel;
    /**
     * Audio file names shown in the spinner, sorted; holds a single placeholder entry when the
     * directory yields none.
     */
    private String[] files;
    /**
     * Name of the last recording, the text plus .3gp, kept so the spinner can reselect it after
     * stopping.
     */
    private String mBasename;
    private String mFilename;
    /**
     * Non-null only while a recording runs; the record button and the dismiss listener test it to
     * decide what to do.
     */
    private MediaRecorder mRecorder; // MediaRecorder-Object
    /**
     * Non-null only while playback runs; stopPlay sets it back to null, including at the natural
     * end through onCompletion.
     */
    private MediaPlayer mPlayer;
    /**
     * Spinner selection, assigned only by the item-selected listener; Ok stores it as the file of
     * the new announcement and Play opens it.
     */
    private String announcementfile;

    /**
     * Dialog für eine neue Durchsage
     */
    cAnnouncementDialog(Context ctx)
    {
        context = ctx;
        announcementdialog = new Dialog(context);

        // Custom Dialog Designvorlage öffnen
        announcementdialog.setContentView(R.layout.editannouncement);
        announcementdialog.setTitle("Neue Durchsage");

        newannouncementtextfield = (EditText)announcementdialog.findViewById(R.id.NewAnnouncement);
        buttonAnnouncementRecord = (Button)announcementdialog.findViewById(R.id.NewAnnouncementRecord);
        buttonAnnouncementPlay = (Button)announcementdialog.findViewById(R.id.NewAnnouncementPlay);
        buttonOk = (Button)announcementdialog.findViewById(R.id.NewAnnouncementOk);
        buttonCancel = (Button)announcementdialog.findViewById(R.id.NewAnnouncementCancel);

        // Vorhandene Durchsagen (Name der Sprachdateien) aus dem VoiceTour Ordner lesen
        readAnnouncementFiles(null);

        // Behandlung der Buttons Record, Play, Ok, Cancel
        buttonAnnouncementRecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The trimmed text becomes the base name of the recording, so recording needs a
                // non-empty name. A running recording can always be stopped.
                if (mRecorder == null && newannouncementtextfield.getText().toString().trim().contentEquals("")) errorEmptyAnnouncement();
                else if (mRecorder != null) {   // stop speech recording
                    stopRecording();
                    // Rereading after the stop lists the new file, and passing mBasename selects
                    // it in the spinner.
                    readAnnouncementFiles(mBasename);
                } else {                        // start speech recording
                    startRecording();
                }
            }
        });

        buttonAnnouncementPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button toggles: a non-null player means playback is running, so a click
                // stops it.
                if (mPlayer != null) stopPlay();
                else startPlay();
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the same field the record button uses, so the description and the
                // recording's base name come from one text.
                EditText newannouncementtext = (EditText) announcementdialog.findViewById(R.id.NewAnnouncement);
                String value = newannouncementtext.getText().toString().trim();
                if (value.contentEquals("")) errorEmptyAnnouncement();
                else if (cAnnouncements.nAnnouncements >= VoiceTour.Announcements.length)
                    Toast.makeText(context.getApplicationContext(), "Mehr als " + VoiceTour.Announcements.length + " Durchsagen sind nicht möglich.",Toast.LENGTH_SHORT).show();
                else {
                    // The count is the next free slot, since the array is filled from index 0
                    // upward, and the constructor raises nAnnouncements itself. Example: with 3
                    // stored, the entry goes to index 3 and the count becomes 4 before saving.
                    int n = cAnnouncements.nAnnouncements;
                    VoiceTour.Announcements[n] = new cAnnouncements(value, announcementfile);
                    // The whole array is rewritten, not just the new entry; the dialog closes even
                    // when saving fails, and the entry then stays in memory only.
                    if (!cAnnouncements.saveAnnouncements(VoiceTour.Announcements, VoiceTour.announcementspath, "VoiceTour.xml"))
                        Toast.makeText(context.getApplicationContext(), "Durchsage konnte nicht gespeichert werden.",Toast.LENGTH_SHORT).show();
                    announcementdialog.dismiss();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing triggers the dismiss listener below, so a running recording or
                // playback is ended there.
                announcementdialog.dismiss();
            }
        });

        // Wie auch immer der Dialog schließt: laufende Aufnahme oder Wiedergabe beenden
        announcementdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // Only the recorder is released here; the button texts are not reset because the
                // dialog is closing.
                if (mRecorder != null) {
                    mRecorder.release();
                    mRecorder = null;
                }
                if (mPlayer != null) stopPlay();
            }
        });

    } // AnnouncementDialog

    /**
     * Anzeige des Dialogs
     */
    public void show() {
        announcementdialog.show();
    }

    /**
     * Fehlermeldung, daß der Name der Durchsage leer ist.
     */
    private void errorEmptyAnnouncement() {
        Toast.makeText(context.getApplicationContext(), "Bezeichnung muss ausgefüllt sein!",Toast.LENGTH_SHORT).show();
    }

    /**
     * Einlesen der Announcement-Dateinamen aus dem Announcements-Verzeichnis
     * @param defaultname - Name der Datei, die auf dem Spinner gestellt werden soll
     */
    private void readAnnouncementFiles(String defaultname)
    {
        // Accepts names ending in .mp3, .wav or .3gp, compared case-insensitively, so a name like
        // A.MP3 is listed too.
        class AudioFilenameFilter implements FilenameFilter {
            public boolean accept(File dir, String name) {
                return (name.toLowerCase().endsWith(".mp3")||(name.toLowerCase().endsWith(".wav"))||(name.toLowerCase().endsWith(".3gp")));
            }
        }   // class AudioFilenameFilter

        // Dateien einlesen
        files = VoiceTour.announcementspath.list(new AudioFilenameFilter());

        // Falls keine Dateien gefunden wurde, wird in files[0] ein entsprechender String angeboten
        // und Ok-Button deaktiviert,
        if (files==null || files.length==0) {
            // A null list arises when the directory can't be listed; both cases fall back to a
            // placeholder so the spinner is never empty, and Ok is disabled so the placeholder
            // can't be saved as a file.
            files = new String[1];
            files[0] = "<Keine Datei vorhanden>";
            buttonOk.setEnabled(false);
        } else {
            // Sorting fixes the spinner order, since File.list gives no guaranteed order.
            Arrays.sort(files);
            buttonOk.setEnabled(true);
        }

        // Aktuelle Ansage auf dem Spinner anzeigen
        Spinner Announcement_sp = (Spinner)announcementdialog.findViewById(R.id.NewAnnouncementFile);
        // A fresh adapter is built on every call, replacing the previous list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, files);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Announcement_sp.setAdapter(adapter);
        // Index 0 is used when defaultname is null or absent; an exact, case-sensitive match
        // selects that entry, e.g. defaultname "b.3gp" in [a.3gp, b.3gp] gives index 1.
        int idx=0;
        if (defaultname != null) for (int i=0; i< files.length; i++)
            if (defaultname.contentEquals(files[i])) {
                idx =i;
                break;
            }
        Announcement_sp.setSelection(idx);
        // The item text is copied into announcementfile, which can therefore also be the
        // placeholder.
        Announcement_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                announcementfile = parent.getSelectedItem().toString();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    } // readAnnouncementFiles

    /**
     * Starten der Sprachaufnahme
     */
    private void startRecording() {
        // neuen Dateinamen generieren mit .3gp am Ende
        mBasename = newannouncementtextfield.getText().toString().trim()+".3gp";
        // The trimmed text plus .3gp is the stored file name; typing "Start" records to
        // announcementspath/Start.3gp.
        mFilename = VoiceTour.announcementspath + "/" + mBasename;

        // MediaRecorder konfigurieren und starten
        mRecorder = new MediaRecorder();
        try {
            // The calls follow the order MediaRecorder requires: source, then output format, file
            // and encoder, then prepare and start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFilename);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mRecorder.prepare();
            mRecorder.start();

            Toast.makeText(context.getApplicationContext(), "Aufnahme von "+mFilename+" gestartet.",Toast.LENGTH_SHORT).show();
            // Record turns into a stop button and play is disabled, so playback can't start during
            // a recording.
            buttonAnnouncementRecord.setText("Stop!");
            buttonAnnouncementPlay.setEnabled(false);
        } catch (IOException e) {
            // On failure the recorder is released and nulled, so the next click starts a new
            // attempt instead of calling stopRecording.
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(context.getApplicationContext(), "Aufnahme von "+mFilename+" ist gescheitert.",Toast.LENGTH_SHORT).show();
        }
    } // startRecording

    /**
     * Stoppen der Sprachaufnahme
     */
    private void stopRecording() {
        // Called only while mRecorder is non-null, as the record click checks; it resets the
        // buttons and then ends the recording.
        buttonAnnouncementRecord.setText("Aufnahme");
        buttonAnnouncementPlay.setEnabled(true);
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
    }  // stopRecording


    /**
     * Abspielen der Sprachaufnahme
     */
    private void startPlay() {
        // Plays whatever the spinner selected, not necessarily the latest recording; a name that
        // doesn't resolve to a playable file ends in the catch below.
        String Filename = VoiceTour.announcementspath + "/" + announcementfile;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mPlayer.setDataSource(Filename);
            mPlayer.prepare();
            mPlayer.start();
            buttonAnnouncementPlay.setText("Stop");
            buttonAnnouncementRecord.setEnabled(false);
            // After this, onCompletion runs stopPlay at the end of the file, which resets the
            // buttons and nulls mPlayer.
            mPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            // Any failure releases the player and leaves both buttons in their start state.
            mPlayer.release();
            mPlayer = null;
            Toast.makeText(context.getApplicationContext(), "Abspielen von '"+Filename+"' fehlgeschlagen.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Beenden des Abspielens der Sprachaufnahme
     */
    public void onCompletion(MediaPlayer mp) {
        // The natural end of playback takes the same path as pressing stop.
        stopPlay();
    }
    private void stopPlay() {
        buttonAnnouncementPlay.setText("Abspielen");
        buttonAnnouncementRecord.setEnabled(true);
        // Needs a non-null mPlayer; each caller either checks it or is the player's own completion
        // callback.
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

} /* cAnnouncementDialog */
