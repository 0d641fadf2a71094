package com.rallerio.android.firestorm.host;

import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * Host part: a device tells a preference listener of clear() only for apps targeting SDK 30 and
 * up; Robolectric tells every app.
 */
@Implements(Compatibility.class)
public class TargetSdkCompatibility extends ShadowCompatibility {
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == CALLBACK_ON_CLEAR_CHANGE) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 30;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
