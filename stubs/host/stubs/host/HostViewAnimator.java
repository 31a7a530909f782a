// Host part: lets android.widget.ViewAnimator's own code choose the shown child. Robolectric's
// ShadowViewAnimator keeps a child index of its own that ViewAnimator never sees, so
// ViewSwitcher.getNextView hands back the wrong child; named by shadows= in robolectric.properties,
// this shadow stands in its place and replaces no method.
package stubs.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class HostViewAnimator extends ShadowViewGroup {
}
