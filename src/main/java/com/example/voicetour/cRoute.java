/*
 * Writes a GPX route file in three calls that must come in order. openRoutePointFile creates a
 * timestamped file and writes the header, writeRoutePoint appends one rtept per call, and
 * closeRoutePointFile writes the closing tags and closes the writer. The writer field carries the
 * open file between these calls and is null before the first open.
 */
package com.example.voicetour;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class cRoute {
	
	private FileWriter writer;
	private File file;
	private File path;
    
    public cRoute() { }

    public boolean openRoutePointFile(File p, String route) {
    	boolean rtc = false;
    	
    	path = p;
  	  	
  	    Date now = new Date();
  	    Format format = new SimpleDateFormat("yyyyMMdd-HHmmss");
  	    String timestring = format.format(now);

    	// The name is route, a hyphen, the local time as yyyyMMdd-HHmmss, then .gpx. Opening twice
    	// within the same second gives the same name, and FileWriter then overwrites that file.
    	file = new File(path, route + "-" + timestring + ".gpx");    	

    	try {
  	      writer = new FileWriter(file);
  	      writer.write("<?xml version="+"\"1.0\""+"?>\n" +
			               "<gpx\n" +
			               "version="+ "\"1.0\"" +"\n" +
			               "creator="+"\"VoiceTour\""+"\n" +
			               ">\n\n" +
                           "<rte>\n" +
                           " <number>1</number>\n");
  	      // True only once the header has been written.
  	      rtc = true;
  	    } catch (IOException e) {
  	      e.printStackTrace();
  	    }    	
    	return rtc;
    }
    
    public boolean writeRoutePoint(double latitude, double longitude, String name) {
    	boolean rtc = false; 
  	    Date now = new Date();
  	    Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  	    String timestring = format.format(now);
  	    // Without a name, the point is labelled with the timestamp alone. Ampersands are replaced
  	    // first so the & inside &lt; and &gt; is not escaped again. For example, "A<B" becomes
  	    // "A&lt;B".
  	    if ((name == null) || (name.contentEquals(""))) { } else {
  	    	// escape XML special characters so the name cannot break the GPX markup
  	    	timestring = timestring + " " + name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  	    }
        try {
    	 	 writer.write("\n  <rtept lat=\"" + latitude + "\" lon=\"" + longitude + "\">\n" +
    			             "    <name>" + timestring + "</name>\n" +
 		                     "  </rtept>\n");
 		 rtc = true;
  	   	} catch (IOException e) {
		       e.printStackTrace();
	   	}
        return rtc;
    }
    
    public boolean closeRoutePointFile() {
    	boolean rtc = false;
        try {
   		     // These tags close the rte and gpx elements opened by the header.
   		     writer.write("\n</rte>\n</gpx>\n");
 		     writer.flush();
	 		 writer.close();
 		     rtc = true;
  	   	} catch (IOException e) {
	       e.printStackTrace();
    	}
        return rtc;
    }

}
