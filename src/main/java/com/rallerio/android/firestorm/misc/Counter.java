package com.rallerio.android.firestorm.misc;

// counts the bytes a download has read so far
public class Counter {
	private long count;

	public synchronized void add(int value) {
		count += value;
	}
}
