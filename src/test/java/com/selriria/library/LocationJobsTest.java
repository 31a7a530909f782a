package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;


import com.selriria.library.activity.detail.SetLocation;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.view.CrossHair;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;

import stubs.host.HostGeocoder;
import stubs.server.Store;

/** A report's location (SetLocation, EditLocation, reverse geocoding, copy-from, Phoenix service). */
public class LocationJobsTest extends AppTest {

    /** Signs in, starts a new report of that type with the device at lat,lon and opens its Location screen. */
    private Activity openLocation(String type, double lat, double lon) {
        // Sign-in comes first because the report types only appear once the user is signed in.
        signIn("jane", "secret");
        // The position is set before the taps, so the Location screen opens with that fix already
        // known.
        host.location(lat, lon).tap("recordType").tap(type).tap("fo_new_button").tap("value");
        return host.current();
    }

    /** The value of that detail in the last report of that type the backend received. */
    private String uploaded(String type, String detailType) {
        // v is overwritten on every match, so the value kept is the last one in the store's
        // iteration order; null if nothing matched.
        String v = null;
        for (stubs.server.Store.Report r : backend.store().reports.values())
            if (type.equals(r.get("reportType")))
                for (stubs.server.Store.Detail d : r.details)
                    if (detailType.equals(d.detailType))
                        v = d.value;
        return v;
    }

    private String screen() {
        return host.screenText();
    }

    @Test
    public void setLocationFromTheMap() {
        Activity a = openLocation("Hydrant Repair", 33.4300, -112.0500);
        host.menu("update");
        assertTrue(screen().contains("850 Elm St"));
        // The Location screen edits the working report type's current detail, so its address is
        // read from there.
        Location loc = (Location) ((AppOrderApplication) a.getApplication()).getWorkingReportType().getCurrent();
        assertEquals("850 Elm St, Phoenix, Arizona 85034", loc.getAddress().toString());
    }

    @Test
    public void copyLocationFromNearbyRecord() {
        openLocation("Hydrant Repair", 33.4490, -112.0738);
        host.menu("update");
        host.menu("List");
        assertTrue(screen().contains("Hydrant 860"));
        host.tap("Hydrant 860");
        assertTrue(screen().contains("[menu] Select | Cancel")); // ViewReport in select mode
        host.menu("select");
        assertTrue(screen().contains("850 Elm St, Phoenix, AZ 85034")); // the record's own address
        host.tap("Submit");
        assertTrue(screen().contains("received"));
        // The store keeps ids, so the report type and detail type go by id here, not by the names
        // tapped on screen.
        String v = uploaded("852", "853");
        // v is the failure message, so a failing run shows what was uploaded.
        assertTrue(v, v.contains("<streetNumber>850</streetNumber><streetName>Elm St</streetName>") && v.contains("<latitude>33.43</latitude>") && v.contains("<copyFrom>860</copyFrom>"));
    }

    @Test
    public void setCoordinates() {
        openLocation("Hydrant Repair", 33.4300, -112.0500);
        host.menu("update").back();
        host.tap("Coordinates");
        host.tap("setCoordinates");
        // 33.4300,-112.0500 shows as 33.43,-112.05, without trailing zeros.
        assertTrue(screen().contains("33.43,-112.05"));
        host.back();
        host.tap("Submit");
        assertEquals("33.43,-112.05", uploaded("852", "856"));
    }

    @Test
    public void editAddressInTheDialog() {
        openLocation("Hydrant Repair", 33.4300, -112.0500);
        host.menu("editAddr");
        screen();
        host.type("number", "5").type("street", "Oak St").type("city", "Phoenix").type("zipCode", "85004"); // the state stays the geocoder's
        host.tap("setAddressGPS"); // asks Google for the address's coordinates
        assertTrue(screen().contains("5 Oak St, Phoenix, Arizona 85004"));
        Location loc = (Location) ((AppOrderApplication) host.current().getApplication()).getWorkingReportType().getCurrent();
        // These differ from the device's 33.43,-112.05, so the coordinates come from the typed
        // address and not from the fix.
        assertEquals("33.46,-112.07", loc.getAddress().getLatitude() + "," + loc.getAddress().getLongitude()); // found by Google's geocoding
    }

