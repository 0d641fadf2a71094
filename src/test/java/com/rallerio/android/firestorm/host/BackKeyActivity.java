package com.rallerio.android.firestorm.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: the back key finishes a screen through its own finish(), as on a device (Robolectric's only marks it finished). */
@Implements(Activity.class)
public class BackKeyActivity extends ShadowActivity {
    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }
}
