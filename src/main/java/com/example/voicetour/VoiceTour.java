/*
 * Runs a GPS-driven audio tour on Android. Each location fix is rounded and turned into speed,
 * heading and the distance to the nearest stored tour location. While a tour is started, entering
 * that location's radius in a matching direction plays its audio file from the selected voice
 * folder, over an optional looping background playlist. Tours, voices, playlists and announcements
 * are folders and files below one storage root; they are listed into spinners and managed through
 * menu dialogs that rescan the folders after each change. Most state lives in static fields, and
 * settings go to an XML file in the root on exit and are read back at start, where the route must
 * be restored before the voice. A key from shared preferences sets an expiry time that every fix
 * is checked against, while a polling worker thread and a single-thread executor carry directory
 * uploads and UDP tracking messages off the main thread.
 */
package com.example.voicetour;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * One activity owns both media players and registers itself as their completion listener, so
 * onCompletion must tell them apart by comparing the finished player with the mediaPlayer and
 * backgroundPlayer fields.
 */
public class VoiceTour extends Activity implements MediaPlayer.OnCompletionListener
{
	private static final String versionnumber = "1.4.0";
	private static final String versiondate   = "2018-05-28";
	private static final String Copyright     = "(C) 2011-2018 Muster Audio UG (haftungsbeschränkt)";
	/**
	 * Name of the private shared-preferences file that holds both the generated device ID and the
	 * stored user key string.
	 */
	protected static final String PrefsFile = "VT.xml"; 
	protected static final String PrefsDeviceID = "device_id"; 
	protected static final String PrefsUserKeyID  = "userkey_id"; 
    /**
     * Key built from the device ID and the stored key string; it is replaced on every
     * setExpireDate call and later read back in onActivityResult to persist a changed key.
     */
    private static UserKey MyKey = null;

    // beim Release IMMER prüfen!
	private static final String DemoLicenseExpireDate = "2018-07-01"; 
	
	/**
	 * Expiry date in yyyy-MM-dd form; a valid key overwrites it, and onCreate appends a fixed time
	 * of day and parses it into LicenceTimeoutinMilliSeconds.
	 */
	private static String ExpireDate = "2018-07-01"; 
	/**
	 * Expiry as epoch milliseconds, compared against the timestamp of every GPS fix; a parse
	 * failure leaves it at 0, so every fix time counts as expired.
	 */
	private long LicenceTimeoutinMilliSeconds; 

    /**
     * Cleared together with hasLicenceTimeOut only when a valid key carries the sentinel expiry
     * date; about() reads it to label the build.
     */
    private static boolean isDemo = true;  // ClickHandler für Start/Stop bedenken (siehe Demo)
    /**
     * When false, about() leaves out the "runs until" line; the per-fix expiry check in
     * MyLocationListener still uses LicenceTimeoutinMilliSeconds regardless.
     */
    private static boolean hasLicenceTimeOut = true; // ClickHandler für Start/Stop bedenken

	// Name der XML-Datei mit den Orten einer Tour
	public static String XmlFile = "VoiceTour.xml";

	/**
	 * Kept so onDestroy can unregister mlocListener from the same manager it was registered with.
	 */
	private LocationManager mlocManager;
	private LocationListener mlocListener;
	/**
	 * Rebuilds the layout when the display rotation changes; it is only enabled when
	 * allowScreenRotation was loaded as true.
	 */
	private OrientationEventListener mListener;
	// sendet die Tracking-Meldungen nacheinander, außerhalb des UI-Threads
	private static final ExecutorService messageSender = Executors.newSingleThreadExecutor();
	/**
	 * Sorted tour folder names under voicetourpath; when no folder exists it holds one placeholder
	 * text so the spinner is never empty.
	 */
	public static String[] routedirs = null;
	/**
	 * Sorted voice folder names inside the current tour folder, or one placeholder entry while
	 * current_voice_idx is -1.
	 */
	public static String[] voicedirs = null;
	/**
	 * Raw playlist file names ending in ".txt"; playlists holds the same names without the suffix,
	 * shifted up by one.
	 */
	public static String[] realplaylists = null;
	/**
	 * Display names for the playlist spinner: index 0 is the "no playlist" entry and index j+1 is
	 * realplaylists[j] without ".txt".
	 */
	public static String[] playlists = null;
	private String[] backgroundfiles;
	/**
	 * Tour locations of the current route in a fixed-size array; cLocations.nLocations counts the
	 * used slots from index 0.
	 */
	public static cLocations[] locations;
	/**
	 * Announcement entries loaded from the Announcements folder; cAnnouncements.nAnnouncements
	 * counts the used slots.
	 */
	public static cAnnouncements[] Announcements;
	
	/**
	 * Number of filled entries in backgroundfiles; playBackground does nothing while it is 0.
	 */
	private int nbackgroundfiles;
	/**
	 * Selected index into routedirs; checks for -1 treat that value as "no tour", and getLocations
	 * only loads when it is 0 or more.
	 */
	public static int current_route_idx; 
	/**
	 * Selected index into voicedirs; -1 marks "no voice folder" and blocks execStartButton and the
	 * voice entry in saveSettings.
	 */
	public static int current_voice_idx; 
	/**
	 * Selected index into playlists; 0 means no background music, so startBackgroundPlayer only
	 * acts on values above 0.
	 */
	public static int current_playlist_idx; 

	/**
	 * These settings are written by saveSettings and restored by loadSettings; being public
	 * static, they can be read and changed without an instance.
	 */
	public static boolean allowScreenRotation = false;
	public static boolean showGrad = true;
	public static boolean debug = false;
	public static boolean tracking = false;
	/**
	 * Minimum distance in metres between two logged route points; 0 keeps execStartButton from
	 * opening a route log at all.
	 */
	public static int loggerDistance = 0;
	/**
	 * Background volume while nothing else plays; backgroundVolume2 is the lowered level used
	 * while spoken audio or the microphone is active.
	 */
	public static float backgroundVolume1 = (float)1.0;
	public static float backgroundVolume2 = (float)0.5;
	public static float foregroundVolume = (float)1.0;
	
	// ------------------
	// Menüpunkte
	// ------------------
	private static final int MenuNewLocation   = 2;
	/**
	 * Menu item IDs double as request codes for startActivityForResult, so onActivityResult
	 * recognises the Setup result by MenuSetup.
	 */
	private static final int MenuEditLocation  = 3;
	private static final int MenuTools         = 4;
	private static final int MenuSetup         = 5;
	private static final int MenuAbout         = 6;
	private static final int MenuExit          = 7;
	private MenuItem MenuItemNewLocation;
	private MenuItem MenuItemEditLocation;
	private MenuItem MenuItemTools;
	private MenuItem MenuItemSetup;
	private MenuItem MenuItemAbout;
	private MenuItem MenuItemExit;

	// ------------------
	// Widgets
	// ------------------
	private Button StartButton;
	private Button AnnouncementButton;
	private Button MicroButton;
	
	private TextView debugfield;
	private TextView latitudefield;
	private TextView longitudefield;
	private TextView accuracyfield;
	private TextView directionfield;
	private TextView speedfield;
	private TextView nextlocationfield;
	private TextView distancefield;
	private TextView descriptionfield;
	private TextView urlfield;
	/**
	 * Static because the SAX handler in loadSettings and the spinner listeners reach them;
	 * initDisplay reassigns them whenever the layout is rebuilt.
	 */
	private static Spinner Route_sp;
	private static Spinner Voice_sp;
	private static Spinner Playlists_sp;

	// ------------------
	// Dialog Rename
	// ------------------
	private Dialog renamedialog;
	/**
	 * Current choice in whichever rename dialog is open; the spinner listener overwrites it and
	 * the OK handler reads it, so only one rename dialog may be active at a time.
	 */
	private String  renamefrom;
	
	// ------------------
	// Dialog Delete
	// ------------------
	private Dialog deletedialog;
	/**
	 * Shared selection for the delete dialogs and the tour upload dialog; each dialog sets it to
	 * its first entry before the spinner reports a choice.
	 */
	private String  deletefrom;
	
	// ------------------
	// Orientation
	// ------------------
	private int currentOrientation;
	
	
	// ------------------
	// private
	// ------------------
	private String currentdirection; 
	/**
	 * True between a confirmed start and a confirmed stop; it locks the spinners and menus and
	 * lets checkLocation play location audio.
	 */
	private boolean started = false;
	/**
	 * Recomputed on every fix by comparing the fix time with the expiry; enableStartButton refuses
	 * to enable Start and shows about() while it is false.
	 */
	private boolean hasLicense = true;
	/**
	 * Menus are created lazily by the framework, so the menu item fields are null until
	 * populateMenu sets this flag.
	 */
	private boolean menuscreated = false;
	private boolean announcement_running = false;
	private boolean micro_running = false;
	/**
	 * Foreground player for location audio and announcements; null whenever nothing spoken is
	 * playing, which playBackground uses to choose the background volume.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Player for the current background track; null between tracks, after a failed open and after
	 * stopBackgroundPlayer.
	 */
	private MediaPlayer backgroundPlayer = null;
	/**
	 * Position in backgroundfiles of the track now playing; onCompletion advances it and wraps it
	 * to 0 at the end.
	 */
	private int playingBackgroundIndex;
	public static File routepath;
	public static File voicepath;
	/**
	 * Storage root for tours, the Background and Announcements folders and the settings XML; it is
	 * set once in onCreate before anything reads or writes files.
	 */
	public static File voicetourpath; // dort wird alles abgelegt
	public static File playlistspath; // wird in voicetourpath angelegt
	public static File announcementspath; // wird in voicetourpath angelegt
	/**
	 * Route logger, non-null only while a tour runs with loggerDistance above 0 and its file could
	 * be opened.
	 */
	private cRoute myRoute;
	/**
	 * Carries the doExit argument of execStopButton into the dialog's "Ja" handler, which runs
	 * later.
	 */
	private boolean globalDoExit;
	
	/**
	 * Latest fix; a pair of 0.0 values is treated throughout as "no fix yet", so the menu and
	 * start code skip location checks until the first fix arrives.
	 */
	private double longitude = 0;
	private double latitude  = 0;
	private float  accuracy  = 0;
	private long   loctime   = 0;
	/**
	 * Previous fix used for speed and heading; the jitter rule in checkLocation averages it toward
	 * the new point instead of replacing it.
	 */
	private double lastlongitude = 0;
	private double lastlatitude  = 0;
	private long   lastloctime   = 0;
	/**
	 * Description of the location whose audio was last triggered; it stops the same location from
	 * replaying on every fix inside its radius.
	 */
	private String LastLocationDescription = "";
	/**
	 * Position of the last point written to the route log; execStartButton resets it to 0 so the
	 * first logged fix is always far enough from it.
	 */
	private double lastroutelatitude = 0;
	private double lastroutelongitude = 0;
	/**
	 * Stable device UUID from getAndroidID; it is bound into the user key and prefixes every
	 * tracking message.
	 */
	private static String myAndroidID;

	// for threads
	public static Object[] threadargs;
	/**
	 * Commands for the polling worker thread: the UI sets threadargs and then threadcommand, and
	 * the worker sets it back to CMD_DO_NOTHING after the job.
	 */
	private final static int CMD_DO_NOTHING = 0;
	private final static int CMD_UPLOAD_FILE = 1;
	private final static int CMD_UPLOAD_DIRECTORY = 2;
	private final static int CMD_DOWNLOAD_FILE = 3;
	private final static int CMD_DOWNLOAD_DIRECTORY = 4;
	private final static int CMD_REGISTER_LICENSE = 5;
	/**
	 * Volatile so the worker thread sees the value written by the UI thread and the UI sees the
	 * reset back to idle.
	 */
	public static volatile int threadcommand = CMD_DO_NOTHING;
	/**
	 * Slot positions in threadargs used by the worker thread's cases.
	 */
	private static final int arg_File      = 0;
	private static final int arg_Directory = 0;

	public static boolean doupload = false;
	public static File uploadpath = null;
	public static String uploadfile = null;
	/**
	 * Shown by uploadTest and dismissed by the worker thread at the end of an upload command.
	 */
	public static ProgressDialog progressdialog = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout must exist before readRoutes and the others touch the spinners, so
		// initDisplay runs first; -1 makes it read the current rotation itself.
		super.onCreate(savedInstanceState);
		initDisplay(-1);
		
    	// Rotation is queried on every sensor event, but the layout is only rebuilt when it
    	// differs from currentOrientation, after which fillDisplay restores the spinners, buttons
    	// and coordinates.
    	mListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
    	{
			@Override
			public void onOrientationChanged(int orientation)
			{
				Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				int rotation = display.getRotation();
				if (rotation != currentOrientation)
				{
					initDisplay(rotation);
					fillDisplay();
				}
			}
     	};

     	// Wir brauchen die Player ID!
     	myAndroidID = getAndroidID(); 

     	// UserKeyString auslesen
     	String myUserKeyString = getMyKey();
     	// Without a stored key, ExpireDate keeps its built-in value and the build stays in demo
     	// mode.
     	if (myUserKeyString == null)
     	{
    		Toast.makeText(getBaseContext(), "Kein gültiger Freischaltcode!", Toast.LENGTH_SHORT).show();
     	}      	
     	else
     	{
         	// do_save is false because the key was just read from the preferences; the return
         	// value is ignored, so an invalid stored key leaves the built-in expiry in place.
         	setExpireDate(myUserKeyString, false);
     	}      	
     	
     	// Prüfe LicenseTimeout
		try 
		{
			// The pattern is parsed in the device's default time zone, so the expiry moment shifts
			// with that zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			// A fixed time of day is appended because ExpireDate holds only a date; for example
			// "yyyy-MM-dd" becomes "yyyy-MM-dd 23:00:00".
			Date gmt = (Date) formatter.parse(ExpireDate + " 23:00:00");
			LicenceTimeoutinMilliSeconds = gmt.getTime();
		} 
		catch (ParseException e1) 
		{
			e1.printStackTrace();
			// With 0, every fix time is at or past the expiry, so the first fix disables Start.
			LicenceTimeoutinMilliSeconds = 0;
		}

