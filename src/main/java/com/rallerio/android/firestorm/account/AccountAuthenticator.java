/*
 * Plugs the app's account type into Android's AccountManager. Only addAccount does any work: it
 * returns a Bundle with an Intent for the ConnectedAccount activity under
 * AccountManager.KEY_INTENT, and the framework then starts that activity. The Intent carries the
 * caller's AccountAuthenticatorResponse. Every other operation returns null.
 */
package com.rallerio.android.firestorm.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rallerio.android.firestorm.activities.ConnectedAccount;

// the system's "add account" for this app's account type opens the Connected account screen
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private static final String TAG = "ED.Firestorm";
    private static final String ANAME = "AccountAuthenticator";

    /**
     * Kept from construction for one use: building the ConnectedAccount Intent in addAccount.
     */
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Log.d(TAG, ANAME + ".addAccount(" + accountType + ")");
        Intent intent = new Intent(context, ConnectedAccount.class);
        // The response goes into the Intent under the key AccountManager defines for it, so the
        // opened activity can reach the request that started it.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Returns null, as each of the other overrides below does.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
