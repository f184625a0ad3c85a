/*
 * Keeps tour locations in a caller-owned array of cLocations objects and works on them through
 * static methods that take the array and an index. The static counter nLocations marks how many
 * leading array slots the loops treat as the list. Every constructor call raises it,
 * deleteLocation lowers it, and a failed load resets it to 0. loadLocations fills the array from
 * an XML file of location elements, and saveLocations writes the same element layout back, so a
 * saved file can be loaded again. The geometry methods work in degrees on a sphere of radius
 * 6378137 metres.
 */
package com.example.voicetour;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class cLocations {
	
	// counter for the number of available locations 
	public static int nLocations = 0;

	// back result of the nearest search method
	public static double  mindistance;

	// properties of one location
	private double  latitude;
	private double  longitude;
	private double  radius;
	private String  description;
	private String  direction;
	private int     active;
	private String  url;

	// internal variables needed in the nearestLocation() method
	private double  cos_latitude;
	/**
	 * Filled only in setMembers from the latitude, so nearestLocation does not redo this
	 * trigonometry for every stored point. Latitude has no setter, so the static accessors cannot
	 * make these values disagree with it.
	 */
	private double  sin_latitude;
	
	// default empty constructor - just increase the location counter
    cLocations() {
        cLocations.nLocations++;
    }

    // constructor to set up a new locations object
    // - just call the constructor and the setMembers() private method to give the new location object data 
    cLocations (String des, int act, double lat, double lon, double rad, String dir, String u) {
    	// Going through this() counts each location built from data exactly once.
    	this();
    	setMembers(des, act, lat, lon, rad, dir, u);
    	
    }
    
    // set all members of the location object: description, active, latitude, longitude, radius, direction, url
    // - of course also the internally needed variables cos_latitude and sin_latitude must be set
    private void setMembers(String des, int act, double lat, double lon, double rad, String dir, String u) {
    	this.description  = des;
    	this.active       = act;
		this.latitude     = lat;
		this.longitude    = lon;
		// Degrees to radians before sin and cos. For example, latitude 90 gives sin 1.
		this.sin_latitude = Math.sin(this.latitude / 180 * Math.PI);
		this.cos_latitude = Math.cos(this.latitude / 180 * Math.PI);
		this.radius       = rad;
		this.direction    = dir;
		this.url          = u;
    }
    
    

	// static method to calculate the bearing between two points
    // - result in degrees in the range of 0 deg to 360 deg
	public static double bearing (double startlat, double startlong, double endlat, double endlong)
 	{
		 // As the names stand, longdiff comes from the latitudes and latdiff from the longitudes.
		 // The atan branch divides latdiff, scaled by the cosine of the start latitude, by
		 // longdiff.
		 double longdiff = startlat  - endlat;
		 double latdiff  = startlong - endlong;
		 double phi;
		 
		 if (longdiff != 0.0)
		     {
			  // Example: start (1,1) and end (0,0) give longdiff 1 and latdiff 1. atan(cos 1°) is
			  // about 44.996°, and no correction applies, so the result is about 45.
			  phi = (180*Math.atan(latdiff*Math.cos(startlat/180*Math.PI)/longdiff))/Math.PI; 
			  // atan only spans -90 to 90, so a negative longdiff adds 180 to move into the other
			  // half. The next line folds any remaining negative angle into 0 to 360. Example:
			  // longdiff -1 and latdiff 1 give about -45, then 135.
			  if (longdiff < 0.0) phi += 180.0;
			  if (phi < 0.0) phi += 360.0;  
		     }
 		 else if (latdiff < 0.0)	
 			 {
			  phi = 270.0;
 			 }
 		 else if (latdiff > 0.0)
 			 {
			  phi = 90.0;
 			 }
 		 else
 			 {
			  phi = 0.0;
 			 }
 		 return phi;
 	}

	// static method to calculate the distance between two points
	public static double distance (double startlat, double startlong, double endlat, double endlong)
	{
		 double distance;
		 // Spherical law of cosines: acos returns the central angle in radians, and multiplying by
		 // the radius in metres gives the arc length. Example: (0,0) to (0,1) gives acos(cos 1°) =
		 // 0.017453 rad, about 111319 m. Identical points give acos(1) = 0.
		 distance = Math.acos
		              (
		               Math.sin(startlat/180*Math.PI)*Math.sin(endlat/180*Math.PI)+
		               Math.cos(startlat/180*Math.PI)*Math.cos(endlat/180*Math.PI)*Math.cos((startlong-endlong)/180*Math.PI)
		              )*6378137.0;
		 return distance;
	} 

	// return the index of the nearest point. The coordinate is given by its lat and lon input values
	// - if include_inactive_locations is false ==> only locations with active != 0 are taken into account as near locations
	// - if include_inactive_locations is true  ==> each location will be taken into account
	// - calculate - if required - the distance between input point and location point -> save the low value and the location index
	public static int nearestLocation (cLocations[] locations, double lat, double lon, boolean include_inactive_locations)
	{
		// Larger than any arc on this sphere (half the circumference is about 2.0e7 m), so the
		// first considered location always replaces it. If none is considered, minidx stays -1.
		double mindistance = 9999999999.0;
		int idx, minidx = -1;
		for (idx=0;idx<cLocations.nLocations;idx++)
			{
			 if ((locations[idx].active != 0) || include_inactive_locations)
				{
				 // Same formula and radius as distance(), written as 6378.137E3. It uses the
				 // cached sin and cos of the stored latitude instead of recomputing them.
				 double distance = Math.acos
		                (
		                 Math.sin(lat/180*Math.PI)*locations[idx].sin_latitude +
		                 Math.cos(lat/180*Math.PI)*locations[idx].cos_latitude*Math.cos((lon-locations[idx].longitude)/180*Math.PI)
                        )*6378.137E3;
				 // The strict comparison keeps the lower index when two locations are equally
				 // distant.
				 if (mindistance > distance)
					{
					 mindistance = distance;
					 minidx = idx;
					}
				}
			}
		// give back two values: the distance to the nearest point and the index of the nearest point
		cLocations.mindistance = mindistance;
		return minidx;
	}
	
	
	
	// get the latitude of a point given by its index
	public static double getLatitude (cLocations[] locations, int idx) { return locations[idx].latitude; }
	
	// get the longitude of a point given by its index
	public static double getLongitude (cLocations[] locations, int idx) { return locations[idx].longitude; }
	
	// get the URL of a point given by its index
	public static String getLocationUrl (cLocations[] locations, int idx) {	return locations[idx].url; }
	
	// set the URL of a point given by its index
	public static void setLocationUrl (cLocations[] locations, String Url, int idx) { locations[idx].url = Url; }

	// get the radius of a point given by its index
	public static double getLocationRadius (cLocations[] locations, int idx) { return locations[idx].radius; }
	
	// set the radius of a point given by its index
	public static void setLocationRadius (cLocations[] locations, double Radius, int idx) { locations[idx].radius = Radius; }

	// get the active state of a point given by its index
	public static int getLocationActive (cLocations[] locations, int idx) { return locations[idx].active; }
	
	// set the active state of a point given by its index
	public static void setLocationActive (cLocations[] locations, int Active, int idx) { locations[idx].active = Active; }

	// get the description of a point given by its index
	public static String getLocationDescription (cLocations[] locations, int idx) { return locations[idx].description; }
	
	// set the description of a point given by its index
	public static void setLocationDescription (cLocations[] locations, String Description, int idx) { locations[idx].description = Description; }

	// get the direction of a point given by its index
	public static String getLocationDirection (cLocations[] locations, int idx) { return locations[idx].direction; }
	
	// set the direction of a point given by its index
	public static void setLocationDirection (cLocations[] locations, String Direction, int idx) { locations[idx].direction = Direction; }
	
	// delete a location by its index. All locations with a higher index are moved down by one 
	// - number of all locations is decremented by one as well
	public static void deleteLocation (cLocations[] locations, int idx)
	{
		// Example: with nLocations 3 and idx 0, slot 0 gets old slot 1 and slot 1 gets old slot 2.
		// Slot 2 still points to the same object as slot 1, but it falls outside the count after
		// the decrement. An idx at or past nLocations-1 moves nothing, yet the count still drops.
		for (int j=idx; j<nLocations-1; j++)
			{
			 locations[j] = locations[j+1];
			}
		nLocations--;
	}
	
	// load the locations xml file into the cLocations array
	public static int loadLocations (cLocations[] locations, File path, String filename) 
	{
		// Stays 0 on any failure.
		int rtc = 0;
		try {
			// create the SAX XMLParser from factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which every tag comparison in
			// the handler uses. qName is ignored.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			class MyXMLHandler extends DefaultHandler {
				// declare an array of cLocations objects 
				// - the array itself is also associated to this class
				public cLocations[] clocations;
				
				// boolean element and helper String
				private Boolean currentElement = false;
				/**
				 * True from a start tag until the next end tag, so text between an end tag and the
				 * following start tag is never collected.
				 */
				private String  currentValue   = null;

				// index of current location. Only data of one location are currently available while reading the xml file.
				// All data of one location are collected within the members defined hereafter. When </location> is reached
				// the values are assigned to the cLocations structure and the index incremented.
				public int idx = 0;
			
				// local variables to collect the location data
				private String des;
				/**
				 * Reset to 1 again at every <location> start tag.
				 */
				private int act = 1;
				private double lat;
				private double lon;
				private double rad;
				private String dir;
				private String url;

				// method for a start tag found
				public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
					currentElement = true;
					// Cleared at every start tag, so whitespace collected after <VoiceTour> or
					// <location> does not leak into the first child's value.
					currentValue = "";
					if (localName.equalsIgnoreCase("location"))
					{
						// initialize all location members with default values
						// - active is per default active
						des = "";
						// A child tag missing from a location keeps these values. For example, a
						// location without <active> is stored with active 1.
						act = 1;
						lat = 0;
						lon = 0;
						rad = 0;
						dir = "";
						url = "";
						
					}
				}
				
				// method for an end tag found
				public void endElement (String uri, String localName, String qName) throws SAXException
				{
					currentElement = false;
					// Tag names match case-insensitively. Unparsable text such as "abc" in
					// latitude throws NumberFormatException. More location elements than the array
					// has slots throws at the store into clocations. Both end the parse and reach
					// the outer catch.
					if (localName.equalsIgnoreCase("description")) des = currentValue;
					else if (localName.equalsIgnoreCase("active")) act = Integer.parseInt(currentValue);
					else if (localName.equalsIgnoreCase("latitude")) lat = Double.parseDouble(currentValue);
					else if (localName.equalsIgnoreCase("longitude")) lon = Double.parseDouble(currentValue);
					else if (localName.equalsIgnoreCase("radius")) rad = Double.parseDouble(currentValue);
					else if (localName.equalsIgnoreCase("direction")) dir = currentValue;
					else if (localName.equalsIgnoreCase("url")) url = currentValue;
					else if (localName.equalsIgnoreCase("location"))
						{
						 // just read the </location> tag -> now all data of one location are available
						 // -> assign the data to the cLocations structure
						 this.clocations[idx++] = new cLocations(des, act, lat, lon, rad, dir, url);
						}
					// Cleared so text after this end tag cannot join the next element's value.
					currentValue = "";
				}
		 
				// method for character found in a tag
				public void characters(char[] ch, int start, int length) throws SAXException 
				{
					if (currentElement) {
						// SAX may deliver one element's text in several chunks, so chunks are
						// appended, not assigned.
						currentValue += new String(ch, start, length);
					}
				}

			}
			// create a new handler and setup connection with cLocations array structure 
			MyXMLHandler myXMLHandler = new MyXMLHandler();
			// The handler writes straight into the caller's array, so locations stored before a
			// failure stay there even though 0 is returned.
			myXMLHandler.clocations = locations;
			// associate the handler to the xml reader
			xr.setContentHandler(myXMLHandler);
			// open the xml file
			File file = new File(path, filename);
			// try-with-resources closes the stream after parsing, including when parse throws.
			try (InputStream fIn = new FileInputStream(file)) {
				// parse the file
				xr.parse(new InputSource(fIn));
			}
			
			// hand back the number of read locations
			rtc = myXMLHandler.idx;
		} catch(Exception e)
		{
			// Any exception lands here: missing file, malformed XML, a bad number or too many
			// locations.
			Log.e("Exception", "exception in loadLocations() method");
			// no location counts as read, as the 0 handed back says
			cLocations.nLocations = 0;
		}
		// On success nLocations is not set here. The constructors raised it once per stored
		// location, on top of whatever value it had before the call.
		return rtc;
	}
	
	// write the locations to the given xml file
	public static boolean saveLocations (cLocations[] locations, File path, String filename)
	{
		// Becomes true only after the whole document is written and the stream is closed.
		boolean rtc = false;
		File newxmlfile = new File(path, filename);
		try {
			// A failure here is only logged. The stream is still opened on the next step.
			newxmlfile.createNewFile();
		} catch (IOException e) {
			Log.e("IOException", "exception in saveLocations() method");
		}
		FileOutputStream fileos = null;        
		try {
			fileos = new FileOutputStream(newxmlfile);
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", "cannot create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			// writes nodes
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, true);
			// Indentation is turned on before any tag is written, so every element comes out
			// indented.
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			serializer.startTag(null, "VoiceTour");
			// Uses the same element names loadLocations matches, one location per counted slot.
			// Numbers go through String.valueOf, so latitude 48.5 is written as "48.5", which
			// parseDouble reads back.
			for (int idx=0;idx<cLocations.nLocations;idx++)
			   {
				serializer.startTag(null, "location");

				serializer.startTag(null, "description");
				serializer.text(locations[idx].description);
				serializer.endTag(null, "description");

				serializer.startTag(null, "active");
				serializer.text(String.valueOf(locations[idx].active));
				serializer.endTag(null, "active");

				serializer.startTag(null, "latitude");
				serializer.text(String.valueOf(locations[idx].latitude));
				serializer.endTag(null, "latitude");

				serializer.startTag(null, "longitude");
				serializer.text(String.valueOf(locations[idx].longitude));
				serializer.endTag(null, "longitude");

				serializer.startTag(null, "radius");
				serializer.text(String.valueOf(locations[idx].radius));
				serializer.endTag(null, "radius");

				serializer.startTag(null, "direction");
				serializer.text(locations[idx].direction);
				serializer.endTag(null, "direction");

				serializer.startTag(null, "url");
				serializer.text(locations[idx].url);
				serializer.endTag(null, "url");

				serializer.endTag(null, "location");
			   }
			serializer.endTag(null, "VoiceTour");

			serializer.endDocument();
			serializer.flush();
			fileos.close();
			// Reached only if flush and close succeeded.
			rtc = true;
		} catch (Exception e) {
			Log.e("Exception","error occurred while creating xml file");
			try {
				// Any error on this close, including fileos still being null, is dropped by the
				// empty catch.
				fileos.close();
			} catch (Exception e2) {
			}
		}
		return rtc;
	}
	

}
