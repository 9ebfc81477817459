package com.elridex.ohbaba.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** ActivityThread.startActivityNow asks this with a null system context; no intent here is a sandbox one. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
		// Always false, so every intent here goes the ordinary way, without the sandbox check
		// touching the null system context.
		return false;
	}
}
