/*
 * Keeps one username and password in the platform AccountManager under an account type equal to
 * the app's package name. getAppAccount reads only the first account of that type and leaves both
 * AccountData fields null when there is none. saveAppAccount removes every existing account of the
 * type before adding the new one, and removeAppAccount does the same removal alone; both always
 * return true.
 */
package com.rallerio.android.firestorm.classes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.rallerio.android.firestorm.common.Const;

public class AppAccount
{
	private static final String TAG = Const.LOG_TAG;

	Context context;
	String accountType;

	public AppAccount(Context context)
	{
		this.context = context;
		this.accountType = context.getPackageName();
	}

	public AccountData getAppAccount()
	{
		Log.d(TAG, "AppAccount.getAppAccount");

		AccountManager mgr = AccountManager.get(context);
		Account[] accounts = mgr.getAccountsByType(accountType);

		AccountData data = new AccountData();
		if (accounts.length > 0)
		{
			data.u = accounts[0].name;
			data.p = mgr.getPassword(
				new Account(data.u, accountType));
		}

		return data;
	}

	public boolean saveAppAccount(String username, String password)
	{
		Log.d(TAG, "AppAccount.saveAppAccount");

		AccountManager mgr = AccountManager.get(context);
		Account[] oldAccounts = mgr.getAccountsByType(accountType);
		for (Account oldAccount : oldAccounts)
		{
			// removeAccountExplicitly exists only from API 22; older devices use removeAccount,
			// which runs asynchronously, so the old account may still exist when the add below
			// runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
				mgr.removeAccountExplicitly(oldAccount);
			else
				mgr.removeAccount(oldAccount, null, null);
		}

		Account account = new Account(username, accountType);
		// addAccountExplicitly returns false when the account already exists, such as a same-named
		// account not yet removed; setPassword then overwrites its password.
		if (!mgr.addAccountExplicitly(account, password, null))
			mgr.setPassword(account, password);

		return true;
	}

	public boolean removeAppAccount()
	{
		Log.d(TAG, "AppAccount.removeAppAccount");

		AccountManager mgr = AccountManager.get(context);

		Account[] accounts = mgr.getAccountsByType(accountType);
		for (Account account : accounts)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
				mgr.removeAccountExplicitly(account);
			else
				mgr.removeAccount(account, null, null);
		}

		return true;
	}
}
