// Host part: the system's search manager. As on a phone, a screen's searchable entry in the manifest
// (its android.app.searchable meta-data) gives its SearchableInfo, so a search view submits its query
// to that screen as ACTION_SEARCH. Named by shadows= in robolectric.properties.
package stubs.host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

@Implements(SearchManager.class)
public class HostSearch extends ShadowSearchManager {
    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName componentName) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo ai = app.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            int xml = ai.metaData == null ? 0 : ai.metaData.getInt("android.app.searchable");
            if (xml == 0) {
                return null;
            }
            Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
            read.setAccessible(true);
            return (SearchableInfo) read.invoke(null, app, app.getResources().getXml(xml), componentName);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
