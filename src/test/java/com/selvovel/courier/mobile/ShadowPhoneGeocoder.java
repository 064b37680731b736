package com.selvovel.courier.mobile;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The phone's geocoder for tests and the start: every Geocoder answers the addresses set last. */
@Implements(Geocoder.class)
public class ShadowPhoneGeocoder {
    private static List<Address> next = new ArrayList<>();

    public static void answerNext(List<Address> addresses) {
        next = addresses;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(next.subList(0, Math.min(maxResults, next.size())));
    }
}
