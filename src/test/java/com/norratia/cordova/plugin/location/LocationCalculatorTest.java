package com.norratia.cordova.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class LocationCalculatorTest {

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
    }

    @Test
    public void pointOutsideEveryStateHasNoState() {
        // Winnipeg, Canada
        assertNull(calc.getStateNameForCoords(new LatLng(49.9, -97.14)));
    }

    @Test
    public void textGivesDistanceDirectionFromPlaceAndItsState() {
        assertEquals("12 mi NE Springfield, IL", calc.getGeoLocationText("IL", new LatLng(39.925, -89.48)));
    }

    @Test
    public void textTakesNearestPlaceInTheGivenState() {
        LatLng inIndiana = new LatLng(40.0, -87.29);
        assertEquals("51 mi E Champaign, IL", calc.getGeoLocationText(null, inIndiana));
        assertEquals("62 mi W Indianapolis, IN", calc.getGeoLocationText("IN", inIndiana));
    }
}
