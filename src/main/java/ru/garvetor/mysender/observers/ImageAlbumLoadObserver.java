/*
 * Process-wide Observable, created lazily, that broadcasts album-load events. One overload passes
 * the ImageAlbumBean list as the observers' argument and the other passes null.
 */
package ru.garvetor.mysender.observers;

import java.util.ArrayList;
import java.util.Observable;

import ru.garvetor.mysender.beans.ImageAlbumBean;

public class ImageAlbumLoadObserver extends Observable {
	
	private static ImageAlbumLoadObserver mInstance;

	public static ImageAlbumLoadObserver getInstance() {
		if (mInstance == null) {
			synchronized (ImageAlbumLoadObserver.class) {
				if (mInstance == null) {
					mInstance = new ImageAlbumLoadObserver();
				}
			}
		}
		return mInstance;
	}

	private ImageAlbumLoadObserver() {
		super();
	}
	
	public void albumsLoad(ArrayList<ImageAlbumBean> data){
		// Marking the object changed first is required; notifyObservers skips every observer
		// otherwise and then resets the flag itself.
		setChanged();
		notifyObservers(data);
	}
	
	public void albumsLoad(){
		setChanged();
		notifyObservers();
	}
}
