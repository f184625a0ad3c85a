/*
 * Drives a line-based upload session through cInternet. openConnection connects, loginAs sends
 * user and pass lines, uploadDirectory and uploadFile push files, and closeConnection sends quit
 * and disconnects. Each command method first checks that internet exists and reports isConnected.
 * The reply of its latest sendline is stored in LastMessage for getLastMessage.
 */
package com.example.voicetour;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class cServerConnection {

	private cInternet internet;
	private String LastMessage;
	
    public boolean openConnection() {
    	// build instance of cInternet
    	internet = new cInternet();
    	// open connection
    	if (internet.connect("upload-host.example",2002))
    		{    	
    		 return true;
    		}
    	return false;
    }
    
    public boolean loginAs(String user, String password) {
    	if (internet != null && internet.isConnected) {
    		LastMessage = internet.sendline("user " + user);
    		LastMessage = internet.sendline("pass " + password);
    		// Only the error flag left after the pass line decides the result. The reply to the
    		// user line is overwritten.
    		return !internet.isError;
    	} 
    	return false;
    }

    public boolean closeConnection() {
    	if (internet != null && internet.isConnected) {
    		LastMessage = internet.sendline("quit");
    		if (internet.disconnect())
    		{
    			return true;
    		}
     	}    	
    	return false;
    }
    
	/**
	 * Each subdirectory is entered by its own name, its entries are uploaded, and then it is left
	 * with "..", so the server side mirrors the local tree. When listFiles returns null, nothing
	 * is uploaded, but the directory changes still happen.
	 */
	public void uploadDirectory(File dir, String name) {
		
		// change to sub directory name
		if (name != null) changeDirectory(name);
		
		// upload all files from the given directory to the server
		File[] files = dir.listFiles();
		if (files != null) {
		  for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				uploadDirectory(files[i], files[i].getName());
			} else {
				uploadFile(files[i]);
			}
		  }
		}
		
		// change back to parent directory
		if (name != null) changeDirectory("..");
		
	}
	
	public boolean changeDirectory(String dir) {
		boolean rtc = false;
	    if (internet != null && internet.isConnected) {
			LastMessage = internet.sendline("change-dir " + dir);
			// True as soon as the line is sent, whatever the reply.
			rtc = true;
		}
		return rtc;
	}
	
	public boolean uploadFile(File filename) {
		boolean rtc = false;
		// Read once and used both for the file-size line and as the loop bound.
		long size = filename.length();
		
	    if (internet != null && internet.isConnected) {
			LastMessage = internet.sendline("open-file " + filename.getName());
			LastMessage = internet.sendline("file-size " + size);

		    // try to open the selected file; it is closed again when the transfer ends
		    try (FileInputStream fstream = new FileInputStream(filename))
		    {
		      DataInputStream in = new DataInputStream(fstream);
		      
		      // set the max progress bar value to the number of characters of the file
		      VoiceTour.progressdialog.setMax((int)size);
		      
		      // send all characters, stop on a read error, which fails the upload
		      int i;
		      // One read and one sendCharacter per byte, with the progress bar set before each.
		      for (i=0; i<size; i++)
		      {
		    	  try {
						VoiceTour.progressdialog.setProgress(i);
			    		  internet.sendCharacter(in.read());
		    	  } catch (IOException e) {
		    		  break;
		    	  }
		      }
		      // True only if the loop ran all size iterations. A read error breaks out early and
		      // leaves i below size.
		      rtc = i == size;
		     } catch (IOException e1) {
			    e1.printStackTrace();
			 }
		
		    // the file transfer is done -> send close-file command
			LastMessage = internet.sendline("close-file");
		
		} else {
			// Clearing internet makes every later command return false until openConnection builds
			// a new one.
			internet = null;
		}
		
		return rtc;
	}
	
	public String getLastMessage() {
		return LastMessage;
	}
}