		// externe SD-Karte bevorzugen, sonst öffentliches Verzeichnis anlegen
	    File storageDir = new File("/mnt/extSdCard/VoiceTour");
	    // The external card folder is used only if it already exists as a directory; it is never
	    // created here.
	    if (storageDir.isDirectory())
	    {
			Toast.makeText(getBaseContext(), storageDir.getAbsolutePath() + " gefunden", Toast.LENGTH_SHORT).show();
	    	voicetourpath = storageDir;
	    }
	    else
	    {
			// Otherwise a public external folder is used and created when missing; mkdirs returns
			// false without complaint when it already exists.
			voicetourpath = Environment.getExternalStoragePublicDirectory("VoiceTour");
			voicetourpath.mkdirs();
	    }
		// Background music playlists and their audio files live in this subfolder, which
		// readRoutes excludes from the tour list.
		playlistspath = new File(voicetourpath, "Background");
		playlistspath.mkdirs();

		// Playlists must be read before loadSettings, because the saved playlist name is matched
		// against the playlists array.
		readPlaylists();
		
		locations = null;
		// readRoutes also loads the first tour's locations and voices, so routedirs and voicedirs
		// exist before loadSettings selects the saved ones by name.
		readRoutes();
		// Settings may switch the route, which reloads locations and voices, before updateSettings
		// applies the rotation preference.
		loadSettings();
		
    	// allowScreenRotation is only known after loadSettings, so the orientation listener is
    	// enabled here and not when it is created.
    	if (allowScreenRotation && mListener.canDetectOrientation())
    	{
            mListener.enable();
	    }
		updateSettings();
		
		// Announcements live in their own subfolder, which readRoutes excludes from the tour list.
		announcementspath = new File(voicetourpath, "Announcements");
		announcementspath.mkdirs();
		readAnnouncements();
		
		currentdirection = "";
		mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		mlocListener = new MyLocationListener();
		// Minimum time and distance of 0 request every GPS fix, each of which runs the licence
		// check and checkLocation.
		mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
		
