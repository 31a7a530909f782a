/*
 * Drives the signed-in app through its home screen, drawer, settings and tools against the stub
 * backend. It checks both what the screen shows and the requests the backend logged. lastList
 * finds the newest report-list query, and count tallies logged requests by path so that a test can
 * compare before and after an action. drawer opens the home menu and taps a row, and app reaches
 * the running application for its settings and startup data. Every test signs in first, so each
 * request it checks comes after login.
 */
package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.selriria.library.activity.MenuButtons;
import com.selriria.library.activity.ReportList;
import com.selriria.library.activity.ReportMap;
import com.selriria.library.activity.Login;
import com.selriria.library.activity.TextViewer;
import com.selriria.library.activity.Tools;
import com.selriria.library.domain.UserSettings;

import org.junit.Test;

/** Navigation and configuration jobs, signed in as jane. */
public class NavigationJobsTest extends AppTest {

    /** The last report list request the server got. */
    String lastList() {
        // Walks an array copy of the logged requests and overwrites on each match, so the latest
        // match wins; the result is null if no list was ever requested.
        String last = null;
        for (String r : backend.requests.toArray(new String[0]))
            if (r.contains("report/getXmlList?")) last = r;
        return last;
    }

    /**
     * Matches path anywhere in the request text, so a query string counts too; tests compare
     * counts before and after an action rather than fixed totals.
     */
    long count(String path) {
        return backend.requests.stream().filter(r -> r.contains(path)).count();
    }

    /**
     * The drawer is reached through the home menu item, then the row with that label is tapped.
     */
    void drawer(String row) {
        host.menu("home");
        host.tap(row);
    }

    /**
     * Casts the current activity's application, so an activity must be showing.
     */
    AppOrderApplication app() {
        return (AppOrderApplication) host.current().getApplication();
    }

    @Test
    public void homeMenuAndDrawer() {
        signIn("jane", "secret");
        String s = host.screenText();
        for (String t : new String[] {"Field Reports", "Pothole", "My Open", "Nearby", "New", "Open", "Map", "Calendar"})
            assertTrue(t, s.contains(t));
        // The window background must equal the report type's hex backgroundColor parsed with a
        // leading "#".
        int bg = ((ColorDrawable) host.current().getWindow().getDecorView().getBackground()).getColor();
        assertEquals(android.graphics.Color.parseColor("#" + app().getReportType().getBackgroundColor()), bg);
        // The drawer shows the signed-in user's name in brackets on the Logout row.
        host.menu("home");
        assertTrue(host.screenText().contains("Logout [jane]"));
        host.tap("Tools");
        assertTrue(host.current() instanceof Tools);
    }

    @Test
    public void homeScreenChosenInSettings() {
        signIn("jane", "secret");
        drawer("Settings");
        host.tap("Map View").back();
        // Starting Login again routes straight to the home chosen in Settings, here the map.
        host.start(Login.class);
        assertTrue(host.current() instanceof ReportMap);
    }

    @Test
    public void switchReportType() {
        signIn("jane", "secret");
        // Choosing another type returns to the button home for it, so Open then lists only
        // Graffiti records.
        host.tap("Pothole").tap("Graffiti");
        assertTrue(host.current() instanceof MenuButtons);
        assertTrue(host.screenText().contains("North"));
        host.tap("Open");
        String s = host.screenText();
        assertTrue(s, s.contains("Tagged wall") && !s.contains("Deep hole by the school"));
    }

    @Test
    public void typeAndFilterFromAListHome() {
        signIn("jane", "secret");
        drawer("Settings");
        host.tap("List View").back();
        // A restart applies the List View home choice.
        host.restart();
        assertTrue(host.current() instanceof ReportList);
        drawer("Type [Pothole]");
        host.tap("Graffiti"); // the list, behind, hears of it
        String s = host.screenText();
        assertTrue(s, s.contains("Type [Graffiti]") && s.contains("New Graffiti Report") && s.contains("Tagged wall") && !s.contains("Deep hole by the school"));
        host.tap("Filter [North]").tap("South"); // Graffiti filters by zone
        s = host.screenText();
        // The South zone has no Graffiti reports in the stub data, which shows as 0 of 0.
        assertTrue(s, s.contains("Filter [South]") && s.contains("Graffiti - 0 of 0 results"));
    }

    @Test
    public void filterByScope() {
        signIn("jane", "secret");
        host.tap("My Open").tap("All");
        assertTrue(host.screenText().contains("All"));
        host.tap("Open");
        // The scope All is sent as scope=2 in the list query.
        assertTrue(lastList().contains("&scope=2"));
        assertTrue(host.screenText().contains("Cracked lane on Maple Ave"));
    }

