/*
 * Stand-in for the platform's geocoding service under Robolectric (whose ShadowGeocoder answers
 * an empty list): getFromLocation answers the places nearest to the point, from a small list.
 */
package com.brasato.streamza;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlacesGeocoder {

    /**
     * Latitude, longitude and the address lines of each place.
     */
    private static final Object[][] PLACES = {
            {47.3769, 8.5417, new String[]{"Bahnhofplatz 1", "8001 Zürich", "Switzerland"}},
            {46.9480, 7.4474, new String[]{"Bundesplatz 3", "3005 Bern", "Switzerland"}},
            {48.8584, 2.2945, new String[]{"Champ de Mars, 5 Avenue Anatole France", "75007 Paris", "France"}},
            {51.5007, -0.1246, new String[]{"Westminster", "London SW1A 0AA", "United Kingdom"}},
            {40.7484, -73.9857, new String[]{"20 W 34th St", "New York, NY 10001", "United States"}},
    };

    /**
     * Latitude and longitude are not range-checked here, unlike the platform Geocoder, which
     * throws IllegalArgumentException outside -90..90 and -180..180; any point, however far away,
     * gets the nearest of the five listed places.
     */
    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        List<Object[]> places = new ArrayList<>(List.of(PLACES));
        places.sort(Comparator.comparingDouble(place -> distance(latitude, longitude, place)));
        List<Address> addresses = new ArrayList<>();
        for (Object[] place : places.subList(0, Math.min(maxResults, places.size()))) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude((Double) place[0]);
            address.setLongitude((Double) place[1]);
            String[] lines = (String[]) place[2];
            for (int i = 0; i < lines.length; i++) {
                address.setAddressLine(i, lines[i]);
            }
            addresses.add(address);
        }
        return addresses;
    }

    private static float distance(double latitude, double longitude, Object[] place) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, (Double) place[0], (Double) place[1], result);
        return result[0];
    }
}
