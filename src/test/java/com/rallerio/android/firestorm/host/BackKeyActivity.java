package com.rallerio.android.firestorm.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: the back key finishes through the activity's own finish(), as on a device. */
@Implements(Activity.class)
public class BackKeyActivity extends ShadowActivity {
    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }
}