    @Test
    public void sort() {
        signIn("jane", "secret");
        host.tap("Nearby").tap("Name Desc");
        assertTrue(host.screenText().contains("Name Desc"));
        host.tap("Open");
        // The sort label Name Desc reaches the server as sort=Name(desc).
        assertTrue(lastList(), lastList().contains("&sort=Name(desc)"));
    }

    @Test
    public void pickOwningRecords() {
        signIn("jane", "secret");
        host.tap("Pothole").tap("Job Notes");
        host.tap("settings");
        assertTrue(host.screenText().contains("All"));
        host.tap("Main St resurfacing");
        host.tap("Open");
        // Picking the owning record in settings sends its id as op=801, and the list keeps only
        // the notes under it.
        assertTrue(lastList(), lastList().contains("&op=801"));
        String s = host.screenText();
        assertTrue(s, s.contains("Cones placed") && !s.contains("Unassigned note"));
    }

    @Test
    public void otherSettings() {
        signIn("jane", "secret");
        drawer("Settings");
        // One pass through Settings sets pin touch action Edit to 1, map type Satellite to 2,
        // reverse geocoder GeoNames to 3 and page size to 25, and leaves Stay logged in off.
        host.tap("Edit").tap("Satellite").tap("GeoNames").tap("25").tap("Stay logged in").back();
        UserSettings us = app().getSettings();
        assertEquals(1, (int) us.getMapPinTouchAction());
        assertEquals(2, (int) us.getMapType());
        assertEquals(3, (int) us.getReverseGeocoder());
        assertFalse(us.isStayLoggedIn());
        host.tap("Open");
        // The chosen page size is sent as qty=25.
        assertTrue(lastList(), lastList().contains("&qty=25"));
    }

    @Test
    public void refreshAndReset() {
        signIn("jane", "secret");
        host.tap("Open");
        // The count is taken before Refresh, which must then add at least one more list request.
        long lists = count("report/getXmlList?");
        host.menu("Refresh");
        assertTrue(count("report/getXmlList?") > lists);
        host.back();
        long startups = count("application/xmlUserStartup");
        host.menu("Reset");
        assertTrue(count("application/xmlUserStartup") > startups);
        assertTrue(host.current() instanceof MenuButtons);
        // With the backend stopped, Reset cannot reach the server and falls back to the offline
        // toast.
        backend.stop();
        host.menu("Reset");
        assertTrue(host.toasts().toString(), host.toasts().contains("No internet connectivity. Working offline"));
    }

    @Test
    public void toolsSystemTabAndPolicies() {
        signIn("jane", "secret");
        drawer("Tools");
        String s = host.screenText();
        // Tools opens with the upload count at zero and a Reset entry.
        assertTrue(s, s.contains("Uploads - 0") && s.contains("Reset"));
        host.tap("About");
        assertTrue(host.screenText(), host.screenText().contains("Version name: 1.0"));
        // Closes the About dialog by the OK label from resources, then backs out of Tools.
        host.tap(app().getString(com.selriria.AppOrder.R.string.alert_dialog_ok)).back();
        // as if the server's startup data carried a policy (a real one is asked to be accepted at each start)
        app().getStartupData().setPrivacyPolicy("We keep your reports private.");
        host.tap("Settings"); // the drawer is still open
        s = host.screenText();
        // The settings screen shows the server host and the current report type.
        assertTrue(s, s.contains("localhost") && s.contains("Pothole"));
        host.tap("Privacy Policy");
        assertTrue(host.current() instanceof TextViewer);
        assertTrue(host.screenText().contains("We keep your reports private."));
    }

    /** A report type name with a percent sign shows on the System tab. */
    @Test
    public void systemTabWithAPercentInTheTypeName() {
        // Renames the report type in the stub store before sign-in, so the startup data carries
        // the percent sign.
        stubs.server.Store.child(backend.store().reportTypes.get("10").def, "name").setTextContent("Pothole 100%");
        signIn("jane", "secret");
        drawer("Settings");
        assertTrue(host.screenText(), host.screenText().contains("Report type\nPothole 100%"));
    }

    @Test
    public void shareTheApp() {
        signIn("jane", "secret");
        drawer("Share AppOrder");
        // The share action hands the system a chooser whose wrapped ACTION_SEND intent carries a
        // Play Store link.
        Intent chooser = host.external().get(host.external().size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
    }
}
