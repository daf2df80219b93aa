package com.we.cjwords;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setting: on SDK 35 LocalActivityManager asks this hidden class whether an intent is an SDK
 * sandbox activity's; under Robolectric none is.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // With false, every intent is handled as an ordinary activity's, the only kind Robolectric
        // hosts.
        return false;
    }
}
