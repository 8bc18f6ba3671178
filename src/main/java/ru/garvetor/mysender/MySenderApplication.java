package ru.garvetor.mysender;

import android.app.Application;

import ru.garvetor.mysender.DataManagement.TitleJidManager;
import ru.garvetor.mysender.observers.MessageObserver;

/**
 * Process start: gives the message observer its context and loads the title-to-JID map, which
 * every later alert and system message needs.
 */
public class MySenderApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity or service, so both are ready for every component.
		MessageObserver.getInstance().init(this);
		TitleJidManager.init(this);
	}
}
