/*
 * Holds one announcement, a description plus an audio file name, and keeps a static count of
 * announcements shared by all callers. Callers keep the records in an array filled from index 0,
 * and nAnnouncements marks how many leading slots are in use; each constructor call raises the
 * count, so creating a record is also what registers it. Static helpers read and write fields by
 * index, delete by index or by description by shifting later entries left, and save or load the
 * leading records as VoiceTour, announcement, description and url XML elements.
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

public class cAnnouncements {
	
    private String Announcement;
    private String AnnouncementFile;
    /**
     * Number of used leading slots in the caller's array; raised by each construction and lowered
     * by each delete, and never reset in this class, so loading into a non-empty set adds to it.
     */
    public static int nAnnouncements = 0;
  
    cAnnouncements()
    {
        // Construction is what counts a record, so a record created and then discarded still
        // raises nAnnouncements.
        nAnnouncements++;
    }
    cAnnouncements(String announcement, String announcementfile)
    {
        this();
        setMembers(announcement,announcementfile);
    }

    private void setMembers(String announcement, String announcementfile)
    {
        this.Announcement = announcement;
        this.AnnouncementFile = announcementfile;
    }

    /**
     * The accessors act on the given array and index rather than on this; idx must address a
     * filled slot.
     */
    public static String getAnnouncement(final cAnnouncements[] sites, final int idx)
    {
        return sites[idx].Announcement;
    }
    public static void setAnnouncement(final cAnnouncements[] sites, final String announcement, final int idx)
    {
        sites[idx].Announcement = announcement;
    }
    public static String getAnnouncementFile(final cAnnouncements[] sites, final int idx)
    {
        return sites[idx].AnnouncementFile;
    }
    public static void setAnnouncementFile(final cAnnouncements[] sites, final String announcementfile, final int idx)
    {
        sites[idx].AnnouncementFile = announcementfile;
    }

    /**
     * Löschen einer Announcement
     */
    public static void deleteAnnouncement(cAnnouncements[] sites, int idx) {
        // Entries after idx move one slot left and the count drops by one; e.g. with 4 records,
        // deleting index 1 copies 2 to 1 and 3 to 2 and leaves nAnnouncements at 3, with the last
        // slot still holding its reference.
        int n = nAnnouncements;
        for (int j=idx;j<n-1;j++) {
            sites[j]=sites[j+1];
        }
        nAnnouncements--;
    }
    public static void deleteAnnouncement(cAnnouncements[] sites, String announcement) {
        int n = nAnnouncements;
        // Only the first record whose description equals the text exactly is removed; if none
        // matches, nothing changes.
        for (int i=0;i<n;i++)
            if (sites[i].Announcement.contentEquals(announcement)) {
                for (int j=i;j<n-1;j++) {
                    sites[j]=sites[j+1];
                }
                nAnnouncements--;
                break;
            }
    }


    /**
     * Gesamte Announcement-Struktur in einer XML-Datei sichern
     *
     * @param announcements - Struktur mit Durchsagen
     * @param path  - Pfad in dem gespeichert werden soll
     * @param filename - Filename
     * @return  - true bei Erfolg
     */
    public static boolean saveAnnouncements(final cAnnouncements[] announcements, final File path, final String filename) {
        boolean rtc = false;
        // The file is created if missing; the output stream then writes it from the start,
        // replacing earlier content.
        File newxmlfile = new File(path, filename);
        try {
            newxmlfile.createNewFile();
        } catch (IOException e) {
            Log.e("IOException", "exception in saveAnnouncements() method");
        }
        FileOutputStream fileos = null;
        try {
            fileos = new FileOutputStream(newxmlfile);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "cannot create FileOutputStream");
        }
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fileos, "UTF-8");
            serializer.startDocument(null, true);
            // Indentation adds line breaks and spaces between tags; loadAnnouncements drops that
            // whitespace because each start tag clears its text buffer.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "VoiceTour");
            // Only the first nAnnouncements entries are written, in array order.
            for (int idx = 0; idx < nAnnouncements; idx++) {
                serializer.startTag(null, "announcement");

                serializer.startTag(null, "description");
                serializer.text(announcements[idx].Announcement);
                serializer.endTag(null, "description");

                serializer.startTag(null, "url");
                serializer.text(announcements[idx].AnnouncementFile);
                serializer.endTag(null, "url");

                serializer.endTag(null, "announcement");
            }
            serializer.endTag(null, "VoiceTour");
            serializer.endDocument();
            serializer.flush();
            fileos.close();
            // rtc becomes true only after every step up to closing the stream has succeeded.
            rtc = true;
        } catch (Exception e) {
            Log.e("Exception", "error occurred while creating xml file");
            try {
                fileos.close();
            } catch (Exception e2) {
            }
        }

        return rtc;
    }




    /**
     * Alle Durchsagen aus einer XML-Datei lesen
     *
     * @return - Anzahl der gelesenen Durchsagen
     */
    public static int loadAnnouncements(final cAnnouncements[] announcements, final File path, final String filename) {
        int rtc = 0;
        // The handler writes records into the caller's array from index 0 and counts filled slots
        // in idx.
        class MyXMLHandler extends DefaultHandler {
            public cAnnouncements[] cannouncements;

            private String des;
            private String url;
            /**
             * True between a start tag and the next end tag; only then is text collected.
             */
            private Boolean currentElement = false;
            private String currentValue = null;
            public int idx=0;       // nächster freier Index in cannouncements

            @Override
            public void startElement(String uri, String localName,
                                     String qName, Attributes attributes)
                    throws SAXException {
                currentElement = true;
                // Every start tag, the outer ones included, clears the buffer, so a description or
                // url holds only its own text.
                currentValue = "";
            }
            @Override
            public void endElement(String uri, String localName, String qName)
                    throws SAXException {
                currentElement = false;
                /** set value */
                if (localName.equalsIgnoreCase("description"))
                    des = currentValue;
                else if (localName.equalsIgnoreCase("url"))
                    url = currentValue;
                else if (localName.equalsIgnoreCase("announcement")) {
                    // A closing announcement tag builds the record from the last description and
                    // url seen, so a missing element reuses the previous record's value, or null
                    // for the first. The constructor also raises nAnnouncements: loading 3 records
                    // into an empty set yields idx 3 and a count of 3.
                    cannouncements[idx++] = new cAnnouncements(des, url);
                }

            }
            @Override
            public void characters(char[] ch, int start, int length)
                    throws SAXException {
                // All characters() calls after a start tag are collected, as a parser may split an
                // element's text. Text after an end tag, such as indentation, is ignored.
                if (currentElement) {
                    currentValue += new String(ch, start, length);
                }
            }
        }

        /** Catch the exception */
        try {
            /** Handling XML */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which endElement compares
            // against.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Externe Entities nicht auflösen, sofern der Parser das unterstützt
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                Log.w("SAXException", "external entity features not supported");
            }
            MyXMLHandler myXMLHandler = new MyXMLHandler();

            // Records go straight into the caller's array.
            myXMLHandler.cannouncements = announcements;

            xr.setContentHandler(myXMLHandler);
            File file = new File(path,filename);
            // try-with-resources closes the stream even when parsing throws.
            try (InputStream fIn = new FileInputStream(file)) {
                xr.parse(new InputSource(fIn));
            }

            // rtc is set only after a complete parse; a failure returns 0, while records stored
            // before it stay in the array and in nAnnouncements.
            rtc = myXMLHandler.idx;
        } catch (Exception e) {
            Log.e("Exception", "exception in loadAnnouncements() method");
        }
        return rtc;
    }


}