		// Four shared argument slots for the worker thread; the UI fills a slot before setting
		// threadcommand.
		threadargs = new Object[4];
		// The worker loops for the process lifetime and polls threadcommand, so uploads run off
		// the UI thread without a handler or queue.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				while (true)
				{
					// Each job case resets threadcommand to CMD_DO_NOTHING when done; an unknown
					// value is reset by the default case.
					switch (threadcommand)
					{
					case CMD_DO_NOTHING:
						try
						{
							// Idle polling interval; a new command is picked up at most about 100
							// ms after it is set.
							sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						break;
						
					case CMD_UPLOAD_FILE:
						// Login and upload only happen after a successful connect, and the
						// connection is only closed after a successful login.
						cServerConnection MyConnection = new cServerConnection();
						if (MyConnection.openConnection())
						{
							if (MyConnection.loginAs("demo_user", "PASSWORD_PLACEHOLDER"))
							{
								MyConnection.uploadFile((File)threadargs[arg_File]);
								MyConnection.closeConnection();
							}
						}
						// Dismissed whether or not the upload succeeded, so the non-cancelable
						// dialog never stays on screen.
						progressdialog.dismiss();
						// Returning to idle is what lets uploadTest queue the next job.
						threadcommand = CMD_DO_NOTHING;
						break;
						
					case CMD_UPLOAD_DIRECTORY:
						cServerConnection MyConnection2 = new cServerConnection();
						if (MyConnection2.openConnection())
						{
							if (MyConnection2.loginAs("demo_user", "PASSWORD_PLACEHOLDER"))
							{
								MyConnection2.uploadDirectory((File)threadargs[arg_Directory], null);
								MyConnection2.closeConnection();
							}
						}
						progressdialog.dismiss();
						threadcommand = CMD_DO_NOTHING;
						break;
					
					case CMD_DOWNLOAD_FILE:
						break;
					
					case CMD_DOWNLOAD_DIRECTORY:
						break;
					
					case CMD_REGISTER_LICENSE:
						break;
					
					// Any unknown command value returns the worker to idle instead of leaving it
					// spinning without sleeping.
					default:
						threadcommand = CMD_DO_NOTHING;
					}
				}
			}
		};
		// Started once per onCreate; the thread is never stopped and ends only with the process.
		thread.start();
	}

	@Override
	protected void onDestroy()
	{
		// GPS und Lagesensor freigeben
		mlocManager.removeUpdates(mlocListener);
		// Turns off the rotation sensor events; the GPS updates are removed on the line above.
		mListener.disable();
	    super.onDestroy();
	}

	/**
	 * Returns the stored user key string, or null when none was saved yet.
	 */
	private String getMyKey()
	{
		SharedPreferences prefs = getSharedPreferences(PrefsFile, MODE_PRIVATE);
	    String id = prefs.getString(PrefsUserKeyID, null);
	    return id;
	}

	/**
	 * Builds a UserKey from the device ID and the key string and, if it validates, copies its
	 * expiry into ExpireDate; do_save is not read here and the return value reports validity.
	 */
	public static boolean setExpireDate(String key, boolean do_save)
	{
    	boolean rtc = false;
        // MyKey is replaced even when the key is invalid, so onActivityResult checks IsValid
        // before persisting it.
        MyKey = new UserKey(myAndroidID, key);
 		if (MyKey.IsValid())
 		{
 			ExpireDate = MyKey.GetExpireDate();
 			// This sentinel expiry marks an unlimited full licence: both the timeout line in
 			// about() and the demo label are turned off.
 			if (ExpireDate.equals("9999-99-99"))
 			{
 				hasLicenceTimeOut = false;  
 				isDemo = false;
 			}
 			rtc = true;
 		}
 		return rtc;
	}
	
	/**
	 * Chooses the portrait or landscape layout by rotation and rebinds every widget field, because
	 * each layout uses its own view IDs; the rebuilt fields lose their content until fillDisplay
	 * runs.
	 */
	private void initDisplay(int orientation)
	{
		if (orientation == -1)
		{
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
   			currentOrientation = display.getRotation();
		}
		else
		{
			currentOrientation = orientation;
		}
			
   		// Only 90 and 270 degree rotations count as landscape; 0 and 180 use the portrait layout.
   		if ((currentOrientation == Surface.ROTATION_90) || (currentOrientation == Surface.ROTATION_270))
	   	{
	   		setContentView(R.layout.mainlandscape);
		    StartButton = (Button) findViewById(R.id.StartbuttonL);
		    AnnouncementButton = (Button) findViewById(R.id.AnnouncementbuttonL);
		    MicroButton = (Button) findViewById(R.id.MicrobuttonL);
	        debugfield = (TextView) findViewById(R.id.tvDebugL);
	        latitudefield = (TextView) findViewById(R.id.LatitudeL);
	        longitudefield = (TextView) findViewById(R.id.LongitudeL);
	        accuracyfield = (TextView) findViewById(R.id.AccuracyL);
	        directionfield = (TextView) findViewById(R.id.DirectionL);
	        speedfield = (TextView) findViewById(R.id.SpeedL);
	        nextlocationfield = (TextView) findViewById(R.id.NextLocationL);
	        distancefield = (TextView) findViewById(R.id.DistanceL);
	        descriptionfield = (TextView) findViewById(R.id.DescriptionL);
	        urlfield = (TextView) findViewById(R.id.UrlL);
	        Route_sp = (Spinner) findViewById(R.id.RouteSpinnerL);
	        Voice_sp = (Spinner) findViewById(R.id.VoiceL);
	        Playlists_sp = (Spinner) findViewById(R.id.BackgroundSpinnerL);
	   	}
	   	else
		{
			setContentView(R.layout.main);
		    StartButton = (Button) findViewById(R.id.Startbutton);
		    AnnouncementButton = (Button) findViewById(R.id.Announcementbutton);
		    MicroButton = (Button) findViewById(R.id.Microbutton);
	        debugfield = (TextView) findViewById(R.id.tvDebug);
	        latitudefield = (TextView) findViewById(R.id.Latitude);
	        longitudefield = (TextView) findViewById(R.id.Longitude);
	        accuracyfield = (TextView) findViewById(R.id.Accuracy);
	        directionfield = (TextView) findViewById(R.id.Direction);
	        speedfield = (TextView) findViewById(R.id.Speed);
	        nextlocationfield = (TextView) findViewById(R.id.NextLocation);
	        distancefield = (TextView) findViewById(R.id.Distance);
	        descriptionfield = (TextView) findViewById(R.id.Description);
	        urlfield = (TextView) findViewById(R.id.Url);
	        Route_sp = (Spinner) findViewById(R.id.RouteSpinner);
	        Voice_sp = (Spinner) findViewById(R.id.Voice);
	        Playlists_sp = (Spinner) findViewById(R.id.BackgroundSpinner);
	   	}
	 	    
	   	// Each layout rebuild restyles the action bar, as it goes through the same window.
	   	ActionBar bar = getActionBar();
	    bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000040")));
	   	bar.setDisplayShowHomeEnabled(true);
	   	
	   	// Keeps the screen on during a tour so the displayed position and buttons stay visible
	   	// while walking.
	   	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	   	
	    latitudefield.setTextColor(Color.GREEN);
	    longitudefield.setTextColor(Color.GREEN);
	    accuracyfield.setTextColor(Color.GREEN);
	    directionfield.setTextColor(Color.GREEN);
	    speedfield.setTextColor(Color.GREEN);
	    nextlocationfield.setTextColor(Color.GREEN);
	    distancefield.setTextColor(Color.GREEN);
	    descriptionfield.setTextColor(Color.GREEN);
	    urlfield.setTextColor(Color.GREEN);
	     
	    // Placeholders until the next fix or fillDisplay call fills real values.
	    latitudefield.setText("--");
	    longitudefield.setText("--");
	    accuracyfield.setText("--");
	    directionfield.setText("--");
	    speedfield.setText("--");
	    nextlocationfield.setText("--");
	    distancefield.setText("--");
	    descriptionfield.setText("--");
	    urlfield.setText("--");
	    debugfield.setText("");
	}
	
	/**
	 * Restores the screen after initDisplay has replaced the layout: it redraws coordinates when a
	 * fix exists, reattaches the three adapters with their saved indices and reapplies the started
	 * and announcement states.
	 */
	private void fillDisplay()
	{
		// Both coordinates must be non-zero here, while other checks accept either one being
		// non-zero.
		if ((latitude != 0.0) && (longitude != 0.0))
		{
		   	showCoordinates();
		}
		updateRouteAdapter();
		Route_sp.setSelection(current_route_idx);

		updateVoiceAdapter();
		Voice_sp.setSelection(current_voice_idx);

		updatePlaylistAdapter();
		Playlists_sp.setSelection(current_playlist_idx);
		
		// Only the started state is reapplied, because the fresh layout already shows the idle
		// texts and enabled spinners.
		if (started)
		{
			Route_sp.setEnabled(false);
			Voice_sp.setEnabled(false);
			Playlists_sp.setEnabled(false);
			StartButton.setText("Stop");
		}
		if (announcement_running)
		{
			AnnouncementButton.setText("Stop");
		}
	}
	
	// ---------------
	// Route-Spinner
	// ---------------
	private void readRoutes()
	{
		// Inner Class
		class RouteFilenameFilter implements FilenameFilter
		{
		    /**
		     * A name is accepted only if it is a subfolder other than the two reserved folders
		     * that also live in the storage root.
		     */
		    public boolean accept(File f, String s)
		    {
		       File x = new File(f,s);
		       return x.isDirectory() && !s.contentEquals("Background") && !s.contentEquals("Announcements");
		    }
		 }

		// File.list returns null when the root cannot be read; that case is handled like an empty
		// root.
		routedirs = voicetourpath.list(new RouteFilenameFilter());
		// A placeholder entry keeps the spinner non-empty; the index stays 0 and getLocations
		// still runs with it.
		if ((routedirs == null) || (routedirs.length == 0))
		{
			routedirs = new String[1];
			routedirs[0] = "<Keine Tour vorhanden>";
	    	current_route_idx = 0;
		}
		else
		{
			// Sorting gives a stable order, so a saved index or name matches the same folder
			// across restarts.
			Arrays.sort(routedirs);
	    	current_route_idx = 0;
		}
		Route_sp.setSelection(current_route_idx);
		updateRouteAdapter();
		// Loading the locations also reads the voice folders of the selected tour, so voicedirs
		// always follows current_route_idx.
		getLocations();
	}
	
	/**
	 * A new adapter and listener are attached every time, because routedirs is replaced by
	 * readRoutes and the spinner is recreated on rotation.
	 */
	private void updateRouteAdapter()
	{
		ArrayAdapter<String> route_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routedirs);
		route_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Route_sp.setAdapter(route_adapter);
		Route_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// A spinner also reports its initial selection; comparing with current_route_idx
				// stops that call from reloading the same tour's locations.
				if (current_route_idx >= 0)
				{
					int idx = Route_sp.getSelectedItemPosition();
					if (current_route_idx != idx)
					{
						current_route_idx = idx;
						getLocations();
						// Reevaluates the current position against the new tour's locations right
						// away instead of waiting for the next fix.
						if ((latitude != 0) || (longitude != 0))
						{
							checkLocation();
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}

	// ---------------
	// Voice-Spinner
	// ---------------
	private void readVoices()
	{
		// Inner Class
		class DirectoryFilenameFilter implements FilenameFilter
		{
		    /**
		     * Accepts every subfolder of the tour folder as a voice.
		     */
		    public boolean accept(File f, String s)
		    {
		       File x = new File(f,s);
		       boolean rtc = false;
		       if (x.isDirectory())  
		       {
		    	   rtc = true;
		       }
		       
		       return rtc;
		    }
		 }

		// Voices are the subfolders of routepath, so getLocations must set routepath before this
		// runs.
		voicedirs = routepath.list(new DirectoryFilenameFilter());
		if ((voicedirs == null) || (voicedirs.length == 0))
		{
			// Without voices nothing can be played, so Start is disabled; this also shows about()
			// when the licence has expired.
			enableStartButton(false);
			voicedirs = new String[1];
			voicedirs[0] = "<Keine Stimmen vorhanden>";
	    	// -1 marks the placeholder so the voice listener, execStartButton and saveSettings all
	    	// skip it.
	    	current_voice_idx = -1;
		}
		else
		{
			enableStartButton(true);
			Arrays.sort(voicedirs);
		   	current_voice_idx = 0;
			// voicepath always names a real folder once at least one voice exists; startPlayer
			// reads location audio from here.
			voicepath = new File(routepath.getAbsolutePath() + "/" + voicedirs[current_voice_idx]);
		}
		updateVoiceAdapter();
	}
	
	/**
	 * Rebuilt on every readVoices and layout rebuild; setSelection with -1 is passed when only the
	 * placeholder exists.
	 */
	private void updateVoiceAdapter()
	{
		ArrayAdapter<String> voice_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, voicedirs);
		voice_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Voice_sp.setAdapter(voice_adapter);
		Voice_sp.setSelection(current_voice_idx);

		Voice_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// While the index is -1 the placeholder is shown and voicepath is not rebuilt from
				// it.
				if (current_voice_idx >= 0)
				{
				   current_voice_idx = Voice_sp.getSelectedItemPosition();
				   voicepath = new File(routepath.getAbsolutePath() + "/" + voicedirs[current_voice_idx]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}
	
	// -----------------------
	// Playlist-Spinner
	// -----------------------
	
	private void readPlaylists()
	{
		// Inner Class
		class TxtFilenameFilter implements FilenameFilter
		{
		    /**
		     * Only names ending exactly in the lower-case suffix ".txt" count as playlists.
		     */
		    public boolean accept(File f, String s)
		    {
		       if (s.endsWith(".txt"))
		       {
		           return true; 
		       }
		       return false; 
		    }
		 }

		// list returns null when the folder cannot be read; this is turned into an empty array so
		// the later code only deals with lengths.
		realplaylists = playlistspath.list(new TxtFilenameFilter());
		if ((realplaylists != null) && (realplaylists.length != 0))
		{
			Arrays.sort(realplaylists);
		}
		else if (realplaylists == null)
		{
			realplaylists = new String[0];
		}
		// Selection resets to "no playlist" whenever the list is rebuilt, for example after a
		// rename or delete.
		current_playlist_idx = 0;
		// For example, files "b.txt" and "a.txt" give playlists = {"<Keine Playlist>", "a", "b"},
		// so index 2 later loads "b.txt".
		playlists = new String[realplaylists.length + 1];
		playlists[0] = "<Keine Playlist>";
		for (int j = 0; j < realplaylists.length; j++)
		{
			// The suffix is cut at its first occurrence; names whose ".txt" starts at position 0
			// get no display entry.
			int pos = realplaylists[j].indexOf(".txt"); 
			if (pos > 0)
			{
				playlists[j+1] = realplaylists[j].substring(0, pos);
			}
		}
		updatePlaylistAdapter();
	}
	
	/**
	 * Reattaches the adapter after readPlaylists or a layout rebuild and restores
	 * current_playlist_idx.
	 */
	private void updatePlaylistAdapter()
	{
		ArrayAdapter<String> playlists_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, playlists);
		playlists_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Playlists_sp.setAdapter(playlists_adapter);
		Playlists_sp.setSelection(current_playlist_idx);

		Playlists_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				if (current_playlist_idx >= 0)
				{
			        // Picking index 0 is allowed and means the tour starts without background
			        // music.
			        current_playlist_idx = Playlists_sp.getSelectedItemPosition();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}

	// -----------------------------------------------------
    // Helper-Funktion
    // -----------------------------------------------------
	public boolean deleteDir(File dir)
	{
		// Stays false when listFiles returns null, which happens for a path that is not a readable
		// folder; nothing is deleted then.
		boolean rtc = false;
	    File[] files = dir.listFiles();
	    if (files != null)
	    {
		    for (int i = 0; i < files.length; i++)
		    {
			   if (files[i].isDirectory()) 
			   {
			       // Subfolders are emptied before the loop goes on, because a folder can only be
			       // removed once it is empty; their results are not checked.
			       deleteDir(files[i]);
			   }
			   else
			   {
			      files[i].delete();
			   }
		    }
		     	    
		    // Fails if any child could not be removed, so the caller sees false even after a
		    // partial delete.
		    rtc = dir.delete();
	    }
	    return rtc;
	}

	// ---------
	// newVoice
	// ---------
	public void newVoice(String voice)
	{
		// Creates the voice folder inside the current tour and rebuilds the voice list and spinner
		// from the file system.
		File newvoice = new File(routepath, voice);
		newvoice.mkdirs();
		readVoices();
	}
	
	// ---------------------
	// Enable/Disable Menus
	// ---------------------
	private void setMenusEnabled(boolean enabled)
	{
		// Only the items that change tour data are toggled; Setup, About and Exit stay usable
		// during a tour.
		MenuItemNewLocation.setEnabled(enabled);
		MenuItemEditLocation.setEnabled(enabled);
		MenuItemTools.setEnabled(enabled);
	}

	// ----------------------------
	// Zentraler Menüaufruf
	// ----------------------------
	public void populateMenu(Menu menu)
	{
		// Keeps the created items in fields so setMenusEnabled can toggle them later from the
		// start and stop handlers.
		MenuItemNewLocation  = menu.add(Menu.NONE, MenuNewLocation, Menu.NONE, "Ort anlegen");
		MenuItemEditLocation = menu.add(Menu.NONE, MenuEditLocation, Menu.NONE, "Orte bearbeiten");
		MenuItemTools        = menu.add(Menu.NONE, MenuTools, Menu.NONE, "Tools");
		MenuItemSetup        = menu.add(Menu.NONE, MenuSetup, Menu.NONE, "Einstellungen");
		MenuItemAbout        = menu.add(Menu.NONE, MenuAbout, Menu.NONE, "Über");
		MenuItemExit         = menu.add(Menu.NONE, MenuExit, Menu.NONE, "Beenden");
		// From here on execStartButton and execStopButton may touch the menu item fields.
		menuscreated = true;

		// If the menu is first built while a tour is running, the editing items start disabled.
		if (started)
		{
			setMenusEnabled(false);
		}
		
		MenuItemSetup.setEnabled(true);
		MenuItemAbout.setEnabled(true);
		MenuItemExit.setEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menu creation is delegated to populateMenu so the item fields and menuscreated are set
		// in one place.
		populateMenu(menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unknown IDs fall through to the framework, because applyMenuChoice returns false for
		// them.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}
	
	// ---------------
	// Upload Route
	// ---------------
	private void uploadRoute()
	{
		// The generic delete layout is reused as a chooser, with the OK button relabelled for
		// uploading.
		deletedialog = new Dialog(this);
		deletedialog.setContentView(R.layout.delete);
		deletedialog.setTitle("Tour hochladen");
        Button buttonOk = (Button) deletedialog.findViewById(R.id.DeleteOk);
        buttonOk.setText("Hochladen");
        TextView tv = (TextView) deletedialog.findViewById(R.id.tvDelete);
        tv.setText("Tour:");

		// Frage die GPX-Dateien ab
		// Inner Class
		class GpxFilenameFilter implements FilenameFilter
		{
		    public boolean accept(File f, String s)
		    {
		       String t = s.toLowerCase();
		       if (t.endsWith(".gpx"))
		       {
		           return true; 
		       }
		       return false; 
		    }
		 }
	
		// Only ".gpx" files directly in the storage root are offered; the case is ignored, so
		// ".GPX" also matches.
		String [] routes = voicetourpath.list(new GpxFilenameFilter());
		if ((routes == null) || (routes.length == 0))
		{
			Toast.makeText(getBaseContext(), "Keine Touren für Upload verfügbar", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Arrays.sort(routes);
			// Preselects the first file, since the spinner listener may not have fired before OK
			// is pressed.
			deletefrom = routes[0];
			Spinner UploadRoute_sp = (Spinner) deletedialog.findViewById(R.id.Deletefrom);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routes);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			UploadRoute_sp.setAdapter(adapter);
			UploadRoute_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
				{
					   deletefrom = parent.getSelectedItem().toString();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});
	
	        buttonOk = (Button) deletedialog.findViewById(R.id.DeleteOk);
	        buttonOk.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
				public void onClick(View v)
				{

	        		// The upload runs inside the click handler on the UI thread and blocks it
	        		// until the server answers "quit".
	        		uploadRoute(voicetourpath, deletefrom);
					deletedialog.dismiss();
				}
	        });
	        
	        Button buttonCancel = (Button) deletedialog.findViewById(R.id.DeleteCancel);
	        buttonCancel.setOnClickListener(new View.OnClickListener()
	        {
	           	public void onClick(View v)
	           	{
	           		deletedialog.dismiss();
	           	}
	        });
	        
	        deletedialog.show();
		}
		
	}
	
	/**
	 * Sends one tracking line as a single UDP datagram without waiting for a reply; all failures
	 * are only logged.
	 */
	private void uploadMessage(final String message)
	{
		// Netzwerkzugriffe sind im UI-Thread nicht erlaubt
		messageSender.execute(new Runnable()
		{
			@Override
			public void run()
			{
				DatagramSocket s;
				try
				{
					s = new DatagramSocket();
					// The host name is resolved inside the task, so DNS lookups also stay off the
					// UI thread.
					InetAddress RemoteServer = InetAddress.getByName("upload.example");
					byte[] messageBytes = message.getBytes(); 
					int msg_length = messageBytes.length;
					// The whole message goes into one packet; its bytes come from the platform's
					// default charset.
					DatagramPacket p = new DatagramPacket(messageBytes, msg_length, RemoteServer, 3003);
					s.send(p);
					// The socket is only closed after a successful send; on an exception the code
					// jumps straight to the catch blocks.
					s.close();
				}
				catch (SocketException e)
				{
					e.printStackTrace();
				}
				catch (UnknownHostException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Sends a local file line by line over a text command protocol: login, "open-file", one
	 * "add-line" per line, "close-file", then "quit", whose reply is shown in a debug dialog.
	 */
	private void uploadRoute(File p, String f)
	{
		// Only a successful connect leads to any further command; a failed connect does nothing
		// and shows no message.
		cInternet internet = new cInternet();
	    if ((internet != null) && (internet.connect("upload.example", 2002)))
	    {
	    	String s;
	    	String rec;
	    	
	    	// p is the folder and f the bare file name, which is also used unchanged as the
	    	// server-side name.
	    	File filename = new File(p, f);
	    	
	    	// login
	    	s = "user demo_user";
	    	// Credentials are sent as plain "user" and "pass" command lines before any file
	    	// command.
	    	internet.sendline(s);
	    	s = "pass PASSWORD_PLACEHOLDER";
	    	internet.sendline(s);

	    	// create and fill file on server
	    	s = "open-file " + f;
	    	// The server file is created under the same bare name as the local file.
	    	internet.sendline(s);

	    	// ---------------------
	    	// ALLZEILEN UPLOADEN
	    	// ---------------------
		    try
		    {
				FileInputStream fstream = new FileInputStream(filename);
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				// readLine strips line endings, so each line is sent as "add-line " plus its
				// content without the terminator.
				while ((strLine = br.readLine()) != null)
				{
					internet.sendline("add-line " + strLine);
				}
				in.close();
			    s = "close-file";
			    internet.sendline(s);
			}
		    catch (Exception e)
		    {
				System.err.println("Error: " + e.getMessage());
				Toast.makeText(getBaseContext(), "Upload von '" + f + "' fehlgeschlagen.", Toast.LENGTH_SHORT).show();
			}
		    
	    	s = "quit";
	    	// Only the reply to "quit" is kept; replies to earlier commands are not checked.
	    	rec = internet.sendline(s);
	    	internet.disconnect();
	    	// Shows the server's final reply, which may be whatever sendline returns on failure.
	    	debugDialog(rec);
	    }
	}
	
	/**
	 * Queues an upload of one fixed tour folder for the worker thread and shows a blocking
	 * progress dialog until the worker dismisses it.
	 */
	private void uploadTest()
	{
		// The dialog is stored statically because the worker thread dismisses it when the job
		// ends.
		progressdialog = new ProgressDialog(this);
		progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressdialog.setTitle("Bitte warten");
		progressdialog.setMessage("Daten werden hochgeladen...");
		progressdialog.setCancelable(false);
		progressdialog.show();

		// A new job is only queued while the worker is idle; otherwise the dialog just waits for
		// the running job to end.
		if (threadcommand == CMD_DO_NOTHING)
		{
			// The argument is set before the command, so the worker never reads a missing argument
			// once it sees the new command.
			threadargs[arg_Directory] = new File(voicetourpath, "Honrath");
			threadcommand = CMD_UPLOAD_DIRECTORY;
		}         
	}
	
	/**
	 * Rebuilds a GPX document from the in-memory locations and uploads it through the same line
	 * protocol as uploadRoute, named after the current tour folder.
	 */
	private void uploadLocations()
	{
		cInternet internet = new cInternet();
	    if ((internet != null) && (internet.connect("upload.example", 2002)))
	    {
	    	String s;
	    	String rec;
	    	
			// The server file gets the current tour folder name plus ".gpx", for example
			// "MyTour.gpx".
			String filename = routedirs[current_route_idx] + ".gpx";
		
	    	// login
	    	s = "user demo_user";
	    	internet.sendline(s);
	    	s = "pass PASSWORD_PLACEHOLDER";
	    	internet.sendline(s);

	    	// create and fill file on server
	    	s = "open-file " + filename;
	    	internet.sendline(s);

	    	// ---------------------
	    	// ALLZEILEN UPLOADEN
	    	// ---------------------
			String name;
			double latitude;
			double longitude;
			
	    	// Each XML line travels as the text of one "add-line" command, so the server rebuilds
	    	// the file line by line.
	    	s = "<?xml version=\"1.0\"?>";
	    	internet.sendline("add-line " + s);
	    	
	    	s = "<gpx version=\"1.0\" creator=\"VoiceTour\">";
	    	internet.sendline("add-line " + s);

			// Only the first nLocations slots are used; the rest of the fixed-size array is
			// ignored.
			for (int idx = 0 ; idx < cLocations.nLocations ; idx++)
			{
				name = cLocations.getLocationDescription(locations, idx);
				latitude  = cLocations.getLatitude(locations, idx);
				longitude = cLocations.getLongitude(locations, idx);
				// Each location becomes one waypoint with its coordinates as attributes and its
				// description as name, inserted as is.
				s = "<wpt lat=\"" + latitude + "\" lon=\"" + longitude + "\"><name>" + name + "</name></wpt>";
		    	internet.sendline("add-line " + s);
			}

			s = "</gpx>";
	    	internet.sendline("add-line " + s);
		    
		    s = "close-file";
		    internet.sendline(s);
		    
	    	s = "quit";
	    	// As in uploadRoute, only the reply to "quit" is shown.
	    	rec = internet.sendline(s);
	    	internet.disconnect();
	    	debugDialog(rec);
	    }
	}
		
	
	// --------------
	// Main Menue
	// --------------
	private void menuTools()
	{
		// Fixed labels whose positions match the switch cases below; position 4 is "cancel" unless
		// debug mode replaces it.
		final CharSequence[] items = {"Touren", "Stimmen", "Durchsagen", "Playlists", "Abbruch"};
		if (debug)
		{
			// In debug mode the cancel entry becomes the internet test menu, which case 4 opens.
			items[4] = "Internet (Test)";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tools");
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	switch (item)
		    	{
		    	case 0:
		    		submenuToolsRoute();
		    		break;

		    	case 1:
		    		submenuToolsVoice();
		    		break;

		    	case 2:
		    		submenuToolsAnnouncement();
		    		break;
		    		
		    	case 3:
		    		submenuToolsPlaylist();
		    		break;
		    		
		    	case 4:
			    	// The debug check is repeated so position 4 acts as a plain cancel when debug
			    	// mode is off.
			    	if (debug)
			    	{
			    		submenuToolsInternet();
			    	}
		    		break;
		    	}
		    }

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// --------------
	// Tools ->
	// --------------
	private void submenuToolsRoute()
	{
		// Positions 0 to 2 map to the three actions; the last entry has no case and just closes
		// the list.
		final CharSequence[] routeItems = {"Neue Tour", "Tour umbenennen", "Tour löschen", "Abbruch"};			

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Touren");
		builder.setItems(routeItems, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) 
		    {
		    	switch (item)
		    	{
		    	case 0:
		    		newRoute();
		    		break;

		    	case 1:
		    		renameRoute();
		    		break;
		    	
		    	case 2:
		    		deleteRoute();
		    		break;
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void submenuToolsVoice()
	{
		// Same pattern as the tour menu: the final entry has no case and acts as cancel.
		final CharSequence[] voiceItems = {"Neue Stimme", "Stimme umbenennen", "Stimme löschen", "Abbruch"};			

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Stimmen");
		builder.setItems(voiceItems, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	switch (item)
		    	{
		    	case 0:
		    		newVoice();
		    		break;

		    	case 1:
		    		renameVoice();
		    		break;

		    	case 2:
		    		deleteVoice();
		    		break;
		    	}
		    }
		    
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void submenuToolsAnnouncement()
	{
		// Announcement actions; position 2 has no case and only closes the list.
		final CharSequence[] announcementItems = {"Neue Durchsage", "Durchsage löschen", "Abbruch"};			

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Durchsagen");
		builder.setItems(announcementItems, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	switch (item)
		    	{
		    	case 0:
		    		newAnnouncement();
		    		break;

		    	case 1:
		    		deleteAnnouncement();
		    		break;
		    	}
		    }
		    
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
		
	private void submenuToolsPlaylist()
	{
		// Playlist actions mapped by position; the last entry has no case and closes the list.
		final CharSequence[] playlistItems = {"Neue Playlist", "Playlist bearbeiten", "Playlist umbenennen", "Playlist löschen", "Abbruch"};			

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Playlists");
		builder.setItems(playlistItems, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	switch (item)
		    	{
		    	case 0:
		    		newPlaylist();
		    		break;

		    	case 1:
		    		editPlaylist();
		    		break;

		    	case 2:
		    		renamePlaylist();
		    		break;

		    	case 3:
		    		deletePlaylist();
		    		break;
		    	}
		    }
		    
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
		
	private void submenuToolsInternet()
	{
		// Test uploads; position 0 sends the current locations, 1 a chosen GPX file and 2 queues a
		// folder for the worker thread.
		final CharSequence[] internetItems = {"Orte hochladen (Test!)", "Tour hochladen (Test!)", "Ordner hochladen (Test!)", "Abbruch"};			

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Internet");
		builder.setItems(internetItems, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	switch (item)
		    	{
		    	case 0:
		    		uploadLocations();
		    		break;
		    	case 1:
		    		uploadRoute();
		    		break;

		    	case 2:
		    		uploadTest();
		    		break;
		    	}
		    }
		    
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// ------------------------
	// Apply Menu Choice
	// ------------------------
	public boolean applyMenuChoice(MenuItem item)
	{
		// Dispatches options menu choices and returns true for every handled ID, including those
		// that stop early with a toast.
		switch (item.getItemId())
		{
		case MenuNewLocation:
			{
				// -1 marks "no tour"; the early break still makes the method report the choice as
				// handled.
				if (current_route_idx == -1)
				{
					Toast.makeText(getBaseContext(), "Keine Tour ausgewählt", Toast.LENGTH_SHORT).show();
					break;
				}
	
				// A 0/0 position means no fix has arrived yet, so there is nothing to store.
				if ((latitude == 0) && (longitude == 0))
				{
					Toast.makeText(getBaseContext(), "Keine gültigen Koordinaten.", Toast.LENGTH_SHORT).show();
					break;
				}
	
				int nearestidx;
				// Duplicate check: the nearest stored location counts as the same place when the
				// position lies inside its radius and its direction matches the current heading.
				if ((nearestidx = cLocations.nearestLocation(locations, latitude, longitude, true)) >= 0)
				{
					// mindistance is a static result left by the nearestLocation call just above,
					// so it must be read right after that call.
					if (cLocations.mindistance <= cLocations.getLocationRadius(locations, nearestidx))
					{
						// The same spot may be stored again for another direction; for example a
						// stored "S" entry lets "N" be added at the same spot.
						if (directionEquals(cLocations.getLocationDirection(locations, nearestidx), currentdirection))
						{
							String nearestdesc = cLocations.getLocationDescription(locations, nearestidx);
							Toast.makeText(getBaseContext(),
										  "Dieser Ort wurde bereits als '" + nearestdesc + "' (Richtung: " + cLocations.getLocationDirection(locations, nearestidx) + ") gespeichert.",
										  Toast.LENGTH_SHORT).show();
							break;
						}
					}
				}
									
				// The locations array has fixed capacity (100 from getLocations), so nothing is
				// written past its end.
				if (cLocations.nLocations >= locations.length)
				{
					Toast.makeText(getBaseContext(), "Mehr als " + locations.length + " Orte sind nicht möglich.", Toast.LENGTH_SHORT).show();
					break;
				}

				String desc = "<Neu>";
				// New locations start with a 30 m trigger radius and an empty audio name until
				// they are edited.
				double radius = 30;
				String url = "";
				int idx = cLocations.nLocations;
				// The new entry goes into the first free slot with the current heading, so it
				// later triggers only for matching directions.
				locations[idx] = new cLocations(desc, 1, latitude, longitude, radius, currentdirection, url);
					
				// Editieren rufen...
				Intent myIntent = new Intent(this, EditLocation.class);
				myIntent.putExtra("LocationDescription", desc);
				myIntent.putExtra("Mode", "New");
				// Editing happens in another activity; the MenuNewLocation request code comes back
				// to onActivityResult, which only handles MenuSetup.
				startActivityForResult(myIntent, MenuNewLocation);
			}
			break;
				
		case MenuEditLocation:
		{
				if (current_route_idx == -1)
				{
					Toast.makeText(getBaseContext(), "Keine Tour ausgewählt", Toast.LENGTH_SHORT).show();
					break;
				}
	
				// The list screen only opens when at least one location exists.
				if (cLocations.nLocations > 0)
				{
					Intent myIntent = new Intent(this, ListLocations.class);
					startActivityForResult(myIntent, MenuEditLocation);
				}
				else
				{
					Toast.makeText(getBaseContext(), "Bisher sind keine Orte angelegt.", Toast.LENGTH_SHORT).show();
				}
		}
		break;
		
		case MenuTools:
			menuTools();
			break;
			
		case MenuSetup:
		{
				Intent myIntent = new Intent(this, Setup.class);
				// On return, onActivityResult persists a changed key and reapplies the display and
				// rotation settings.
				startActivityForResult(myIntent, MenuSetup);
		}
		break;
			
		case MenuAbout:
			about();
			break;
				
		case MenuExit:
			myExit();
			break;
				
		default:
			// False passes unknown IDs on to the framework in onOptionsItemSelected.
			return false;
		}
	
		// We have handled menu options
		return true;
	}
	
	// ----------------------------
	// Auswertung
	// ----------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only Setup results are handled; the edit and playlist screens return here without
		// further action.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == MenuSetup)
			{
				// The key is written to the preferences only when it validates and differs from
				// the stored one.
				if (MyKey != null && MyKey.IsValid())
				{
					// modifiziere nur, wenn nötig		
					SharedPreferences prefs = getSharedPreferences(PrefsFile, MODE_PRIVATE);
				    String id = prefs.getString(PrefsUserKeyID, null);
				    if (id == null)
				    {
				    	id = "";
				    }
				    // A missing stored key was turned into "" above, so any valid key string
				    // differs from it and gets saved.
				    if (!id.equals(MyKey.GetUserKeyString()))
				    {
						prefs.edit().putString(PrefsUserKeyID, MyKey.GetUserKeyString()).commit();
				    }
				}
				// Applies a possibly changed rotation preference, and the redraw below applies a
				// changed coordinate format.
				updateSettings();
				// Unlike fillDisplay, one non-zero coordinate is enough to redraw.
				if ((latitude != 0) || (longitude != 0))
				{
					showCoordinates();
				}
			}
		}		
	}
	
	// ---------
	// new Route
	// ---------
	private void newRoute()
	{
		// Asks for a name and creates the tour folder under the storage root; a successful mkdirs
		// reloads the tour list, which also selects the first tour.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Neue Tour");
		final EditText route = new EditText(this);
		alert.setView(route);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Whitespace is trimmed, and an empty name is rejected before any folder is
				// created.
				String value = route.getText().toString().trim();
				if (value.contentEquals(""))
				{
					Toast.makeText(getApplicationContext(), "Tourname muss ausgefüllt werden!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					File newroute = new File(voicetourpath, value);
					// mkdirs returns false when the folder already exists, so an existing tour
					// name is reported as a failure.
					if (newroute.mkdirs())
					{
						readRoutes();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Tour " + value + " konnte nicht angelegt werden.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});

		alert.show();
	}
	
	// ------------
	// rename Route
	// ------------
	private void renameRoute()
	{
		// Renames a tour folder picked from routedirs; on success the list is reread and the
		// selection goes back to the first tour.
		renamedialog = new Dialog(this);
		renamedialog.setContentView(R.layout.rename);
		renamedialog.setTitle("Tour umbenennen");
		TextView tvOld = (TextView) renamedialog.findViewById(R.id.tvRenameOld);
		TextView tvNew = (TextView) renamedialog.findViewById(R.id.tvRenameNew);
		tvOld.setText("Alte Tour");
		tvNew.setText("Neue Tour");
		
		// Preselects the first entry in case the spinner listener has not fired before OK.
		renamefrom = routedirs[0];
		Spinner RenameOld_sp = (Spinner) renamedialog.findViewById(R.id.RenameOld);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routedirs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		RenameOld_sp.setAdapter(adapter);
		RenameOld_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
			{
				   renamefrom = parent.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

        Button buttonOk = (Button) renamedialog.findViewById(R.id.RenameOk);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v)
			{
				EditText newroutetext = (EditText) renamedialog.findViewById(R.id.RenameNew);
				String value = newroutetext.getText().toString().trim();
				if (value.contentEquals(""))
				{
					Toast.makeText(getApplicationContext(), "Tour muss ausgefüllt werden!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					File oldroute = new File(voicetourpath, renamefrom);
					File newroute = new File(voicetourpath, value);
					// File.renameTo returns false, for example, when the target already exists or
					// the source is the placeholder entry.
					if (oldroute.renameTo(newroute))
					{
						Toast.makeText(getApplicationContext(), "Tour in " + value + " umbenannt.", Toast.LENGTH_SHORT).show();
						readRoutes();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Tour konnte nicht umbenannt werden.", Toast.LENGTH_SHORT).show();
					}
					renamedialog.dismiss();
				}
			}
        });
        
        Button buttonCancel = (Button) renamedialog.findViewById(R.id.RenameCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
           	public void onClick(View v)
           	{
           		renamedialog.dismiss();
           	}
        });
        
        renamedialog.show();
	}
	
	// ----------
	// Delete Route
	// -----------
	private void deleteRoute()
	{
		// Deletes the picked tour folder with all its content after the OK button.
		deletedialog = new Dialog(this);
		deletedialog.setContentView(R.layout.delete);
		deletedialog.setTitle("Tour löschen");

	    TextView tv = (TextView) deletedialog.findViewById(R.id.tvDelete);
	    tv.setText("Tour:");
		
		deletefrom = routedirs[0];
		Spinner DeleteFrom_sp = (Spinner) deletedialog.findViewById(R.id.Deletefrom);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routedirs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		DeleteFrom_sp.setAdapter(adapter);
		DeleteFrom_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
			{
				   deletefrom = parent.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

        Button buttonOk = (Button) deletedialog.findViewById(R.id.DeleteOk);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v)
			{
				File oldroute = new File(voicetourpath, deletefrom);
				// deleteDir reports success only when the tour folder itself is gone; only then
				// are the tours reread.
				if (deleteDir(oldroute))
				{
					readRoutes();
				}
				else
				{
		    		Toast.makeText(getApplicationContext(), "Tour konnte nicht gelöscht werden.", Toast.LENGTH_SHORT).show();
				}
				deletedialog.dismiss();
			}
        });
        
        Button buttonCancel = (Button) deletedialog.findViewById(R.id.DeleteCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
           	public void onClick(View v)
           	{
           		deletedialog.dismiss();
           	}
        });
        
        deletedialog.show();
	}
	
	// -----
	// newVoice
	// -----
	private void newVoice()
	{
		// Creates a voice folder inside the current tour; success rereads the voices and selects
		// the first one.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Neue Stimme");
		final EditText voice = new EditText(this);
		alert.setView(voice);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = voice.getText().toString().trim();
				if (value.contentEquals(""))
				{
					Toast.makeText(getApplicationContext(), "Stimme muss ausgefüllt werden!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The voice folder is created under routepath, the folder of the currently
					// selected tour.
					File newvoice = new File(routepath, value);
					if (newvoice.mkdirs())
					{
						readVoices();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Stimme " + value + " konnte nicht angelegt werden.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});

		alert.show();
	}
	
	// ----------
	// rename Voice
	// ----------
	private void renameVoice()
	{
		// Renames a voice folder of the current tour; as with tours, the first entry is
		// preselected.
		renamedialog = new Dialog(this);
		renamedialog.setContentView(R.layout.rename);
		renamedialog.setTitle("Stimme umbenennen");
		TextView tvOld = (TextView) renamedialog.findViewById(R.id.tvRenameOld);
		TextView tvNew = (TextView) renamedialog.findViewById(R.id.tvRenameNew);
		tvOld.setText("Alte Stimme");
		tvNew.setText("Neue Stimme");
		
		renamefrom = voicedirs[0];
		Spinner RenameOld_sp = (Spinner) renamedialog.findViewById(R.id.RenameOld);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, voicedirs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		RenameOld_sp.setAdapter(adapter);
		RenameOld_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
			{
				   renamefrom = parent.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

        Button buttonOk = (Button) renamedialog.findViewById(R.id.RenameOk);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v)
			{
				EditText newvoicetext = (EditText) renamedialog.findViewById(R.id.RenameNew);
				String value = newvoicetext.getText().toString().trim();
				if (value.contentEquals(""))
				{
					Toast.makeText(getApplicationContext(), "Stimme muss ausgefüllt werden!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Both paths are under routepath, so voices can only be renamed within the
					// selected tour.
					File oldvoice = new File(routepath, renamefrom);
					File newvoice = new File(routepath, value);
					if (oldvoice.renameTo(newvoice))
					{
						readVoices();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Stimme konnte nicht umbenannt werden.", Toast.LENGTH_SHORT).show();
					}
					renamedialog.dismiss();
				}
			}
        });
        
        Button buttonCancel = (Button) renamedialog.findViewById(R.id.RenameCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
           	public void onClick(View v)
           	{
           		renamedialog.dismiss();
           	}
        });
        
        renamedialog.show();
	}
	
	// --------
	// delete Voice
	// --------
	private void deleteVoice()
	{
		// Deletes a voice folder with its audio files from the current tour.
		deletedialog = new Dialog(this);
		deletedialog.setContentView(R.layout.delete);
		deletedialog.setTitle("Stimme löschen:");

	    TextView tv = (TextView) deletedialog.findViewById(R.id.tvDelete);
	    tv.setText("Stimme:");

		deletefrom = voicedirs[0];
		Spinner DeleteFrom_sp = (Spinner) deletedialog.findViewById(R.id.Deletefrom);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, voicedirs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		DeleteFrom_sp.setAdapter(adapter);
		DeleteFrom_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
			{
				   deletefrom = parent.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

        Button buttonOk = (Button) deletedialog.findViewById(R.id.DeleteOk);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v)
			{
				// The folder tree is removed recursively; only full success rereads the voice
				// list.
				File oldvoice = new File(routepath, deletefrom);
				if (deleteDir(oldvoice))
				{
					readVoices();
				}
				else
				{
		    		Toast.makeText(getApplicationContext(), "Stimme konnte nicht gelöscht werden.", Toast.LENGTH_SHORT).show();
				}
				deletedialog.dismiss();
			}
        });
        
        Button buttonCancel = (Button) deletedialog.findViewById(R.id.DeleteCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
           	public void onClick(View v)
           	{
           		deletedialog.dismiss();
           	}
        });
        
        deletedialog.show();
	}

	
	//*------------
	// ANNOUNCEMENT
	//*------------
	private void readAnnouncements()
	{
		// Capacity is fixed at 100 entries; the announcement index is read from a file with the
		// same name as the settings and location files, but in its own folder.
		Announcements = new cAnnouncements[100];
		cAnnouncements.loadAnnouncements(Announcements, announcementspath, "VoiceTour.xml");	
	}
		
	private void startAnnouncementPlayer()
	{
		// The picker is only built when at least one announcement exists.
		if (cAnnouncements.nAnnouncements > 0)
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Durchsage abspielen");
		  
		    // Builds the display labels in slot order, so the tapped position is also the index
		    // into Announcements.
		    String[] announcements = new String[cAnnouncements.nAnnouncements];
		    for (int idx = 0; idx < cAnnouncements.nAnnouncements; idx++)
		    {
		    	announcements[idx] = cAnnouncements.getAnnouncement(Announcements, idx);
		    }
	    
		    builder.setItems(announcements, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int item)
		        {
		        	// An announcement stops any running location audio, because startPlayer first
		        	// releases the foreground player.
		        	if (startPlayer(announcementspath, cAnnouncements.getAnnouncementFile(Announcements, item)))
					{
						AnnouncementButton.setText("Stop");
						announcement_running = true;
					}
		        }
		    });
		    
		    AlertDialog alert = builder.create();
		    alert.show();
 		}
		else
		{
			Toast.makeText(getApplicationContext(), "Keine Durchsage vorhanden.", Toast.LENGTH_SHORT).show();
		}
	}

	private void stopAnnouncementPlayer()
	{
	    // Stopping always releases the foreground player, whether it was playing an announcement
	    // or location audio.
	    stopPlayer();
	    AnnouncementButton.setText("Durchsage");
	    announcement_running = false;
    	// The background returns to its normal level after the foreground audio stops.
    	if (backgroundPlayer != null)
    	{
    		backgroundPlayer.setVolume(backgroundVolume1, backgroundVolume1);
    	}
	}

	private void newAnnouncement()
	{
        // The announcement dialog itself handles recording or choosing the new entry.
        cAnnouncementDialog dialog = new cAnnouncementDialog(this);
        dialog.show();
	}
		
	// --------
	// delete Announcement
	// --------
	private void deleteAnnouncement()
	{
		// Like the picker, the delete dialog is only offered when announcements exist.
		if (cAnnouncements.nAnnouncements > 0)
		{
		    String[] announcements = new String[cAnnouncements.nAnnouncements];
		    for (int idx = 0; idx < cAnnouncements.nAnnouncements; idx++)
		    {
		    	announcements[idx] = cAnnouncements.getAnnouncement(Announcements, idx);
		    }
			
			deletedialog = new Dialog(this);
			deletedialog.setContentView(R.layout.delete);
			deletedialog.setTitle("Durchsage löschen");
	
		    TextView tv = (TextView) deletedialog.findViewById(R.id.tvDelete);
		    tv.setText("Durchsage löschen:");
	
		    // The chosen label is later passed to deleteAnnouncement, which looks up the entry by
		    // that text.
		    deletefrom = announcements[0];
			Spinner DeleteFrom_sp = (Spinner) deletedialog.findViewById(R.id.Deletefrom);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, announcements);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			DeleteFrom_sp.setAdapter(adapter);
			DeleteFrom_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
				{
					   deletefrom = parent.getSelectedItem().toString();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});
	
	        Button buttonOk = (Button) deletedialog.findViewById(R.id.DeleteOk);
	        buttonOk.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
				public void onClick(View v)
				{
						// The in-memory entries are removed first and then written back, so the
						// index file matches the list.
						cAnnouncements.deleteAnnouncement(Announcements, deletefrom);
						cAnnouncements.saveAnnouncements(Announcements, announcementspath, "VoiceTour.xml");
						deletedialog.dismiss();
				}
	        });
	        
	        Button buttonCancel = (Button) deletedialog.findViewById(R.id.DeleteCancel);
	        buttonCancel.setOnClickListener(new View.OnClickListener()
	        {
	           	public void onClick(View v)
	           	{
	           		deletedialog.dismiss();
	           	}
	        });

	        deletedialog.show();
 		}
		else
		{
			Toast.makeText(getApplicationContext(), "Keine Durchsage vorhanden.", Toast.LENGTH_SHORT).show();
		}
	}

	// --------
	// newPlaylist
	// --------
	private void newPlaylist()
	{
		// Creates an empty playlist file and then opens the playlist editor for it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Neue Playlist");
		final EditText playlist = new EditText(this);
		alert.setView(playlist);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = playlist.getText().toString().trim();
				if (value.contentEquals(""))
				{
					Toast.makeText(getApplicationContext(), "Playlist muss ausgefüllt werden!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The suffix is added here, because playlists are stored as "<name>.txt" while
					// the spinner shows only the name.
					File newplaylist = new File(playlistspath, value + ".txt");
					try
					{
						// createNewFile returns false when the file exists, which is reported as a
						// duplicate name.
						if (newplaylist.createNewFile())
						{
							readPlaylists();

							// Editieren rufen...
							Intent myIntent = new Intent(getApplicationContext(), EditPlaylist.class);
							myIntent.putExtra("Playlist", value);
							// Request code 0 is not handled in onActivityResult, so the editor's
							// result is not read.
							startActivityForResult(myIntent, 0);
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Playlist " + value + " existiert bereits.", Toast.LENGTH_SHORT).show();
						}
					}
					catch (IOException e)
					{
						Toast.makeText(getApplicationContext(), "Playlist " + value + " konnte nicht angelegt werden.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});

		alert.show();
	}
	
	// --------
	// editPlaylist
	// --------
	private void editPlaylist()
	{
		// Opens the playlist list screen; its result (request code 0) is not read back.
		Intent myIntent = new Intent(this, ListPlaylists.class);
		startActivityForResult(myIntent, 0);
	}
	
	// --------
	// renamePlaylist
	// --------
	private void renamePlaylist()
	{
		renamedialog = new Dialog(this);
		renamedialog.setContentView(R.layout.rename);
		renamedialog.setTitle("Playlist umbenennen");
		TextView tvOld = (TextView) renamedialog.findViewById(R.id.tvRenameOld);
		TextView tvNew = (TextView) renamedialog.findViewById(R.id.tvRenameNew);
		tvOld.setText("Alte Playlist");
		tvNew.setText("Neue Playlist");
		
		// playlists[0] is the "no playlist" label, so it is only the preselection until the user
		// picks a real entry.
		renamefrom = playlists[0];
		Spinner RenameOld_sp = (Spinner) renamedialog.findViewById(R.id.RenameOld);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, playlists);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		RenameOld_sp.setAdapter(adapter);
		RenameOld_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
			{
				   renamefrom = parent.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

        Button buttonOk = (Button) renamedialog.findViewById(R.id.RenameOk);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v)
			{
				EditText newplaylisttext = (EditText) renamedialog.findViewById(R.id.RenameNew);
				String value = newplaylisttext.getText().toString().trim();
				if (value.contentEquals(""))
				{
					Toast.makeText(getApplicationContext(), "Playlist muss ausgefüllt werden!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Display names are mapped back to files by adding ".txt", e.g. "Walk" becomes
					// "Walk.txt".
					File oldplaylist = new File(playlistspath, renamefrom + ".txt");
					File newplaylist = new File(playlistspath, value + ".txt");
					Toast.makeText(getApplicationContext(), "Alt: " + playlistspath + "/" + renamefrom + ".txt\nNeu: " + value + ".txt", Toast.LENGTH_SHORT).show();
					if (oldplaylist.renameTo(newplaylist))
					{
						readPlaylists();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Playlist konnte nicht umbenannt werden.", Toast.LENGTH_SHORT).show();
					}
					renamedialog.dismiss();
				}
			}
        });
        
        Button buttonCancel = (Button) renamedialog.findViewById(R.id.RenameCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
           	public void onClick(View v)
           	{
           		renamedialog.dismiss();
           	}
        });
        
        renamedialog.show();
	}
		
	// --------
	// delete Playlist
	// --------
	private void deletePlaylist()
	{
		deletedialog = new Dialog(this);
		deletedialog.setContentView(R.layout.delete);
		deletedialog.setTitle("Playlist löschen");

	    TextView tv = (TextView) deletedialog.findViewById(R.id.tvDelete);
	    tv.setText("playlist:");

		// As with rename, the first entry is the "no playlist" label, so OK without a choice
		// targets a file of that name.
		deletefrom = playlists[0];
		Spinner DeleteFrom_sp = (Spinner) deletedialog.findViewById(R.id.Deletefrom);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, playlists);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		DeleteFrom_sp.setAdapter(adapter);
		DeleteFrom_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
			{
				   deletefrom = parent.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

        Button buttonOk = (Button) deletedialog.findViewById(R.id.DeleteOk);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v)
			{
				// Playlist audio files are left untouched; only the ".txt" list file is deleted.
				File oldplaylist = new File(playlistspath, deletefrom + ".txt");
				if (oldplaylist.delete())
				{
					readPlaylists();
				}
				else
				{
		    		Toast.makeText(getApplicationContext(), "Playlist konnte nicht gelöscht werden.", Toast.LENGTH_SHORT).show();
				}
				deletedialog.dismiss();
			}
        });
        
        Button buttonCancel = (Button) deletedialog.findViewById(R.id.DeleteCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
           	public void onClick(View v)
           	{
           		deletedialog.dismiss();
           	}
        });
        
        deletedialog.show();
	}
	
	// ------------------
	// helper functions
	// ------------------
	private void about()
	{
		// Shows build, demo or full status, expiry date and the device ID, which the key is
		// checked against.
		String DemoMessage; 
		if (isDemo)
		{
			DemoMessage = "\n\nDies ist eine Demoversion!";
		}
		else
		{
			DemoMessage = "\n\nDies ist eine Vollversion!";
		}

	    // The expiry is shown as day.month.year from the parsed milliseconds, not from ExpireDate
	    // as text.
	    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		String LicenseTimeoutDate = formatter.format(LicenceTimeoutinMilliSeconds);
		String LicenceTimeoutMessage;		
   		// Keys with the sentinel expiry clear this flag, so full licences show no end date.
   		if (hasLicenceTimeOut)
		{
		 	LicenceTimeoutMessage = "\n\nLauffähig bis "+ LicenseTimeoutDate +".";
		}
		else
		{
			LicenceTimeoutMessage = "";
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Über VoiceTour");
		// The device ID is shown because UserKey binds a key to it.
		alert.setMessage("VoiceTour Version " + versionnumber + " (" + versiondate +  ")" + DemoMessage + LicenceTimeoutMessage + "\n\n" + Copyright + "\n\nID = " + myAndroidID);
		alert.setIcon(R.drawable.icon);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		alert.show();
	}

	/**
	 * Shows a server reply or other raw text in a simple message dialog.
	 */
	private void debugDialog(String s)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("VoiceTour Debug");
		alert.setMessage(s);
		alert.setIcon(R.drawable.icon);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		alert.show();
	}
	

	/**
	 * Loads the location list of the selected tour from its XML file, reports the count by toast
	 * and rereads the voice folders of that tour.
	 */
	private void getLocations()
	{
		if (current_route_idx >= 0)
		{
		  	// A fresh 100-slot array and a zeroed count are needed because loadLocations fills the
		  	// array from index 0.
		  	locations = new cLocations[100];
		  	cLocations.nLocations = 0;
		  	// routepath is shared with the voice handling; it must be set here before readVoices
		  	// lists the voices of this tour.
		  	routepath = new File(voicetourpath.getAbsolutePath() + "/" + routedirs[current_route_idx]);
		  	// Returns the number of entries read from the tour's own XML file.
		  	int n = cLocations.loadLocations(locations, routepath, XmlFile);	
		  	if (n > 0)
		  	{
		  		if (n == 1)
		  		{
		  			Toast.makeText(getBaseContext(), "1 Ort eingelesen.", Toast.LENGTH_SHORT).show();
		  		}
		  		else
		  		{
		  			Toast.makeText(getBaseContext(), String.valueOf(n) + " Orte eingelesen.", Toast.LENGTH_SHORT).show();
		  		}
		  	}
		  	else
		  	{
		  		Toast.makeText(getBaseContext(), "Keine Orte eingelesen.", Toast.LENGTH_SHORT).show();
		  		// With nothing loaded, a built-in location is put into the first slot.
		  		locations[0] = new cLocations("Kölner Dom", 1, 50.941242, 6.956981, 40, "", "Kölner Dom.mp3");
		  	}
		  	// Each tour has its own voices, so they are reread after every tour change.
		  	readVoices();
		}
	}
	
	/**
	 * Converts decimal degrees into a degrees, minutes and seconds string by working in whole
	 * hundredths of a second. For example 7.5 gives 2700000 hundredths, which is 7 degrees and 45
	 * minutes, shown as 7°45'0.0".
	 */
	private String convert_dec_to_grad(double value)
	{
		// Umrechnung von dezimal nach Grad/Minuten/Sekunden
		// in ganzen Hundertstelsekunden gerundet, damit 60 Sekunden in die Minute übertragen werden;
		// das Vorzeichen steht einmal vorne
		long hsec = Math.round(value * 360000);
		// The sign is taken before the absolute value, so it appears once in front; e.g. -0.5
		// becomes 180000 hundredths and "-0°30'0.0"".
		String sign = hsec < 0 ? "-" : "";
		hsec = Math.abs(hsec);
		int grad = (int)(hsec / 360000);
		// The whole degrees are removed first, then each 6000 hundredths make one minute and the
		// rest gives seconds with two decimals.
		int min = (int)(hsec % 360000 / 6000);
		double sec = hsec % 6000 / (double)100;
		
		String rtc = sign + String.valueOf(grad) + "°" + String.valueOf(min) + "'" + String.valueOf(sec) + "\"";
		return(rtc);
	}
	
	/**
	 * Starts a tour: locks the selection, opens the route log when enabled, starts the background
	 * music and checks the current position once.
	 */
	private void execStartButton()
	{
		// -1 checks cover the "no tour" and "no voice" states; the tour placeholder keeps index 0
		// and passes this check.
		if (current_route_idx == -1)
		{
			Toast.makeText(getBaseContext(), "Keine Tour vorhanden", Toast.LENGTH_SHORT).show();
		}
		else if (current_voice_idx == -1)
		{
			Toast.makeText(getBaseContext(), "Keine Stimmen vorhanden", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The menu item fields are null until the menu has been created, hence the guard.
			if (menuscreated)
			{
				setMenusEnabled(false);
			}
			Route_sp.setEnabled(false);
			Voice_sp.setEnabled(false);
			Playlists_sp.setEnabled(false);
			StartButton.setText("Stop");
			started = true;
			// Resetting to 0/0 makes the first fix after the start far enough away from the last
			// logged point, so it is always written.
			lastroutelatitude  = 0;
			lastroutelongitude = 0;
	
			// A logger distance of 0 disables route logging and tracking messages for this tour.
			if (loggerDistance > 0)
			{
				String route;
				myRoute = new cRoute();
				route = routedirs[current_route_idx];
				// If the log file cannot be opened, the tour still runs without logging and
				// without tracking messages.
				if (!myRoute.openRoutePointFile(voicetourpath, route))
				{
					Toast.makeText(getBaseContext(), "Logger: Tour kann nicht zum Schreiben geöffnet werden.", Toast.LENGTH_SHORT).show();
					myRoute = null;
				}
				else
				{
					if (tracking)
					{
						// Tab-separated tracking lines start with the device ID, then the event
						// type and its data.
						uploadMessage(myAndroidID + "\tstart\t" + route + "\n");
					}
				}
			}
			// Background music starts before the first location check, so a location audio started
			// by that check sets its lowered volume.
			startBackgroundPlayer();
			// Checks the position at once when a fix exists, so a tour started inside a location's
			// radius plays it immediately.
			if ((latitude != 0) || (longitude !=0))
			{
				checkLocation();
			}
		}

	}
	
	/**
	 * Asks for confirmation before stopping; doExit decides whether the app then closes.
	 */
	private void execStopButton(boolean doExit)
	{
		// Stored in a field because the dialog handler runs later.
		globalDoExit = doExit;
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage("Tour beenden?");
		alertbox.setPositiveButton("Ja", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				if (menuscreated)
				{
					setMenusEnabled(true);
				}
				stopPlayer();
				stopBackgroundPlayer();
				
				if (myRoute != null)
				{
					// The final position is written as a closing point before the log file is
					// closed.
					myRoute.writeRoutePoint(latitude, longitude, "");
					myRoute.closeRoutePointFile();
					if (tracking)
					{
						uploadMessage(myAndroidID + "\tstop\t" + latitude + "\t" + longitude + "\n");
					}
					myRoute = null;
				}
				Route_sp.setEnabled(true);
				Voice_sp.setEnabled(true);
				Playlists_sp.setEnabled(true);
				StartButton.setText("Start");
				started = false;
				// Exit only happens after the stop has been confirmed and carried out; declining
				// keeps the tour and the app running.
				if (globalDoExit)
				{
					reallyExit();
				}
			}
		});
		alertbox.setNegativeButton("Nein", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		alertbox.show();
	}
	
	
	///*------------
	// MAIN-BUTTONS
	//*------------
	public void myClickHandler(View view)
	{
		// Portrait and landscape buttons have different IDs, so both are mapped to the same
		// action.
		switch (view.getId())
		{
		case R.id.Startbutton:
		case R.id.StartbuttonL:
			if (started)
			{
				execStopButton(false);
			}
			else
			{
				execStartButton();
			}
			break;
			
		case R.id.Microbutton:
		case R.id.MicrobuttonL:
			if (micro_running)
			{
				execMicroStop();
			}
			else
			{
				execMicroStart();
			}
			break;
			
		case R.id.Announcementbutton:
		case R.id.AnnouncementbuttonL:
			if (announcement_running)
			{
				stopAnnouncementPlayer();
			}
			else
			{
				startAnnouncementPlayer();
			}
			break;
			
		}
	}
	
	///*-------------
	// MICRO-BUTTON
	//*-------------
	private void execMicroStop()
	{
		// Ends microphone mode: the announcement button works again and the background returns to
		// its normal volume.
		micro_running = false;
		MicroButton.setText("Mikrofon");
		AnnouncementButton.setEnabled(true);
    	if (backgroundPlayer != null)
    	{
    		backgroundPlayer.setVolume(backgroundVolume1, backgroundVolume1);
    	}
	}
	
	/**
	 * Microphone mode stops whatever is spoken, lowers the background and blocks announcements
	 * until execMicroStop.
	 */
	private void execMicroStart()
	{
		// Laufende durchsage abbrechen ?
		if (announcement_running)
		{
			stopAnnouncementPlayer();
		}
		else
		{
			// Laufenden Player stoppen
			if (mediaPlayer != null)
			{
				stopPlayer();
			}
			
		}
		// The background is lowered even if nothing else plays.
		if (backgroundPlayer != null)
		{
			backgroundPlayer.setVolume(backgroundVolume2, backgroundVolume2);
		}
		MicroButton.setText("Weiter");
		// While the microphone is on, checkLocation plays no location audio and announcements
		// cannot start.
		AnnouncementButton.setEnabled(false);
		micro_running = true;
	}
	
	
	//*---------------
	// Beenden
	//*---------------
	private void myExit()
	{
		// A running tour goes through the confirmation dialog and exits only after "Ja"; otherwise
		// it exits at once.
		if (started)
		{
			execStopButton(true);
		}
		else
		{
			reallyExit();
		}
	}
	
	/**
	 * Saves settings, unregisters the GPS and orientation listeners, closes the activity and ends
	 * the process.
	 */
	private void reallyExit()
	{
		// Settings are only written on this exit path.
		saveSettings();
		Toast.makeText(getBaseContext(), "Bye bye...", Toast.LENGTH_SHORT).show();
		onDestroy();
		finish();
		// Ending the process also ends the polling worker thread, which never stops on its own.
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is intercepted so it leads through myExit, which asks for confirmation while a tour
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			myExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//*--------------------
	// MediaPlayer-Routinen
	//*--------------------
	public boolean startPlayer(File path, String file)
	{
		// Plays one file from path on the foreground player and returns whether playback started;
		// any earlier foreground audio is stopped first.
		boolean rtc = false;
		String filename = path + "/" + file;
		
		// evtl. laufenden Player stoppen
		stopPlayer();
		
		// neuen Media Player anwerfen
		mediaPlayer = new MediaPlayer();
		// Routes foreground audio to the music stream, the same stream as the background player.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try
		{	
			mediaPlayer.setDataSource(filename);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// Volume is set after start, and the background is lowered so speech is heard over it.
			mediaPlayer.setVolume(foregroundVolume, foregroundVolume);
	    	if (backgroundPlayer != null)
	    	{
	    		backgroundPlayer.setVolume(backgroundVolume2, backgroundVolume2);
	    	}
			// Completion comes back to onCompletion, which releases the player and restores the
			// background volume.
			mediaPlayer.setOnCompletionListener(this);	
			rtc = true;
		}
		catch (Exception e)
		{
			// On failure the player is released and set to null, so playBackground again uses the
			// normal background volume.
			mediaPlayer.release();
			mediaPlayer = null;
			showDescription("", "");
			Toast.makeText(getBaseContext(), "Abspielen von '" + filename + "' fehlgeschlagen.", Toast.LENGTH_SHORT).show();
		}
		
		return rtc;
	}
	
	/**
	 * Safe to call with no player; later code depends on mediaPlayer being null after this.
	 */
	public void stopPlayer()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}		
	}
	
	/**
	 * Shows a location's description and its audio file name in the two text fields.
	 */
	public void showDescription(String desc, String url)
	{
		descriptionfield.setText(desc);
		urlfield.setText(url);
	}
	
	/**
	 * Shows the coordinates as degrees, minutes and seconds or as plain decimals, depending on
	 * showGrad, plus the accuracy colour-coded.
	 */
	private void showCoordinates()
	{
		if (showGrad)
		{
			latitudefield.setText(convert_dec_to_grad(latitude));
			longitudefield.setText(convert_dec_to_grad(longitude));
		}
		else
		{
			latitudefield.setText(String.valueOf(latitude));
			longitudefield.setText(String.valueOf(longitude));
		}

		// Unterscheide zw. guter und schlechter Positionsauflösung
		// gut = grün, mittel = gelb, schlecht = rot
		if (accuracy > 15)
		{
			// Accuracy bands: up to 15 m green, above 15 up to 50 m yellow, above 50 m red; e.g.
			// 30 m is yellow.
			if (accuracy > 50)
			{
				accuracyfield.setTextColor(Color.RED);
			}
			else
			{
				accuracyfield.setTextColor(Color.YELLOW);
			}
		}
		else
		{
			accuracyfield.setTextColor(Color.GREEN);
		}
		accuracyfield.setText(String.valueOf(accuracy) + " m");
	}
	
	/**
	 * Handles one fix: rounds it, shows coordinates, derives speed and heading from the previous
	 * fix, writes the route log, then finds the nearest location and plays its audio when inside
	 * its radius in a matching direction during a tour.
	 */
	private void checkLocation()
	{
		double routedistance;
		
		// Runden auf 7 Nachkommastellen
		longitude = Math.round(longitude * 10000000) / (double)10000000;  
		// Rounding to 7 decimals keeps the display and the log short; e.g. 6.95698123 becomes
		// 6.9569812.
		latitude  = Math.round(latitude * 10000000) / (double)10000000;  
		// Accuracy is kept to one decimal place, e.g. 12.34 becomes 12.3 m.
		accuracy  = Math.round(accuracy * 10) / (float)10;  
	
		// Ausgabe der Koords bzw. Description
		showCoordinates(); 

		// Ermittle Geschwindigkeit und Richtung
		if (lastloctime > 0)
		{
			// some parameter
			double distance = cLocations.distance(latitude, longitude, lastlatitude, lastlongitude);
			
			// In debug mode the distance to the previous fix and the time between them in
			// milliseconds are shown.
			if (debug)
			{
				double d = Math.round(distance * 10) / (double)10;
				debugfield.setText(String.valueOf(d) + " " + (loctime - lastloctime));
			}
				
			// Logger
			if (myRoute != null)
			{
				// Logging measures from the last logged point, not from the previous fix, so slow
				// movement still builds up to loggerDistance.
				routedistance = cLocations.distance(latitude, longitude, lastroutelatitude, lastroutelongitude);
				// Example: with loggerDistance 20, a point 25 m from the last logged one is
				// written and becomes the new reference.
				if (routedistance >= loggerDistance)
				{
					myRoute.writeRoutePoint(latitude, longitude, "");
					if (tracking)
					{
						uploadMessage(myAndroidID + "\tposition\t" + latitude + "\t" + longitude + "\n");
					}
					lastroutelatitude = latitude;
					lastroutelongitude = longitude;
				}
			}
			
			// Evtl. ungenaue/schwankende Messung, die sich im gleichen Quadrat aufhält
			// times are in milliseconds
			double speed = distance / 1000 / ((double)(loctime - lastloctime) / (double)(3600*1000));

			// < 2 m in höchstens 3 Sek.
			if ((distance < 2) && ((loctime - lastloctime) <= 3000))
			{
				// nähere again den Punkten
				lastlatitude  = (latitude + lastlatitude) / 2;
				// Jitter rule: under 2 m within 3 s, the previous point is moved halfway toward
				// the new fix, and the return skips updating the fix time and the location check.
				lastlongitude = (longitude + lastlongitude) / 2;
				speedfield.setText("0.0 km/h");
				// This early return leaves lastloctime unchanged, so the next fix measures its
				// speed over the longer interval since the last accepted fix.
				return;
			}
	
			// Geschwindigkeit
			if (speed > 10)
			{
				// Speed is metres per millisecond scaled to km/h; e.g. 20 m in 4000 ms gives 0.02
				// / (4000/3600000) = 18 km/h, shown rounded as "18 km/h".
				int ispeed = (int)(speed + 0.5);
				speedfield.setText(String.valueOf(ispeed) + " km/h");
			}
			else
			{
				// Below 1.5 km/h the speed counts as standing still; from 1.5 to 10 km/h one
				// decimal is shown, e.g. 3 m in 5000 ms gives 2.16, shown as "2.2 km/h".
				if (speed < 1.5)
				{
					speed = 0;
				}
				double dspeed = Math.round(speed * 10) / (double)10;
				speedfield.setText(String.valueOf(dspeed) + " km/h");
			}
			
			// Richtung
			if (speed > 1)
			{
				// Eight compass names of 45 degrees each; for bearings from 0 up to below 360 the
				// ninth empty entry is never chosen.
				String direction[] = new String[]{"N", "NO", "O", "SO", "S", "SW", "W", "NW", ""};
				double bearing     = cLocations.bearing(latitude, longitude, lastlatitude, lastlongitude);
		
				// The displayed bearing is rounded to whole degrees before the offset is added.
				int ibearing = (int)(bearing + 0.5);
				// Adding 22.5 centres each sector on its direction; e.g. 350 becomes 12.5, index 0
				// "N", and 100 becomes 122.5, index 2 "O".
				bearing += 22.5;
				if (bearing >= 360)
				{
					bearing -= 360;
				}
				// currentdirection only changes above 1 km/h, so while standing the last heading
				// is kept for the direction checks.
				int idx = (int)(bearing / 45);
				currentdirection = direction[idx];
				directionfield.setText(currentdirection + "   " + String.valueOf(ibearing) + "°");
			}
			else
			{
				// Only the display is cleared; currentdirection keeps its old value.
				directionfield.setText("--");
			}				

		}
	
		
		// These updates only run for fixes not caught by the jitter rule.
		lastlatitude  = latitude;
		lastlongitude = longitude;
		lastloctime   = loctime;

		// Ermittle nächsten Ort
		int idx = cLocations.nearestLocation(locations, latitude, longitude, false);
		// A negative result means no location was found; the distance and name fields then keep
		// their old text.
		if (idx >= 0)
		{
			String NextLocation = cLocations.getLocationDescription(locations, idx);
			// mindistance is set by the nearestLocation call above and must be read before any
			// other nearestLocation call.
			double dist = cLocations.mindistance;

			nextlocationfield.setText(NextLocation);

			// Outside the radius the location is still shown as the next one, but idx becomes -1
			// so nothing is played.
			if (dist > cLocations.getLocationRadius(locations, idx))
			{
				idx = -1;
			}
			else
			{
				String dir = cLocations.getLocationDirection(locations, idx);
				// An empty stored direction matches every heading; see directionEquals.
				if (!directionEquals(dir, currentdirection))
				{
					idx = -1;
				}
			}
			
			// From 1000 m upward the distance is shown in km with one decimal, e.g. 1234 m as "1.2
			// km"; below that in whole metres, e.g. 99.6 as "100 m".
			if (dist >= 1000)
			{
				double dist1 = Math.round((dist / 1000) * 10) / (double)10;
				distancefield.setText(String.valueOf(dist1) + " km");
			}
			else
			{
				int idist = (int)(dist + 0.5);
				distancefield.setText(String.valueOf(idist) + " m");
			}

		}
		
		// Reached only when the nearest location is inside its radius and the direction matches.
		if (idx >= 0)
		{
			if (started)
			{
				String myUrl = cLocations.getLocationUrl(locations, idx);
				String description = cLocations.getLocationDescription(locations, idx);
				showDescription(description, myUrl);
				
				// Audio starts only when the triggering location changes, so staying inside a
				// radius across many fixes plays it once.
				if (!LastLocationDescription.contentEquals(description))
				{
					LastLocationDescription = description;
					// The description is recorded even while the microphone is on, so that
					// location does not play later when the microphone stops.
					if (!micro_running)
					{
						startPlayer(voicepath, myUrl);
					}
				}
			}
			else
			{
				// Without a running tour the memory is cleared, so a tour started inside the
				// radius still plays that location.
				LastLocationDescription = "";
			}
		}
	}

	/**
	 * Decides whether a location stored with direction dir triggers for heading currentdir: empty
	 * dir or an exact match always does, otherwise only the four headings listed for that dir.
	 */
	private boolean directionEquals(String dir, String currentdir)
	{
		boolean rtc = false;
		
		// An empty stored direction matches any heading, including the empty start value of
		// currentdirection.
		if (dir.contentEquals("") || dir.contentEquals(currentdir))
		{
		   rtc = true; 
		}
		else
		{
			// For example, stored "N" accepts headings "NW", "NO", "W" and "O" but not "S", "SO"
			// or "SW".
			if (dir.contentEquals("N"))
			{
				if (currentdir.contentEquals("NW") || currentdir.contentEquals("NO") || currentdir.contentEquals("W") || currentdir.contentEquals("O"))
				{
					rtc = true;
				}
			}
			else if (dir.contentEquals("NO"))
			{
				if (currentdir.contentEquals("N") || currentdir.contentEquals("O") || currentdir.contentEquals("NW") || currentdir.contentEquals("SO"))
				{
					rtc = true;
				}
			}
			else if (dir.contentEquals("O"))
			{
				if (currentdir.contentEquals("NO") || currentdir.contentEquals("SO") || currentdir.contentEquals("S") || currentdir.contentEquals("N"))
				{
					rtc = true;
				}
			}
			else if (dir.contentEquals("SO"))
			{
				if (currentdir.contentEquals("O") || currentdir.contentEquals("S") || currentdir.contentEquals("NO") || currentdir.contentEquals("SW"))
				{
					rtc = true;
				}
			}
			else if (dir.contentEquals("S"))
			{
				if (currentdir.contentEquals("SO") || currentdir.contentEquals("SW") || currentdir.contentEquals("W") || currentdir.contentEquals("O"))
				{
					rtc = true;
				}
			}
			else if (dir.contentEquals("SW"))
			{
				if (currentdir.contentEquals("S") || currentdir.contentEquals("W") || currentdir.contentEquals("NW") || currentdir.contentEquals("SO"))
				{
					rtc = true;
				}
			}
			else if (dir.contentEquals("W"))
			{
				if (currentdir.contentEquals("SW") || currentdir.contentEquals("NW") || currentdir.contentEquals("N") || currentdir.contentEquals("S"))
				{
					rtc = true;
				}
			}
			else if (dir.contentEquals("NW"))
			{
				if (currentdir.contentEquals("W") || currentdir.contentEquals("N") || currentdir.contentEquals("NO") || currentdir.contentEquals("SW"))
				{
					rtc = true;
				}
			}
		}
		
		return rtc;
	}
	
	//*----------------
	// Background-Routinen (Semiinterface auf backgroundPlayer)
	//*----------------
	private void loadPlaylist(String filename)
	{
		//Get the text file
		File file = new File(playlistspath, filename);
		// Reset before reading, so a failed read leaves an empty playlist and playBackground plays
		// nothing.
		int nfiles = 0;
		nbackgroundfiles = 0;
		 
		try
		{
		    FileReader reader = new FileReader(file);
		    BufferedReader br = new BufferedReader(reader);
		 
		    // Zeilen zählen
		    while (br.readLine() != null)
		    {
		       // A first pass counts lines so the array can be sized exactly before the second
		       // pass fills it.
		       nfiles++;
		    }
		    reader.close();
		    
		    // Each line is one audio file name relative to the Background folder; empty lines are
		    // kept as entries too.
		    backgroundfiles = new String[nfiles];
		    reader = new FileReader(file);
		    br = new BufferedReader(reader);
		 
		    String s;
		    while ((s = br.readLine()) != null)
		    {
		    	// The second pass fills the array up to the counted size.
		    	backgroundfiles[nbackgroundfiles] = s;
		    	nbackgroundfiles++;
		    }
		    reader.close();
		}
		catch (IOException e)
		{
			// Reading errors only show a toast; nbackgroundfiles keeps whatever count was reached.
			Toast.makeText(getBaseContext(), "Laden von '" + filename + "' fehlgeschlagen.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the track at playingBackgroundIndex; when it ends, onCompletion moves on, so the
	 * playlist loops until stopped.
	 */
	private void playBackground()
	{
		if (nbackgroundfiles > 0)
		{
			// The index must be below nbackgroundfiles; startBackgroundPlayer sets it to 0 and
			// onCompletion wraps it.
			String backgroundUrl = backgroundfiles[playingBackgroundIndex];
			
			// neuen Media Player anwerfen
			backgroundPlayer = new MediaPlayer();
			backgroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try
			{	
				backgroundPlayer.setDataSource(playlistspath + "/" + backgroundUrl);
				backgroundPlayer.prepare();
				backgroundPlayer.start();
				// If foreground audio is playing when a new track starts, the lowered volume is
				// used from the start.
				if (mediaPlayer == null)
				{
					backgroundPlayer.setVolume(backgroundVolume1, backgroundVolume1);
				}
				else
				{
					backgroundPlayer.setVolume(backgroundVolume2, backgroundVolume2);
				}
				// The same activity listener receives this player's completion, which starts the
				// next track.
				backgroundPlayer.setOnCompletionListener(this);	
			}
			catch (Exception e)
			{
				// A track that fails to open leaves no player, so no completion follows and the
				// background stays silent until the next start.
				backgroundPlayer.release();
				backgroundPlayer = null;
				showDescription("", "");
				Toast.makeText(getBaseContext(), "Abspielen von '" + playlistspath + "/" + backgroundUrl + "' fehlgeschlagen.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// Das OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Completion of a background track releases it and starts the next one, wrapping after the
		// last; e.g. with 3 tracks, index 2 goes back to 0.
		if (mp == backgroundPlayer)
		{
			backgroundPlayer.stop();
			backgroundPlayer.release();
			backgroundPlayer = null;
			// Wrapping to 0 makes the playlist loop for as long as the tour runs.
			playingBackgroundIndex++;
			if (playingBackgroundIndex >= nbackgroundfiles)
			{
				playingBackgroundIndex = 0;
			}
			playBackground();
		}
		else if (mp == mediaPlayer)
		{
			// The foreground player was not stopped by stopPlayer, so only release is needed here.
			mediaPlayer.release();
			mediaPlayer = null;
			showDescription("--", "--");
			if (announcement_running)
			{
				AnnouncementButton.setText("Durchsage");
				announcement_running = false;
			}
			// After speech ends the background returns to its normal volume.
			if (backgroundPlayer != null)
			{
				backgroundPlayer.setVolume(backgroundVolume1, backgroundVolume1);
			}
		}
	}
	
	/**
	 * Loads the selected playlist and starts it from its first track; index 0, "no playlist",
	 * leaves the background silent.
	 */
	private void startBackgroundPlayer()
	{
		if (current_playlist_idx > 0)
		{
			// The display name gets its ".txt" suffix back to find the playlist file.
			loadPlaylist(playlists[current_playlist_idx] + ".txt");
			playingBackgroundIndex = 0;
			playBackground();
		}
	}
	
	public void stopBackgroundPlayer()
	{
		// Stops and releases the background player; safe to call when none is playing.
		if (backgroundPlayer != null)
		{
			backgroundPlayer.stop();
			backgroundPlayer.release();
			backgroundPlayer = null;
		}
	}
	
	
	//*--------------------
	// Enable/Disable Start
	//*--------------------
	private void enableStartButton(boolean flag)
	{
		// Enables Start only when flag is true and the licence is valid; whenever the licence is
		// invalid, Start is disabled and about() shows the expiry.
		if (flag)
		{
			if (hasLicense)
		    {
				StartButton.setEnabled(true);
		    }
		    else
			{
				StartButton.setEnabled(false);
				about();
			}		
		}
		else
		{
			StartButton.setEnabled(false);
			if (!hasLicense)
			{
				about();
			}
		}
	}
	
	//*--------------------
	// Save XML Datei
	//*--------------------
	public static void saveSettings()
	{
		// Build the xml file.
		File newxmlfile = new File(voicetourpath, "/VoiceTour.xml");

		// Creates the file if needed; an existing file is simply overwritten by the stream below.
		try
		{
		    newxmlfile.createNewFile();
		}
		catch (IOException e)
		{
		    Log.e("IOException", "exception in createNewFile() method");
		}

		//we have to bind the new file with a FileOutputStream
		FileOutputStream fileos = null;        
		try 
		{
		    fileos = new FileOutputStream(newxmlfile);
		}
		catch (FileNotFoundException e)
		{
		    Log.e("FileNotFoundException", "can't create FileOutputStream");
		}
		      
		//we create a XmlSerializer in order to write xml data
		XmlSerializer serializer = Xml.newSerializer();
		try
		{
		    //we set the FileOutputStream as output for the serializer, using UTF-8 encoding
		    serializer.setOutput(fileos, "UTF-8");
		    //Write <?xml declaration with encoding (if encoding not null) and standalone flag (if standalone not null)
		    serializer.startDocument(null, true);
		    //set indentation option
		    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		    //start the root tag "VoiceTour"
		    serializer.startTag(null, "VoiceTour");
		    serializer.startTag(null, "allowscreenrotation");
		    	serializer.text(allowScreenRotation ? "true" : "false");
		    serializer.endTag(null, "allowscreenrotation");

		    serializer.startTag(null, "showgrad");
	    		serializer.text(showGrad  ? "true" : "false");
	    	serializer.endTag(null, "showgrad");

	    	serializer.startTag(null, "tracking");
	    		serializer.text(tracking  ? "true" : "false");
	    	serializer.endTag(null, "tracking");

	    	serializer.startTag(null, "debug");
		 		serializer.text(debug  ? "true" : "false");
		 	serializer.endTag(null, "debug");

		 	serializer.startTag(null, "backgroundvolume1");
		 		serializer.text(String.valueOf(backgroundVolume1));
		 	serializer.endTag(null, "backgroundvolume1");

		 	serializer.startTag(null, "backgroundvolume2");
		 		serializer.text(String.valueOf(backgroundVolume2));
		 	serializer.endTag(null, "backgroundvolume2");

		 	serializer.startTag(null, "foregroundvolume");
		 		serializer.text(String.valueOf(foregroundVolume));
		 	serializer.endTag(null, "foregroundvolume");

		 	serializer.startTag(null, "loggerdistance");
		 		serializer.text(String.valueOf(loggerDistance));
		 	serializer.endTag(null, "loggerdistance");

		 	// The route is saved by name, not index, so loadSettings finds it again after folders
		 	// were added or removed; negative indices write nothing.
		 	if (current_route_idx >= 0)
		    {
		    	serializer.startTag(null, "route");
		    		serializer.text(routedirs[current_route_idx]);
		    	serializer.endTag(null, "route");
		    }
		    
		    // Written after the route on purpose, since loading the route rereads the voice list
		    // that the voice name is matched against.
		    if (current_voice_idx >= 0)
		    {
		    	serializer.startTag(null, "voice");
		    		serializer.text(voicedirs[current_voice_idx]);
		    	serializer.endTag(null, "voice");
		    }
		    
		    // The playlist display name is saved, which also includes the "no playlist" label at
		    // index 0.
		    if (current_playlist_idx >= 0)
		    {
		    	serializer.startTag(null, "playlist");
		    		serializer.text(playlists[current_playlist_idx]);
		    	serializer.endTag(null, "playlist");
		    }
		    
		    //end root tag
		    serializer.endTag(null, "VoiceTour");
		          
		    //write xml data into the FileOutputStream
		    serializer.endDocument();
		    //finally we have to write the objects to the file now
		    serializer.flush();
		    //close the file
		    fileos.close();
		}
		catch (Exception e)
		{
		    Log.e("Exception", "error occurred while creating xml file");
		    try
		    {
		    	fileos.close();
		    }
		    catch (Exception e2)
		    {
		    }
		}
	}

	//*--------------------
	// Setzt die VT-Einstellungen
	//*--------------------
    public void updateSettings()
    {
    	// Without rotation permission the screen is locked to portrait; otherwise the system
    	// decides.
    	if (!allowScreenRotation)
    	{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
    	else
    	{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    }

	//*--------------
	// Load Datei
	//*--------------
    public void loadSettings()
    {
		// Reads the settings XML into the static fields; any error, including a missing file on
		// first start, only shows a toast and keeps the defaults.
		try
		{
		    /* Get a SAXParser from the SAXPArserFactory. */
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true);
		    SAXParser sp = spf.newSAXParser();
	
		    /* Get the XMLReader of the SAXParser we created. */
		    XMLReader xr = sp.getXMLReader();

		    // externe Entitäten nicht auflösen
		    xr.setEntityResolver(new EntityResolver()
		    {
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					// External entities resolve to empty input, so the parser never reads other
					// files or network resources.
					return new InputSource(new StringReader(""));
				}
		    });
		    
		    class MyXMLHandler extends DefaultHandler
			{
				/**
				 * Tracks whether text belongs to the current element; currentValue collects that
				 * text.
				 */
				Boolean currentElement = false;
				String currentValue = null;
		        
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
		            /** Set Flag */
	                currentElement = true;
	                // Cleared at every start tag so text from an enclosing element does not leak
	                // into a child.
	                currentValue = "";
		        }
						        
				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException
				{
		            /** Set Flag */
		            currentElement = false;
		                
		            /** Found the value */
					if (localName.equalsIgnoreCase("allowscreenrotation"))
					{
					    allowScreenRotation = currentValue.contentEquals("true");
			        }
					else if (localName.equalsIgnoreCase("showgrad"))
					{
					    showGrad = currentValue.contentEquals("true");
			        }
					else if (localName.equalsIgnoreCase("tracking"))
					{
					    tracking = currentValue.contentEquals("true");
			        }
					else if (localName.equalsIgnoreCase("debug"))
					{
					    debug = currentValue.contentEquals("true");
			        }
					else if (localName.equalsIgnoreCase("backgroundvolume1"))
					{
					    backgroundVolume1 = Float.valueOf(currentValue);
			        }
					else if (localName.equalsIgnoreCase("backgroundvolume2"))
					{
					    backgroundVolume2 = Float.valueOf(currentValue);
			        }
					else if (localName.equalsIgnoreCase("foregroundvolume"))
					{
					    foregroundVolume = Float.valueOf(currentValue);
			        }
					else if (localName.equalsIgnoreCase("loggerdistance"))
					{
					    loggerDistance = Integer.valueOf(currentValue);
			        }
					else if (localName.equalsIgnoreCase("route"))
					{
						// Tours are matched by name; a saved tour that no longer exists leaves the
						// current selection unchanged.
						for (int idx = 0; idx < routedirs.length; idx++)
						{
						   if (currentValue.contentEquals(routedirs[idx]))
						   {
						      current_route_idx = idx;
						      Route_sp.setSelection(idx);
						      // Switching the tour also reloads its locations and voice folders,
						      // which the voice entry relies on.
						      getLocations();
						      break;
						   }
						}
			        }
					else if (localName.equalsIgnoreCase("voice"))
					{
						// Voice names are matched against the voices of the tour chosen just
						// before, which is why saveSettings writes route before voice.
						for (int idx = 0; idx < voicedirs.length; idx++)
						{
						   if (currentValue.contentEquals(voicedirs[idx]))
						   {
						      current_voice_idx = idx;
						      Voice_sp.setSelection(idx);
							  voicepath = new File(routepath.getAbsolutePath() + "/" + voicedirs[current_voice_idx]);
							  break;
						   }
						}
			        }
					else if (localName.equalsIgnoreCase("playlist"))
					{
						// Matched against the playlists array read in onCreate before
						// loadSettings.
						for (int idx = 0; idx < playlists.length; idx++)
						{
							   if (currentValue.contentEquals(playlists[idx]))
							   {
							      Playlists_sp.setSelection(idx);
							      current_playlist_idx = idx;
								  break;
							   }
						}
			        }
					// Cleared after every end tag, so whitespace between elements is not added to
					// the next value.
					currentValue = "";
		        }
						        
				@Override
				public void characters(char[] ch, int start, int length) throws SAXException
				{
		            /** Remember the current value */
		            if (currentElement)
		            {
		                // The parser may split one text node into several calls, so the pieces are
		                // appended.
		                currentValue += new String (ch, start, length);
		            }
				}
			}

		    // Create the Handler to handle each of the XML tags.
		    MyXMLHandler myXMLHandler = new MyXMLHandler();
		    xr.setContentHandler(myXMLHandler);

		    // Parse the xml-data from the settings file.
		    File file = new File(voicetourpath, "VoiceTour.xml");
		    // The stream is closed by try-with-resources even if parsing fails.
		    try (InputStream fIn = new FileInputStream(file))
		    {
		    	xr.parse(new InputSource(fIn));
		    }
		}
		catch (Exception e)
		{
			// A malformed number in a volume or distance element also ends up here and stops
			// reading all settings that follow it.
			Toast.makeText(getBaseContext(), "XML Error: " + e, Toast.LENGTH_SHORT).show();
		} 
	}

	//*--------------
	// Helper: GetAndroidID
	//*--------------
	private String getAndroidID()
	{
		// The random UUID is the starting value; it is kept only in the preferences branch or if
		// the encoding step fails.
		UUID uuid = UUID.randomUUID();
	    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	    // bekannte, auf vielen Geräten gleiche Android-ID
	    if ("9774d56d682e549c".equals(androidId))
	    {
	        // nimm dann die eigene erzeugte Android-ID
	        SharedPreferences prefs = getSharedPreferences(PrefsFile, MODE_PRIVATE);
	        String id = prefs.getString(PrefsDeviceID, null);
	        // A previously stored ID is reused, so the generated fallback ID stays the same across
	        // restarts.
	        if (id != null)
	        {
	        	// UUID.fromString would throw for a malformed stored value, which is not caught
	        	// here.
	        	uuid = UUID.fromString(id);
	        }
	        else 
	        {
	            // First run on such a device: the random UUID is stored and returned.
	            prefs.edit().putString(PrefsDeviceID, uuid.toString()).commit();
	        }
	    }
	    else
	    {
	    	try
	        {
				// A name-based UUID from the system ID gives the same result every time for the
				// same ID; e.g. the same device always yields the same string.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			}
	    	catch (UnsupportedEncodingException e)
	    	{
				e.printStackTrace();
			}
	    }
		// The device ID as a 36-character UUID string.
		return(uuid.toString());
	}
	
	/* Class My Location Listener */
	public class MyLocationListener implements LocationListener
	{

		@Override
		public void onLocationChanged(Location loc)
		{
			// Every fix overwrites the shared position fields before the licence check and
			// checkLocation run.
			longitude = loc.getLongitude();
			latitude = loc.getLatitude();
			accuracy = loc.getAccuracy();
			loctime   = (long)loc.getTime();
			
			// The fix time from the GPS, not the device clock, is compared with the expiry.
			if (loctime >= LicenceTimeoutinMilliSeconds)
			{
	 			if (hasLicense)
				{
	 				// The licence is only withdrawn once per expiry; later fixes past the expiry
	 				// find hasLicense already false and skip this block.
	 				hasLicense = false;
				    enableStartButton(false);
				    
				    if (started)
					{
				    	// A running tour gets the stop confirmation dialog; declining keeps it
				    	// running, though Start stays disabled afterwards.
				    	execStopButton(false);
					}
				}
			}
			else
			{
				// A fix before the expiry restores the licence flag, but the Start button is only
				// re-enabled by a later enableStartButton call.
				hasLicense = true;
			}
			// Every fix, licensed or not, is passed on to update the display and location
			// triggers.
			checkLocation();
			
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// Only informs the user; location updates stay registered and resume when GPS is
			// enabled again.
			Toast.makeText(getBaseContext(), "GPS ist deaktiviert", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			Toast.makeText(getBaseContext(), "GPS ist aktiviert", Toast.LENGTH_SHORT).show();
		}

		@Override
	    public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}

}
