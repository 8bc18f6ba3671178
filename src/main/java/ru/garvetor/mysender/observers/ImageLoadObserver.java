/*
 * Process-wide Observable, created lazily, that broadcasts image-load events. Observers receive
 * either the ImageBean list or null, depending on which overload is called.
 */
package ru.garvetor.mysender.observers;

import java.util.ArrayList;
import java.util.Observable;

import ru.garvetor.mysender.beans.ImageBean;

public class ImageLoadObserver extends Observable {
	
	private static ImageLoadObserver mInstance;

	public static ImageLoadObserver getInstance() {
		if (mInstance == null) {
			synchronized (ImageLoadObserver.class) {
				if (mInstance == null) {
					mInstance = new ImageLoadObserver();
				}
			}
		}
		return mInstance;
	}

	private ImageLoadObserver() {
		super();
	}
	
	public void imagesLoad(ArrayList<ImageBean> data){
		setChanged();
		notifyObservers(data);
	}
	
	/**
	 * Observers get a null argument here, so they must handle the case of no list.
	 */
	public void imagesLoad(){
		setChanged();
		notifyObservers();
	}
	
	

}
