package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.activity.EditUserProfile;
import com.selriria.library.activity.Login;
import com.selriria.library.activity.MenuButtons;
import com.selriria.library.activity.Startup;
import com.selriria.library.activity.Web;
import com.selriria.library.activity.detail.DetailText;
import com.selriria.library.service.LocationService;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;


import org.junit.Test;
import org.w3c.dom.Element;

import stubs.host.HostSettings;
import stubs.server.Store;

/** The account and start jobs, from the launcher against the backend. */
public class AccountJobsTest extends AppTest {

    /** Sets a leaf of the application's startup or syncData answer on the server. */
    protected void serverSays(String part, String name, String value) {
        // "startup" picks the startup answer, and any other part picks syncData, both of
        // application "1".
        Element e = part.equals("startup") ? backend.store().apps.get("1").startup : backend.store().apps.get("1").syncData;
        Element leaf = e.getOwnerDocument().createElement(name);
        leaf.setTextContent(value);
        e.appendChild(leaf);
    }

    protected String screen() {
        // The activity name comes before its text, so a failed assert shows where the app was.
        return host.current() == null ? "(no activity)" : host.current().getClass().getSimpleName() + "\n" + host.screenText();
    }

    protected void assertShows(String text) {
        assertTrue(screen(), screen().contains(text));
    }

    @Test
    public void signInReachesTheHomeMenuAndAWrongPasswordIsRefused() {
        // After the refusal the username stays filled, so only the password is typed again.
        signIn("jane", "wrong");
        assertShows("Invalid user name or password.");
        host.tap("Ok").type("password", "secret").tap("login_button");
        assertTrue(screen(), host.current() instanceof MenuButtons);
        assertShows("Field Reports");
    }

    /** With no report type to create, the home menu opens and New says so; a detail screen closes. */
    @Test
    public void withoutReportTypesTheHomeMenuSaysSo() {
        // Removes only types whose type leaf is "report". Other kinds stay.
        backend.store().reportTypes.values().removeIf(t -> "report".equals(t.leaf("type")));
        signIn("jane", "secret");
        host.tap("fo_new_button");
        assertShows("This application/user has not been configured to create reports.");
        // A detail screen started with no report type to show closes back to the menu.
        host.start(DetailText.class);
        assertTrue(screen(), host.current() instanceof MenuButtons);
    }

    @Test
    public void withoutTheServerNoConnectivityAndRetry() throws Exception {
        backend.stop();
        signIn("jane", "secret");
        assertShows("No Connectivity");
        // A new backend on the same port, assigned to the field so @After stops this one.
        backend = new stubs.server.Backend();
        backend.start(8765);
        // Retry goes back to the login form, whose fields must be filled again.
        host.tap("Retry").type("username", "jane").type("password", "secret").tap("login_button");
        assertTrue(screen(), host.current() instanceof MenuButtons);
    }

    @Test
    public void startingAgainGoesStraightHomeAsTheSavedUser() {
        signIn("jane", "secret");
        // The server password no longer matches, so reaching home proves the saved user is taken
        // up without a new login.
        backend.store().users.get("42").set("password", "changed");
        host.restart();
        assertTrue(screen(), host.current() instanceof MenuButtons);
        assertShows("jane");
    }

    @Test
    public void firstStartOfACitizenAppCreatesAnAnonymousUser() {
        // Overrides the shipped setting. AppTest clears it after each test.
        HostSettings.values.put(R.string.user_type, "citizen");
        Element startup = backend.store().apps.get("1").startup; // no position: no fix, none in the startup data
        // With no fix and no position in the startup data, the citizen start must work without a
        // location.
        startup.removeChild(startup.getElementsByTagName("latitude").item(0));
        startup.removeChild(startup.getElementsByTagName("longitude").item(0));
        grantPermissions();
        host.start(Startup.class);
        Store.Rec citizen = null;
        for (Store.Rec u : backend.store().users.values())
            if ("true".equals(u.get("citizen")))
                citizen = u;
        assertTrue(citizen != null);
        assertShows("Pothole");
        java.util.function.LongSupplier syncs = () -> backend.requests.stream().filter(r -> r.contains("FastSync")).count();
        long before = syncs.getAsLong();
        host.restart(); // the saved user is taken up once
        // The restart makes exactly one more FastSync request.
        assertEquals(before + 1, syncs.getAsLong());
        // Only the sync data is deleted. The startup data still gives the Pothole type below.
        Parser.deleteXml(host.current(), new SyncData(citizen.id())); // startup data kept, sync data gone
        host.restart();
        assertShows("Pothole");
    }

    @Test
    public void registerWithEmailSendsTheLinkAndRefusesANameInUse() {
        grantPermissions();
        host.start(Login.class);
        host.tap("register_button").type("username", "new@example.com").type("password", "pw1").tap("next");
        assertShows("Your registration link has been sent to new@example.com");
        // The first outbox message is the registration mail to the given address.
        assertTrue(backend.store().outbox.get(0), backend.store().outbox.get(0).startsWith("To: new@example.com"));
        host.tap("Ok").tap("register_button").type("username", "new@example.com").type("password", "pw1").tap("next");
        assertShows("new@example.com is already taken.");
    }

