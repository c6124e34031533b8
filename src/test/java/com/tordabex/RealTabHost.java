package com.tordabex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost and TabSpec run in place of Robolectric's stand-ins, which keep
 * the tabs in a list of their own and never put their indicators or contents into the screen.
 * Named in robolectric.properties, so tests and the launcher both see the tabs as a device shows them.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
