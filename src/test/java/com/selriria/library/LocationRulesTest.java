/*
 * Checks the Address parsing, blank and street rules, and the UserSettings reverse-geocoder cycle.
 * An address is parsed either from an XML element or from a comma line that starts with a latitude
 * and longitude. A bare Address is then filled field by field, and its blank() result is checked
 * after each step.
 */
package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selriria.library.domain.Address;
import com.selriria.library.domain.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The address rules the location screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    @Test
    public void addressParsingAndBlankChecks() {
        // Each child element fills one field, and toString joins them as number and street, city,
        // then state and zip separated by a space.
        Address a = Address.factory("<address><streetNumber>12</streetNumber><streetName>Main St</streetName><city>Phoenix</city>"
                + "<state>AZ</state><zipCode>85004</zipCode><latitude>33.4</latitude><longitude>-112.0</longitude></address>");
        assertEquals("12 Main St, Phoenix, AZ 85004", a.toString());
        assertEquals(33.4, a.getLatLng().latitude, 1e-9);
        // In the comma form the first two parts are latitude and longitude, then "7 Oak St" splits
        // into number 7 and name Oak St.
        Address c = Address.factory("33.1,-112.2, 7 Oak St, Mesa");
        assertEquals("7", c.getStreetNumber());
        assertEquals("Oak St", c.getStreetName());
        assertEquals("-112.2", c.getLongitude());
        // A latitude alone leaves every street field empty, so the address is blank.
        assertTrue(Address.factory("33.1").blank());
        Address s = new Address();
        s.setState("AZ");
        assertTrue(s.blank()); // a state alone counts as blank
        assertNull(s.toString());
        s.setStreet("Main");   // no number: nothing set
        assertTrue(s.blank());
        // setStreetName turns the hyphen into a space and, unlike setStreet without a number,
        // makes the address non-blank.
        s.setStreetName("1st-Ave");
        assertFalse(s.blank());
        assertEquals("1st Ave", s.getStreetName());
    }

    @Test
    public void nextGeocoderCyclesThroughTheServices() {
        UserSettings u = new UserSettings();
        // A new UserSettings starts at 1, and nextRevGeoCoder steps by one; from 1, three calls
        // wrap back to 1, so the cycle here has three values.
        assertEquals(Integer.valueOf(1), u.getAutoReverseGeocoder());
        u.nextRevGeoCoder();
        assertEquals(Integer.valueOf(2), u.getAutoReverseGeocoder());
        u.nextRevGeoCoder();
        u.nextRevGeoCoder();
        assertEquals(Integer.valueOf(1), u.getAutoReverseGeocoder());
    }
}
