/*
 * Checks cLocations' static helpers without an Android runtime: distance in metres, bearing in
 * degrees, the nearest-place search and deletion. nearestLocation and deleteLocation read and
 * change the static nLocations, which each constructor call raises by one, so the tests zero it
 * first.
 */
package com.example.voicetour;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the tour rests on: distance, bearing and the nearest place. */
public class LocationRulesTest {
	@Test
	public void distanceIsAlongTheEarthsSurfaceInMetres() {
		// The expected value equals 2π·6378137/360, one degree of arc on a sphere of that radius.
		assertEquals(111319.5, cLocations.distance(50, 7, 51, 7), 0.5);
		assertEquals(0, cLocations.distance(50.9412, 6.957, 50.9412, 6.957), 1e-6);
	}

	@Test
	public void bearingIsTheHeadingFromTheSecondPointToTheFirst() {
		// The arguments are (lat1, lon1, lat2, lon2), and the result is the heading from the
		// second point to the first: first point north gives 0, east gives 90.
		assertEquals(0, cLocations.bearing(50.001, 7, 50, 7), 1e-9);
		assertEquals(90, cLocations.bearing(50, 7.001, 50, 7), 1e-9);
		assertEquals(180, cLocations.bearing(50, 7, 50.001, 7), 1e-9);
		assertEquals(270, cLocations.bearing(50, 7, 50, 7.001), 1e-9);
		// The longitude step is divided by cos(latitude), so the east step equals the north step
		// in metres and the heading is 45.
		assertEquals(45, cLocations.bearing(50.001, 7 + 0.001 / Math.cos(50.001 / 180 * Math.PI), 50, 7), 1e-6);
	}

	@Test
	public void nearestLocationSkipsInactivePlacesUnlessAsked() {
		cLocations.nLocations = 0;
		cLocations[] places = {
				new cLocations("Dom", 1, 50.9412, 6.957, 30, "", "dom.mp3"),
				new cLocations("Rathaus", 0, 50.938, 6.959, 30, "", "rathaus.mp3") };
		// The point is 11.1 m from Rathaus, but an inactive place is skipped unless the last
		// argument is true, so Dom at index 0 wins.
		assertEquals(0, cLocations.nearestLocation(places, 50.9379, 6.959, false));
		assertEquals(1, cLocations.nearestLocation(places, 50.9379, 6.959, true));
		// mindistance keeps the distance found by the last search: 0.0001° of latitude is about
		// 11.1 m.
		assertEquals(11.1, cLocations.mindistance, 0.1);
		cLocations.nLocations = 0;
		// With nLocations at 0 no entry is searched and -1 comes back.
		assertEquals(-1, cLocations.nearestLocation(places, 50.9379, 6.959, true));
	}

	@Test
	public void deleteLocationShiftsTheLaterPlacesDown() {
		cLocations.nLocations = 0;
		cLocations[] places = {
				new cLocations("A", 1, 50, 7, 30, "", ""),
				new cLocations("B", 1, 50, 7, 30, "", ""),
				new cLocations("C", 1, 50, 7, 30, "", "") };
		cLocations.deleteLocation(places, 0);
		assertEquals(2, cLocations.nLocations);
		assertEquals("B", cLocations.getLocationDescription(places, 0));
		assertEquals("C", cLocations.getLocationDescription(places, 1));
	}
}
