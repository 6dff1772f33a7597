/*
 * Loads two pipe-separated resource files once, in the lazily built singleton's constructor, into
 * parallel lists: state codes with their polygon rings, and place rows with their latitude and
 * longitude. getStateNameForCoords tests the point against each state's rings in file order and
 * returns the first state that contains it. getGeoLocationText picks the nearest place, preferring
 * places in the given state, and adds the rounded distance and a compass direction. The lists are
 * filled only in the constructor and never changed afterwards.
 */
package com.norratia.cordova.plugin.location;

import com.google.android.gms.maps.model.LatLng;
import com.norratia.cordova.plugin.AppLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Finds the US state of coordinates in simplified state polygons, and describes coordinates from the nearest place.
 */
public class LocationCalculator
{
    private static final String STATES_FILE = "states.txt"; // ST|lon,lat lon,lat ...|<next ring>
    private static final String PLACES_FILE = "places.txt"; // name|ST|lat|lon
    /**
     * Eight compass points clockwise from north, 45 degrees apart, indexed by the rounded bearing
     * in getGeoLocationText.
     */
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final double EARTH_RADIUS_MI = 3958.8;

    private static final String TAG = LocationCalculator.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    private static LocationCalculator mInstance;
    /**
     * Synchronized so concurrent first calls build one instance; the first caller pays for reading
     * and parsing both files, and if the constructor throws, mInstance stays null and the next
     * call tries again.
     */
    public static synchronized LocationCalculator getLocationCalculator() {
        if (mInstance == null) {
            mInstance = new LocationCalculator();
        }
        return mInstance;
    }

    /**
     * Parallel with mStateRings: index s in one list belongs with index s in the other.
     */
    private final List<String> mStates = new ArrayList<>();
    private final List<double[][]> mStateRings = new ArrayList<>(); // rings of {lon0, lat0, lon1, lat1, ...}
    /**
     * Each entry is a whole split place line (name, state, lat, lon); mPlaceCoords holds the same
     * index's numbers, parsed once.
     */
    private final List<String[]> mPlaces = new ArrayList<>();
    private final List<double[]> mPlaceCoords = new ArrayList<>();

    private LocationCalculator() {
        for (String line : readLines(STATES_FILE)) {
            String[] parts = line.split("\\|");
            // Part 0 is the state code, so a line with n parts gives n - 1 rings; a line with a
            // code and no rings gives an empty array, and that state never matches.
            double[][] rings = new double[parts.length - 1][];
            for (int r = 1; r < parts.length; r++) {
                // Splitting on space or comma flattens pairs into alternating values, e.g.
                // "-91.5,40.4 -87.5,41.7" becomes {-91.5, 40.4, -87.5, 41.7}, longitude first; a
                // malformed number throws and aborts the constructor.
                String[] points = parts[r].split("[ ,]");
                rings[r - 1] = new double[points.length];
                for (int i = 0; i < points.length; i++) {
                    rings[r - 1][i] = Double.parseDouble(points[i]);
                }
            }
            mStates.add(parts[0]);
            mStateRings.add(rings);
        }
        for (String line : readLines(PLACES_FILE)) {
            String[] parts = line.split("\\|");
            mPlaces.add(parts);
            // Places keep latitude before longitude, the reverse of state rings; a line with fewer
            // than four parts throws here.
            mPlaceCoords.add(new double[] {Double.parseDouble(parts[2]), Double.parseDouble(parts[3])});
        }
    }

