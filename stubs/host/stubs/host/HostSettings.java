// Host part: the app's string settings (res/values) as another build of the app has them. A value in
// `values` (by string id) replaces the shipped one; the start command fills it from -Dsetting.<name>.
// Named by shadows= in robolectric.properties.
package stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

@Implements(Resources.class)
public class HostSettings extends ShadowResources {
    public static final Map<Integer, String> values = new HashMap<>();
    @RealObject Resources real;

    @Implementation
    protected CharSequence getText(int id) {
        return values.containsKey(id) ? values.get(id) : reflector(Text.class, real).getText(id);
    }

    @ForType(Resources.class)
    interface Text {
        @Direct CharSequence getText(int id);
    }
}
