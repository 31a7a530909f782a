/*
 * Drives the app through the test host against the stub backend, which AppTest starts fresh for
 * each test. Each test taps, types and opens menus by their names, then checks the screen, read as
 * text, and the backend's store or request log. Some tests change the store before or during a
 * flow, such as removing a report, changing a password or adding a required flag. This lets them
 * check how the app's next request meets the changed data. The private helpers open jane's report
 * 501, widen the list scope to All, press a dialog's positive button and recreate the current
 * screen.
 */
package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.selriria.library.activity.MyReportsActivity;
import com.selriria.library.activity.ReportList;
import com.selriria.library.activity.ViewReport;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Store;

/** Finding, viewing and changing reports. */
public class BrowseJobsTest extends AppTest {

    /** Signs in as jane and opens her report 501 from the list. */
    private void open501() {
        signIn("jane", "secret");
        host.tap("fo_open_button").tap("Deep hole by the school");
    }

    /** Signs in as jane and widens the scope to every Pothole (the Filter screen). */
    private void signInScopeAll() {
        signIn("jane", "secret");
        host.tap("My Open").tap("All");
    }

    private String screen() {
        return host.screenText();
    }

    private void positive() {
        // The shown dialog may be an AndroidX or a platform AlertDialog, which share no type, so
        // each is cast on its own. The host then settles before the caller checks the result.
        if (host.dialog() instanceof AlertDialog) ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void reportListPagesAndSearches() {
        signInScopeAll();
        host.tap("fo_open_button");
        // scrolled down to it, the endless row below the first 5 fetches the next page
        android.widget.ListView list = host.current().findViewById(com.selriria.AppOrder.R.id.report_list);
        // Asking the adapter for its last row's view stands in for scrolling to the end. Per the
        // note above, that row fetches the next page, which shows in the backend log as a
        // getXmlList request with off=5.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        host.settle();
        String s = screen();
        assertTrue(s, s.contains("Pothole - 6 of 6 results") && s.contains("Old patch on 3rd St"));
        assertTrue(backend.requests.stream().anyMatch(r -> r.contains("getXmlList") && r.contains("off=5")));

        host.menu("search").type("search_src_text", "drain").ime("search_src_text");
        s = screen();
        assertTrue(s, s.contains("Pothole - 2 of 2 results - drain") && s.contains("Sunken drain cover"));
        assertFalse(s.contains("Deep hole by the school"));

        // The count falling from 2 to 1 after refresh shows that refresh asks the server again
        // rather than reusing the loaded results.
        backend.store().reports.remove("1002");
        host.menu("refresh");
        assertTrue(screen().contains("Pothole - 1 of 1 results - drain"));
    }

    @Test
    public void mapPinsGroupIntoAListAndOpenTheReport() throws Exception {
        signInScopeAll();
        host.tap("fo_map_button");
        // The check that "Refresh | Refresh" is absent guards against the map's menu showing that
        // item twice.
        assertTrue(screen(), screen().contains("Deep hole by the school") && !screen().contains("Refresh | Refresh"));
        host.menu("List"); // every loaded report, the grouped ones too
        assertTrue(screen(), screen().contains("Second drain cover"));
        host.back();
        // This one pin stands for both drain reports. Tapping it lists both titles, with no
        // dialog, and tapping a title there opens ViewReport.
        host.tap("Sunken drain cover"); // the pin of the two drain reports
        String s = screen();
        assertTrue(s, s.contains("Sunken drain cover") && s.contains("Second drain cover") && host.dialog() == null);
        host.tap("Sunken drain cover");
        assertTrue(host.current() instanceof ViewReport);
        assertTrue(screen().startsWith("Sunken drain cover"));
    }

    /** The map's reports edited from its whole list and, with pins set to edit, from a pin's group. */
    @Test
    public void mapReportsEditedFromItsLists() {
        signInScopeAll();
        host.tap("fo_map_button").menu("List").tap("Deep hole by the school").menu("edit").back().tap("Yes");
        assertTrue(screen(), screen().contains("Second drain cover"));
        // Switches the mapPinTouchAction setting to Edit on the settings screen, so choosing from
        // a pin's group opens the report for editing instead of viewing.
        host.back().menu("settings").tap("mapPinTouchAction").tap("Edit").back();
        host.tap("Sunken drain cover").tap("Sunken drain cover").back().tap("Yes");
        assertTrue(screen(), screen().contains("Second drain cover") && !screen().contains("Sunken drain cover"));
    }

    /** The map opened with the location permission taken back shows its pins and does not ask again at once. */
    @Test
    public void mapWithoutThePermission() throws Exception {
        signInScopeAll();
        // The location permission is denied before the map opens. The assertion below checks that
        // it is still denied, so the map did not get it granted again.
        host.deny().tap("fo_map_button");
        assertTrue(screen(), screen().contains("Deep hole by the school"));
        assertEquals(PackageManager.PERMISSION_DENIED, host.current().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /** A report opened to edit, or edited from its menu, while the server can't be reached. */
    @Test
    public void editWhileOffline() {
        // Threads started by the app can throw outside the test's own thread. This handler records
        // the first such throwable so the assertion can require that nothing crashed.
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        signIn("jane", "secret");
        // ViewReport is opened straight by intent with EDIT_REPORT set while the host is offline,
        // so the edit path meets the failed request.
        host.offline().start(new Intent(RuntimeEnvironment.getApplication(), ViewReport.class).putExtra(ViewReport.REPORT_ID, "501")
                .putExtra(ViewReport.REPORT_TYPE_ID, "10").putExtra(ViewReport.EDIT_REPORT, "true"));
        // The default handler is cleared again so later code in this JVM is not left with this
        // test's handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(screen(), screen().contains("No internet connectivity.") && crash[0] == null);
        host.tap("Ok").menu("edit");
        assertTrue(host.current() instanceof ViewReport);
    }

    @Test
    public void viewReportShowsDetailsAndActivities() {
        open501();
        String s = screen();
        assertTrue(s, s.contains("Large") && s.contains("12 Main St, Phoenix, AZ 85004") && s.contains("Bring the cones"));
        assertTrue(s, s.contains("[menu] Delete | Edit | History | Add Activity"));
        Activity view = host.current();
        // The address was not copied from another record, so tapping it must leave the same
        // activity in front.
        host.tap("12 Main St, Phoenix, AZ 85004"); // copied from no record, the address links to none
        assertEquals(view, host.current());
    }

    @Test
    public void parentOpensReadOnly() {
        signIn("jane", "secret");
        host.start(new Intent(RuntimeEnvironment.getApplication(), ViewReport.class).putExtra(ViewReport.REPORT_ID, "655")
                .putExtra(ViewReport.REPORT_TYPE_ID, "650"));
        // Report 655 of type 650 lists its child job under "Jobs" and offers only Edit. Tapping
        // the child then opens it with no menu at all, that is, read-only.
        assertTrue(screen(), screen().contains("Jobs\nMain St resurfacing") && screen().contains("[menu] Edit"));
        host.tap("Main St resurfacing");
        String s = screen();
        assertTrue(s, s.startsWith("Main St resurfacing") && !s.contains("[menu]"));
    }

    @Test
    public void editReportAndSubmit() {
        open501();
        host.menu("edit").menu("submit");
        assertTrue(screen(), screen().contains("Report #501 received"));
        // dateModified set on the stored report shows the submit reached the backend, not just the
        // confirmation screen.
        assertTrue(backend.store().reports.get("501").get("dateModified") != null);
    }

    /** A required photo field asks for a photo also when the report being edited has none. */
    @Test
    public void editReportWithoutTheRequiredPhoto() throws Exception {
        org.w3c.dom.Element photos = backend.store().reportTypes.get("10").detailTypes.get("110");
        // Report type 10's photo detail (110) gets a required flag before sign-in, so the app
        // loads the changed definition. importNode is needed because the parsed element belongs to
        // another DOM document, and appendChild rejects nodes from a foreign document.
        photos.appendChild(photos.getOwnerDocument().importNode(Store.parse("<required>true</required>"), true));
        open501();
        host.menu("edit").menu("submit");
        assertTrue(screen(), screen().contains("A photo is required."));
    }

    @Test
    public void deleteReport() {
        open501();
        host.menu("deleteReport");
        positive();
        assertFalse(backend.store().reports.containsKey("501"));
        assertTrue(host.current() instanceof ReportList);
        assertFalse(screen().contains("Deep hole by the school"));
    }

    @Test
    public void deleteRefusedForAWrongPassword() {
        open501();
        // The password is changed on the server after sign-in, so the app's stored credentials no
        // longer match when it sends the delete.
        backend.store().users.get("42").set("password", "changed elsewhere");
        host.menu("deleteReport");
        positive();
        assertTrue(screen(), screen().contains("Invalid user name or password."));
        assertTrue(backend.store().reports.containsKey("501"));
    }

    @Test
    public void taskHistory() {
        open501();
        host.menu("history");
        String s = screen();
        assertTrue(s, s.contains("Activity History") && s.contains("Inspect") && s.contains("[Bob Smith]"));
    }

    @Test
    public void addTask() {
        open501();
        host.menu("activity").tap("Repair").type("note", "Fill it").menu("submit");
        // The new activity has a server-side id the test cannot know, so it is found by its note.
        Store.Rec added = backend.store().activities.values().stream()
                .filter(a -> "Fill it".equals(a.get("note"))).findFirst().orElseThrow();
        assertEquals("Repair", added.get("name"));
        assertEquals("501", added.get("reportId"));
    }

    @Test
    public void performTask() {
        open501();
        assertTrue(screen(), screen().contains("Inspect"));
        host.tap("Inspect").tap("completed").type("note", "Cones placed").menu("submit");
        Store.Rec task = backend.store().activities.get("701");
        assertEquals("true", task.get("completed"));
        assertEquals("Cones placed", task.get("note"));
    }

    @Test
    public void calendarDayByDateAndDayThenMap() throws Exception {
        signIn("jane", "secret");
        host.tap("fo_cal_button");
        assertTrue(screen(), host.dialog() == null);
        host.tap("dateButton");
        ((android.app.DatePickerDialog) host.dialog()).updateDate(2024, 4, 5);
        positive();
        assertTrue(screen(), screen().contains("5/5/24") && screen().contains("No activities for this day."));
        // Offline while stepping back to 5/4 makes that day's load fail. Online is restored at
        // once, so the next taps reach the server.
        host.offline().tap("minus").online(); // 5/4 fails to load
        host.tap("plus");
        // Holding the store's lock stands for a slow server, per the note. The short 1.5 s timeout
        // lets the taps return while the 5/4 load is still pending, so Cancel can be pressed
        // mid-load.
        synchronized (backend.store()) { // the server is slow: the user cancels 5/4
            host.timeoutMs = 1500;
            host.tap("minus").tap("Cancel");
        }
        host.timeoutMs = 20000;
        // After the lock is released and the timeout restored, settle lets the pending work
        // finish. Stepping plus then minus then loads 5/4 afresh.
        host.settle().tap("plus").tap("minus"); // and it loads when the user comes back
        String s = screen();
        assertTrue(s, s.contains("5/4/24") && s.contains("Reinspect") && s.contains("Sunken drain cover - Pothole"));
        host.tap("Reinspect");
        assertTrue(screen().startsWith("Sunken drain cover"));
        host.back().menu("viewMap");
        assertTrue(host.current() instanceof com.selriria.library.activity.ReportMap);
        s = screen(); // the pins of that day's activities
        // The map opened from the calendar day shows only the pins of that day's activities, so
        // jane's report 501 ("Deep hole by the school") is absent.
        assertTrue(s, s.contains("Sunken drain cover") && !s.contains("Deep hole by the school"));
    }

    @Test
    public void myReports() {
        signIn("jane", "secret");
        host.menu("home").tap("Tools").tap("My Reports");
        assertTrue(host.current() instanceof MyReportsActivity);
        String s = screen();
        assertTrue(s, s.contains("My Reports") && s.contains("Deep hole by the school"));
        // "Cracked lane on Maple Ave" is expected to stay out of jane's own reports.
        assertFalse(s.contains("Cracked lane on Maple Ave"));
        host.menu("search").type("search_src_text", "volcano").ime("search_src_text");
        s = screen();
        // A search with no match still shows the header, with 0 of 0 results and the search term.
        assertTrue(s, s.contains("Pothole - 0 of 0 results - volcano") && !s.contains("Deep hole by the school"));
    }

    /** Dialogs shown when the phone is turned keep their text, buttons and listener. */
    @Test
    public void dialogsOutliveTheScreenTurning() throws Exception {
        signIn("jane", "secret");
        host.menu("home").tap("Tools").tap("About");
        // The About dialog is open when the screen is recreated, and its text must survive the
        // recreation.
        turn();
        assertTrue(screen(), screen().contains("About") && screen().contains("Version name: 1.0"));
        // Offline while opening My Reports brings up the connection error dialog. Online is
        // restored before the second turn, so Retry can succeed.
        host.tap("OK").offline().tap("My Reports");
        assertTrue(screen(), screen().contains("Unable to communicate with the internet."));
        host.online();
        turn();
        assertTrue(screen(), screen().contains("Unable to communicate with the internet."));
        // Retry must reach the recreated list's listener. If it did not, the reports would not
        // appear after the turn.
        host.tap("Retry"); // the list, not the activity, hears it
        assertTrue(screen(), screen().contains("Deep hole by the school"));
    }

    /** The phone is turned: the screen is recreated. */
    private void turn() {
        // recreate destroys and rebuilds the activity as a rotation would. Settle lets it draw
        // again before the caller reads the screen.
        host.current().recreate();
        host.settle();
    }

    @Test
    public void deleteWithAPasswordOfReservedCharacters() {
        // The password holds &, + and %, which have meaning in URL queries and XML. Both sign-in
        // and the delete must still succeed with it.
        backend.store().users.get("42").set("password", "s&c+%ret");
        signIn("jane", "s&c+%ret");
        host.tap("fo_open_button").tap("Deep hole by the school").menu("deleteReport");
        positive();
        assertFalse(backend.store().reports.containsKey("501"));
    }

    @Test
    public void selectARecord() {
        signIn("jane", "secret");
        // SELECT_REPORT opens the record for choosing. Its menu offers Select and Cancel, and
        // Select sets the result intent's code to "selected".
        host.start(new Intent(RuntimeEnvironment.getApplication(), ViewReport.class).putExtra(ViewReport.REPORT_ID, "791")
                .putExtra(ViewReport.REPORT_TYPE_ID, "701").putExtra(ViewReport.SELECT_REPORT, "true"));
        Activity view = host.current();
        assertTrue(screen().contains("[menu] Select | Cancel"));
        host.menu("select");
        assertEquals("selected", shadowOf(view).getResultIntent().getStringExtra("code"));
    }
}
