/*
 * Holds a username and password; empty() checks only the username.
 */
package com.rallerio.android.firestorm.classes;

public class AccountData
{
	// password
	public String p;
	// username
	public String u;

	public boolean empty()
	{
		return (this.u == null);
	}

	public void clear()
	{
		this.u = null;
		this.p = null;
	}
}
