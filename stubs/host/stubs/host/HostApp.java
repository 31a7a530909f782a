// Host part: the application as the Android host runs it. Where Android would create the bound
// UploadService when the app binds it, this hands Robolectric the service's binder first.
// Named by application= in robolectric.properties.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.service.UploadService;

import org.robolectric.Robolectric;

public class HostApp extends AppOrderApplication {
    @Override
    public void onCreate() {
        Intent intent = new Intent(this, UploadService.class);
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, UploadService.class), service.onBind(intent));
        super.onCreate();
    }
}
