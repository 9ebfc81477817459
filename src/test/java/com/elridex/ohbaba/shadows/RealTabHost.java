package com.elridex.ohbaba.shadows;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/** Empty shadows, so that the real TabHost, TabSpec and TabActivity start their tabs' activities. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/**
	 * No methods, so the real TabSpec code runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Extends the shadow of ActivityGroup, TabActivity's superclass, and adds nothing of its own.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}
}
