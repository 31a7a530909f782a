package com.selriria.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.selriria.library.activity.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;
import stubs.host.HostSettings;
import stubs.server.Backend;

/** Base of the job tests: the backend replacement on the port the app's settings name, and the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Host host;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        // The app's settings name port 8765, so only one backend can run at a time.
        backend.start(8765);
        host = new Host(backend);
    }

    @After
    public void stopBackend() {
        // Cleared so the next test sees the shipped settings, not this test's overrides.
        HostSettings.values.clear(); // the shipped settings again
        host.close();
        backend.stop();
    }

    /** Grants what Startup asks for on a first start. */
    protected void grantPermissions() {
        // The three permissions Startup asks for on a first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** Starts the launcher and signs in through its form. */
    protected Activity signIn(String user, String password) {
        grantPermissions();
        host.start(Login.class);
        host.type("username", user).type("password", password).tap("login_button");
        return host.current();
    }
}
