/*
 * Lets the framework's own TabHost and TabSpec run under Robolectric. Its ShadowTabHost only keeps
 * the tab specs in a list, so no tab indicator or tab switch would reach the screen.
 */
package com.draritia.pppbase

import android.widget.TabHost
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup() {
    @Implements(TabHost.TabSpec::class)
    class RealTabSpec
}
