/*
 * Declares an empty Welcome class with no fields or methods.
 */
package com.rallerio.android.firestorm.activities;

public class Welcome {
}
