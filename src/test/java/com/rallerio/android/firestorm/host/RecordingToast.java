/*
 * Makes every toast carry a TextView with its text, so that AppHost.report can read the text back
 * as a "toast:" line.
 */
package com.rallerio.android.firestorm.host;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Host part: gives a toast the text view that a device gives apps targeting below SDK 30. */
@Implements(Toast.class)
public class RecordingToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        // The view is given android.R.id.message, so code that looks up the message view by that
        // id finds it.
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // Resolves the resource text first and then goes through the CharSequence version, so both
        // ways of making a toast get the view.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
