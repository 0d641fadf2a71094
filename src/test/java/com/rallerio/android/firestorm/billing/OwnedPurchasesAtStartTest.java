/*
 * Checks that a purchase the billing store reports as owned reaches the backend during the app's
 * start. The test adds a purchase to IabHelper.STORE, starts the app, and reads each edition's
 * bought flag from the config the start saved. The store is static and shared between tests, so
 * the After method removes the purchase again while holding the store's lock.
 */
package com.rallerio.android.firestorm.billing;

import static org.junit.Assert.assertEquals;

import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.host.HostTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class OwnedPurchasesAtStartTest extends HostTest {

    @After
    public void emptyTheStore() {
        synchronized (IabHelper.STORE) {
            IabHelper.STORE.erasePurchase("com.quavaren.digital.qw_2024_02");
        }
    }

    /**
     * Looks the edition up by ident among the first content entry's digital_contents in the saved
     * config, and returns null when no edition has that ident.
     */
    private static String bought(String ident) throws Exception {
        JSONArray editions = new JSONObject(Common.fileToString(Storage.appConfigFileName(null), false))
                .getJSONObject("data").getJSONArray("content").getJSONObject(0).getJSONArray("digital_contents");
        for (int i = 0; i < editions.length(); i++) {
            if (editions.getJSONObject(i).getString("ident").equals(ident)) return editions.getJSONObject(i).getString("bought");
        }
        return null;
    }

    @Test
    public void theStoresOwnedPurchasesReachTheBackendAtStart() throws Exception {
        backend("newsstand");
        // the store (here its stand-in, set from test code) reports the edition as bought
        IabHelper.STORE.addPurchase(new Purchase(IabHelper.ITEM_TYPE_INAPP,
                "{\"productId\":\"com.quavaren.digital.qw_2024_02\",\"purchaseState\":0,\"purchaseToken\":\"t-1\"}", ""));
        startApp();
        // The edition whose ident matches the bought product id, with hyphens in place of
        // underscores, is flagged "1"; an edition with no purchase stays "0".
        assertEquals("1", bought("qw-2024-02"));
        assertEquals("0", bought("qt-2024-spring"));
    }
}