    /** The cross hair's lines cross at the middle of the map, which is taller than wide. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void crossHairCentresOnTheMap() {
        openLocation("Hydrant Repair", 33.4300, -112.0500);
        View v = find(host.current().getWindow().getDecorView());
        // The 20-pixel margin fails a near-square layout; the message gives the measured size.
        assertTrue(v.getWidth() + "x" + v.getHeight(), v.getHeight() > v.getWidth() + 20);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // x = 3, near the left edge, checks that the line spans the width. A transparent pixel is
        // 0, so anything non-zero was drawn.
        assertTrue(b.getPixel(3, v.getHeight() / 2) != 0); // the horizontal line at mid-height
        assertTrue(b.getPixel(v.getWidth() / 2, v.getHeight() - 3) != 0); // the vertical line down to the bottom
    }

    /**
     * Depth-first over the view tree: the first CrossHair in child order, or null if there is
     * none.
     */
    private static View find(View v) {
        if (v instanceof CrossHair)
            return v;
        // The instanceof test in the loop condition lets a leaf view skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i));
            if (f != null)
                return f;
        }
        return null;
    }

    /** Before the device has a fix the map centres on the app's default position; the typed address stays. */
    @Test
    public void noFixYetKeepsTheTypedAddress() {
        // Without a host.location call the device has no fix.
        signIn("jane", "secret");
        host.tap("recordType").tap("Hydrant Repair").tap("fo_new_button").tap("value");
        host.menu("editAddr");
        // setAddress keeps the typed address without a coordinate lookup; back leaves the dialog.
        host.type("number", "7").type("street", "Elm St").type("city", "Phoenix").tap("setAddress").back();
        assertTrue(screen(), screen().contains("7 Elm St"));
    }

    @Test
    public void phoenixLocationService() {
        openLocation("Graffiti Busters", 33.4490, -112.0738);
        // This report type opens its own screen class, not the general one.
        assertEquals("SetLocationPhoenixGraffitiBusters", host.current().getClass().getSimpleName());
        host.menu("update");
        String s = screen();
        assertTrue(s.contains("1 Central Ave, Phoenix, Arizona 85004"));
    }

    @Test
    public void reverseGeocoderChoiceAndFallback() {
        Activity a = openLocation("Hydrant Repair", 33.4300, -112.0500);
        AppOrderApplication app = (AppOrderApplication) a.getApplication();
        UserSettings settings = app.getSettings(app.getStartupData().getUser());
        Location loc = (Location) app.getWorkingReportType().getCurrent();
        // auto: Google answers; with no geocoder on the device, Yahoo answers and becomes the choice
        assertEquals("12 Main St, Phoenix, Arizona 85004", loc.getAddressFromWebService(a, 33.4484, -112.0740));
        // Google's answer leaves the automatic choice at 1.
        assertEquals(Integer.valueOf(1), settings.getAutoReverseGeocoder());
        // The geocoder's presence is static host state, so the finally block restores it even if
        // the assertion fails.
        HostGeocoder.setPresent(false);
        // Each lookup starts from a reset location, so an earlier answer cannot stand in for it.
        loc.reset(a);
        try {
            assertEquals("5 Oak St, Phoenix, Arizona 85004", loc.getAddressFromWebService(a, 33.4600, -112.0700));
        } finally {
            HostGeocoder.setPresent(true);
        }
        // Yahoo answered, so it is now the automatic choice.
        assertEquals(Integer.valueOf(2), settings.getAutoReverseGeocoder());
        settings.setReverseGeocoder(3); // GeoNames
        loc.reset(a);
        assertEquals("200 Maple Ave, Phoenix, Arizona 85003", loc.getAddressFromWebService(a, 33.4510, -112.0800));
        loc.reset(a);
        assertNull(loc.getAddressFromWebService(a, 40.0, -100.0)); // not in the table: no fallback when chosen
        // After a failed lookup the street name reads "unknown".
        assertEquals("unknown", loc.getAddress().getStreetName());
    }

    /** The screen turned n times in a row (each turn recreates it), so before its map is ready. */
    private void turn(int n) {
        // All the recreations happen before settle, so each new screen is recreated before its map
        // is ready.
        for (int i = 0; i < n; i++)
            host.current().recreate();
        host.settle();
    }

    @Test
    public void turningTheScreenBeforeItsMapIsReady() {
        openLocation("Hydrant Repair", 33.4490, -112.0738);
        host.menu("update");
        turn(1); // the address and the records to copy from again
        assertTrue(screen(), screen().contains("1 Central Ave, Phoenix, Arizona 85004") && screen().contains("| List |"));
        // Two turns in a row, the second before the first screen's map is ready.
        turn(2);
        assertTrue(screen(), screen().contains("1 Central Ave, Phoenix, Arizona 85004") && screen().contains("| List |"));
        host.menu("editAddr");
        turn(1); // the address dialog comes back with the new screen's location
        host.type("number", "7").type("street", "Elm St").tap("setAddress");
        assertTrue(screen(), screen().contains("7 Elm St, Phoenix"));
    }

    @Test
    public void turningThePhoenixScreenBeforeItsMapIsReady() {
        openLocation("Graffiti Busters", 33.4490, -112.0738);
        host.menu("update");
        turn(1);
        assertTrue(screen(), screen().contains("1 Central Ave, Phoenix, Arizona 85004"));
        turn(2);
        assertTrue(screen(), screen().contains("1 Central Ave, Phoenix, Arizona 85004"));
    }

    /** No stored address, no default from the server and no fix: Update asks for the address. */
    @Test
    public void noPositionAtAll() {
        // Removing both coordinates from the startup data leaves the server with no default
        // position.
        Element startup = backend.store().apps.get("1").startup;
        startup.removeChild(Store.child(startup, "latitude"));
        startup.removeChild(Store.child(startup, "longitude"));
        signIn("jane", "secret");
        // No host.location here, so there is no fix either.
        host.tap("recordType").tap("Hydrant Repair").tap("fo_new_button").tap("value");
        host.menu("update");
        assertTrue(screen(), screen().contains("[street]"));
    }

    /** The map screen, left, hears no more fixes; opened with the permission denied for good, it asks once. */
    @Test
    public void leavingTheMapAndDenyingThePermission() throws Exception {
        openLocation("Hydrant Repair", 33.4490, -112.0738);
        host.back();
        // Only listeners still registered are listed; none of them may be the closed SetLocation
        // screen.
        for (LocationListener l : shadowOf((LocationManager) host.current().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners())
            assertFalse(l instanceof SetLocation);
        // With the permission denied, opening the screen again must not grant it.
        host.deny().tap("value");
        assertEquals(PackageManager.PERMISSION_DENIED, host.current().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /** A record picked while offline is fetched once, not again on each later return to the screen. */
    private void pickOffline(String type) {
        openLocation(type, 33.4490, -112.0738);
        // Going offline after the pick but before select makes the record's fetch fail.
        host.menu("update").menu("List").tap("Hydrant 860").offline().menu("select");
        // Leaving for settings and coming back returns to the screen; a second fetch would show a
        // second toast.
        host.menu("settings").back();
        assertEquals(host.toasts().toString(), 1, host.toasts().stream().filter("Connectivity issue."::equals).count());
    }

    @Test
    public void recordPickedOfflineIsFetchedOnce() {
        pickOffline("Hydrant Repair");
    }

    @Test
    public void recordPickedOfflineOnThePhoenixScreenIsFetchedOnce() {
        // The refersTo gives this type's location detail a record type to pick from, which the
        // pick below needs.
        Element dt = backend.store().reportTypes.get("870").detailTypes.get("91166");
        dt.appendChild(dt.getOwnerDocument().createElement("refersTo")).setTextContent("850");
        pickOffline("Graffiti Busters");
    }

    /** The location service (report type 1585) unreachable after an answer: an error, not the old answer. */
    @Test
    public void phoenixServiceFailingAfterAnAnswer() {
        // The map key, rt.id and the definition's id attribute are all changed, so the three agree
        // on 1585.
        Store.RType rt = backend.store().reportTypes.remove("870");
        rt.id = "1585";
        rt.def.setAttribute("id", "1585");
        backend.store().reportTypes.put("1585", rt);
        openLocation("Graffiti Busters", 33.4490, -112.0738);
        host.menu("update");
        // The first update gets an answer and shows its OK dialog.
        assertTrue(screen(), screen().contains("OK"));
        // Dismiss the dialog, go offline and update again; the earlier answer must not be shown.
        host.tap("ok").offline().menu("update");
        assertTrue(screen(), screen().contains("There was an error getting the location data."));
    }
}