    /**
     * Any failure, including a missing resource, is logged, and the lines read so far (possibly
     * none) are returned, so the calculator can still be built with empty lists.
     */
    private static List<String> readLines(String file) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                LocationCalculator.class.getResourceAsStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Empty lines are skipped so they never reach the parsers, where they would split
                // into a single empty part.
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        catch (Throwable t) {
            log.error("readLines | " + file + " | catch: " + t.getMessage(), t);
        }
        return lines;
    }

    /**
     * @return postal abbreviation of the state containing the coordinates (even-odd rule over all its rings),
     *         or null when outside every state
     */
    public String getStateNameForCoords(LatLng latLng) {
        double lon = latLng.longitude, lat = latLng.latitude;
        for (int s = 0; s < mStates.size(); s++) {
            // Parity is counted across all of a state's rings together, so a point inside both an
            // outer ring and a hole ring flips twice and ends outside.
            boolean inside = false;
            for (double[] ring : mStateRings.get(s)) {
                // Walks the edges from vertex j to vertex i, two doubles per vertex; j starts at
                // the last vertex so the closing edge is included, e.g. a ring of length 8 visits
                // edges (6,0), (0,2), (2,4), (4,6).
                for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
                    // An edge counts when one end is strictly above the point's latitude and the
                    // other is not, and the edge crosses that latitude east of the point; the
                    // straddle test also keeps the divisor from being zero.
                    if ((ring[i + 1] > lat) != (ring[j + 1] > lat)
                            && lon < (ring[j] - ring[i]) * (lat - ring[i + 1]) / (ring[j + 1] - ring[i + 1]) + ring[i]) {
                        inside = !inside;
                    }
                }
            }
            // The first matching state in file order wins, so a point that two polygons both claim
            // goes to the earlier line.
            if (inside) {
                return mStates.get(s);
            }
        }
        return null;
    }

    /**
     * Describe the coordinates from the nearest place, in the given state when the place list has one there,
     * e.g. "12 mi NE Springfield, IL".
     *
     * @return location text, or null without coordinates or places
     */
    public String getGeoLocationText(String stateName, LatLng latLng) {
        if (latLng == null || mPlaces.isEmpty()) {
            return null;
        }
        // nearest = -1 means nothing has been chosen yet, so the first place is always taken and
        // minDist is never read before it is set.
        int nearest = -1;
        double minDist = 0;
        boolean nearestInState = false;
        for (int p = 0; p < mPlaces.size(); p++) {
            double dist = distanceMi(mPlaceCoords.get(p), latLng);
            // With a null stateName, equals is false for every place, so the plain nearest place
            // wins.
            boolean inState = mPlaces.get(p)[1].equals(stateName);
            // A place replaces the pick when none is chosen yet, when it is the first in-state
            // place after out-of-state ones, or when it is closer within the same class; e.g. with
            // "IL", a place 20 mi away in IL beats one 3 mi away in IN.
            if (nearest < 0 || inState && !nearestInState || inState == nearestInState && dist < minDist) {
                nearest = p;
                minDist = dist;
                nearestInState = inState;
            }
        }
        String[] place = mPlaces.get(nearest);
        double[] from = mPlaceCoords.get(nearest);
        // Initial bearing from the place to the coordinates, in degrees from north; atan2 keeps it
        // between -180 and 180.
        double lat1 = Math.toRadians(from[0]), lat2 = Math.toRadians(latLng.latitude);
        double dLon = Math.toRadians(latLng.longitude - from[1]);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        // Rounding bearing / 45 gives -4..4, and & 7 folds negatives into 0..7: -90 degrees gives
        // -2, and -2 & 7 is 6, "W"; both 180 and -180 land on 4, "S".
        String direction = DIRECTIONS[(int) Math.round(bearing / 45) & 7];
        // Locale.US keeps the digits ASCII; the distance is rounded to whole miles, so a place
        // under half a mile away reads "0 mi".
        return String.format(Locale.US, "%d mi %s %s, %s", Math.round(minDist), direction, place[0], place[1]);
    }

    /** Great-circle distance in miles from {lat, lon} to the coordinates. */
    private static double distanceMi(double[] from, LatLng to) {
        double dLat = Math.toRadians(to.latitude - from[0]), dLon = Math.toRadians(to.longitude - from[1]);
        // Haversine: h is the squared half-chord, and 2 * R * asin(sqrt(h)) turns it into arc
        // length.
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_MI * Math.asin(Math.sqrt(h));
    }
}
