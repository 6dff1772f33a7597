/*
 * Plain JUnit tests of LocationCalculator. getStateNameForCoords returns the state whose polygon
 * holds a point, or null. getGeoLocationText describes a point by its distance and compass
 * direction from the nearest place, limited to the given state when one is given.
 */
package com.norratia.cordova.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class LocationCalculatorTest {

    /**
     * One shared instance from getLocationCalculator serves every test.
     */
    private final LocationCalculator calc = LocationCalculator.getLocationCalculator();

    @Test
    public void pointOnAStatesSecondPolygonIsInThatState() {
        // Marquette, on Michigan's Upper Peninsula
        assertEquals("MI", calc.getStateNameForCoords(new LatLng(46.54, -87.40)));
    }

    @Test
    public void pointsEitherSideOfABorderLandInTheirOwnStates() {
        // the Illinois/Indiana border runs along 87.53 W here; each point is about 20 km from it
        assertEquals("IL", calc.getStateNameForCoords(new LatLng(40.0, -87.77)));
        assertEquals("IN", calc.getStateNameForCoords(new LatLng(40.0, -87.29)));
        // city centres within a few km of a border, beside the national border or on a coast or island
        assertEquals("MO", calc.getStateNameForCoords(new LatLng(38.6270, -90.1994))); // St. Louis
        assertEquals("OH", calc.getStateNameForCoords(new LatLng(39.1031, -84.5120))); // Cincinnati
        assertEquals("IN", calc.getStateNameForCoords(new LatLng(38.2776, -85.7372))); // Jeffersonville
        assertEquals("ND", calc.getStateNameForCoords(new LatLng(46.8772, -96.7898))); // Fargo
        assertEquals("GA", calc.getStateNameForCoords(new LatLng(32.4610, -84.9877))); // Columbus
        assertEquals("TX", calc.getStateNameForCoords(new LatLng(31.7619, -106.4850))); // El Paso
        assertEquals("TX", calc.getStateNameForCoords(new LatLng(27.5036, -99.5076))); // Laredo
        assertEquals("MS", calc.getStateNameForCoords(new LatLng(30.3674, -89.0928))); // Gulfport
        assertEquals("FL", calc.getStateNameForCoords(new LatLng(24.5551, -81.7800))); // Key West
    }

    @Test
    public void pointOutsideEveryStateHasNoState() {
        // Winnipeg, Canada
        assertNull(calc.getStateNameForCoords(new LatLng(49.9, -97.14)));
    }

    @Test
    public void textGivesDistanceDirectionFromPlaceAndItsState() {
        assertEquals("12 mi NE Springfield, IL", calc.getGeoLocationText("IL", new LatLng(39.925, -89.48)));
        // A point on the place itself still gets a direction: 0 mi with NE.
        assertEquals("0 mi NE El Paso, TX", calc.getGeoLocationText("TX", new LatLng(31.7619, -106.4850)));
    }

    @Test
    public void textTakesNearestPlaceInTheGivenState() {
        LatLng inIndiana = new LatLng(40.0, -87.29);
        // With no state the nearest place anywhere wins, Champaign at 51 mi, though the point is
        // in Indiana; with "IN" only Indiana places count, giving Indianapolis at 62 mi.
        assertEquals("51 mi E Champaign, IL", calc.getGeoLocationText(null, inIndiana));
        assertEquals("62 mi W Indianapolis, IN", calc.getGeoLocationText("IN", inIndiana));
    }
}
