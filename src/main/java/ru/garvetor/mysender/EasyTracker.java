/*
 * Provides a new EasyTracker per call; send accepts a builder.
 */
package ru.garvetor.mysender;

import android.content.Context;

public class EasyTracker {

	public static EasyTracker getInstance(Context context) {
		return new EasyTracker();
	}
	public void send(MapBuilder builder) {
		
	}

}
