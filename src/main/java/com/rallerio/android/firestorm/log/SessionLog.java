/*
 * Declares an empty final class with no members.
 */
package com.rallerio.android.firestorm.log;

public final class SessionLog {
}
