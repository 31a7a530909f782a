/*
 * Starts Login under Robolectric with phone state, location and camera already granted, and checks
 * that after the splash the username and password fields appear.
 */
package com.selriria.library.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.selriria.AppOrder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {
    @Test
    public void firstStartShowsSplashThenLoginForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The grants are made before setup, so they hold from the activity's first call.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
        Login login = c.get();
        // Polls up to 100 times, 20 ms apart (about 2 s), running the main looper's pending tasks
        // each round; it stops early once the username field exists.
        for (int i = 0; i < 100 && login.findViewById(R.id.username) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
    }
}
