/*
 * Keeps a static map from titles to JIDs, loaded from and saved to default shared preferences as
 * one JSON object keyed by title. init must run first, because sMap is null before it does; store
 * writes the current contents.
 */
package ru.garvetor.mysender.DataManagement;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Класс для получения информации о JID по имени, и наоборот.
 * 
 */
public class TitleJidManager {
	
	private static HashMap<String, String> sMap;
	private static final String KEY = "TitleJidManager";
	
	
	/**
	 * Any failure while reading or parsing the stored JSON leaves an empty map.
	 */
	public static void init(Context context) {
		
		sMap = new HashMap<String, String>();
		try {
	        String map = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "");
	        JSONObject manager = new JSONObject(map);
	        for (Iterator<String> iter = manager.keys(); iter.hasNext(); ) {
	            String key = iter.next();
	            String jid = manager.optString(key);
	            sMap.put(key, jid);
	        }
		} catch (Exception e) {
			sMap = new HashMap<String, String>();
		}
	}
	
	/**
	 * Each title holds one JID, and a later add for the same title replaces it.
	 */
	public static void add(String title, String jid) {
		
		if (!sMap.containsKey(title)) {
			sMap.put(title, jid);
		}else {
			sMap.remove(title);
			sMap.put(title, jid);
		}
	}
	
	public static String getJidByTitle(String title) {
		
		return sMap.containsKey(title) ? sMap.get(title) : null;
	}
	
	/**
	 * Linear scan. If several titles share a JID, which title comes back depends on the map's
	 * iteration order.
	 */
	public static String getTitleByJid(String jid) {
		
		for (Map.Entry<String, String> entry : sMap.entrySet()) { 
			if (jid.equals(entry.getValue())) return entry.getKey();
		}
		
		return null;
	}
	
	/**
	 * Writes a snapshot of the map in the background. The snapshot is taken on the calling thread,
	 * so a later add does not touch what the task iterates.
	 */
	public static void store(final Context context) {
		
		final HashMap<String, String> snapshot = new HashMap<String, String>(sMap);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				JSONObject newJson = new JSONObject();
				for (String title : snapshot.keySet()) {
					try {
						newJson.put(title, snapshot.get(title));
					} catch (Exception exc) {}
				}
				// commit writes synchronously, which here happens on the background thread.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, newJson.toString()).commit();
				return null;
			}
		}.execute();
	}
}