    @Test
    public void selfRegisterWithACodeThenStraightIn() {
        HostSettings.values.put(R.string.self_registration, "true");
        HostSettings.values.put(R.string.user_app_id, "-1");
        grantPermissions();
        host.start(Login.class);
        host.tap("register2_button").type("code", "WRONG").type("username", "carol").type("password", "pw")
                .type("password2", "pw").type("name", "Carol King").type("email_address", "carol@example.com").tap("next");
        assertShows("Application code \"WRONG\" is invalid.");
        host.tap("Ok").type("code", "FIELD").tap("next");
        assertTrue(screen(), host.current() instanceof MenuButtons);
        assertEquals("Carol King", backend.store().findUser("1", "carol").get("name"));
        // The password typed at registration is kept in the startup data.
        assertEquals("pw", ((AppOrderApplication) host.current().getApplication()).getStartupData().getPassword());
    }

    @Test
    public void forgotPasswordOpensItsPage() {
        grantPermissions();
        host.start(Login.class);
        host.tap("forgot");
        assertTrue(screen(), host.current() instanceof Web);
        WebView web = host.current().findViewById(R.id.mWebView);
        // The URL is built from the backend's port 8765.
        assertEquals("http://localhost:8765/AppOrder/pendingUser/forgot_password", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void policyTermsAndMessageOneAfterAnotherWithVersionsKept() {
        // pat's sign-in brings a privacy policy, then terms, then a startup message, each a
        // separate dialog.
        signIn("pat", "pat123");
        assertShows("We keep your reports and your location while you work.");
        host.tap("Accept");
        assertShows("Report honestly and only what you saw.");
        host.tap("Accept");
        assertShows("Roads closed on Main St today.");
        host.tap("OK");
        assertTrue(screen(), host.current() instanceof MenuButtons);
        // The message is shown again on a restart, while the accepted policy and terms are not.
        host.restart(); // the saved user waits for the startup message too
        assertShows("Roads closed on Main St today.");
        host.tap("OK");
        assertTrue(screen(), host.current() instanceof MenuButtons);
        // The accepted versions are stored in the settings saved under "45".
        assertEquals("1", new SettingsParser().getSettings(host.current(), "45").getPrivacyPolicyVersion());
        assertEquals("1", new SettingsParser().getSettings(host.current(), "45").getTermsConditionsVersion());
    }

    /** Back does not close a dialog that waits for the user's answer. */
    @Test
    public void backLeavesThePolicyAndTheMessageShowing() {
        signIn("pat", "pat123");
        host.back();
        assertShows("We keep your reports and your location while you work.");
        host.tap("Accept").tap("Accept").back();
        assertShows("Roads closed on Main St today.");
        host.tap("OK");
        assertTrue(screen(), host.current() instanceof MenuButtons);
    }

    @Test
    public void savedLoginNeedsAPasswordAndAcceptedPolicyVersionsAreNotAskedAgain() {
        serverSays("startup", "privacyPolicy", "We keep your reports.");
        signIn("jane", "secret");
        host.tap("Accept");
        host.restart();
        assertTrue(screen(), host.current() instanceof MenuButtons);
        StartupData sd = new StartupDataParser().getStartupDataFromDisk(host.current(), StartupData.fileName("42"));
        // The literal text "null" counts as no saved password, so the restart lands on the login
        // form.
        sd.setPassword("null");
        Parser.saveXml(host.current(), sd);
        host.restart();
        assertShows("[username]");
    }

    @Test
    public void refusedPermissionsGiveTheDialogThatOpensSettings() throws Exception {
        host.start(Login.class);
        // Permissions are refused before the restart, so Startup shows its dialog.
        host.deny().restart();
        assertShows("Without these permissions the app cannot run.");
        host.tap("Open Settings");
        // The first intent the app sent outside itself.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.external().get(0).getAction());
    }

    @Test
    public void theServersStopAnswerEndsTheAppOrOffersTheNewVersion() {
        signIn("carl", "carl123");
        // carl's sign-in answer ends the app, and dana's offers an update.
        assertShows("Exiting Application");
        assertShows("This service has been shut down for your account.");
        host.tap("OK");
        // No current activity: the app has finished.
        assertNull(screen(), host.current());
        signIn("dana", "dana123");
        assertShows("New Version");
        host.tap("Update");
        assertEquals("market://details?id=com.selriria.AppOrder", host.external().get(0).getDataString());
    }

    @Test
    public void logOutBackToTheLoginFormWithServicesStopped() {
        signIn("jane", "secret");
        assertTrue(host.service(LocationService.class) != null);
        // button1 is the dialog's positive button, confirming the logout.
        host.menu("home").tap("Logout [jane]").tap("button1");
        assertTrue(screen(), host.current() instanceof Login);
        assertShows("[username]");
        assertNull(host.service(LocationService.class));
    }

    @Test
    public void editMyProfileAndAWrongStoredPassword() {
        signIn("jane", "secret");
        host.menu("home").tap("Settings");
        assertTrue(screen(), host.current() instanceof com.selriria.library.activity.Settings);
        host.tap("editProfile");
        assertTrue(screen(), host.current() instanceof EditUserProfile);
        host.type("nameValue", "Jane Roe").type("emailValue", "roe@example.com").type("phoneValue", "555-0199").menu("save");
        Store.Rec jane = backend.store().users.get("42");
        assertEquals("Jane Roe|roe@example.com|555-0199", jane.get("name") + "|" + jane.get("email") + "|" + jane.get("phone"));
        assertTrue(host.toasts().toString(), host.toasts().contains("Profile updated successfully"));
        jane.set("password", "changed");
        // The stored password no longer matches, so the save is refused.
        host.tap("editProfile").menu("save");
        assertShows("Invalid user name or password");
    }
}
