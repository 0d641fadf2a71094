package com.rallerio.android.firestorm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.host.HostTest;

import ed.firestorm.lib.R;

import java.io.File;

import org.junit.Test;

public class IntroTest extends HostTest {

    @Test
    public void firstStartCopiesBundleShowsVersionAndOpensChooser() {
        backend("newsstand");
        host.start();
        assertEquals("3.0.008", ((TextView) host.created.get(0).findViewById(R.id.introVersion)).getText().toString());
        assertTrue(new File(Storage.appCacheHtmlRootDirectory(), "chooser.html").exists());
        assertTrue(new File(Storage.appConfigFileName(null)).exists());
        host.waitMs(4000);
        assertTrue(host.top() instanceof Chooser);
        assertEvent("load: file://" + Storage.appCacheHtmlRootDirectory() + "/chooser.html");
    }
}
