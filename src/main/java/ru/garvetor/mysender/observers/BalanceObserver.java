/*
 * Process-wide Observable, created lazily on the first getInstance call, whose balanceUpdate
 * notifies every registered observer with a null argument.
 */
package ru.garvetor.mysender.observers;

import java.util.Observable;

public class BalanceObserver extends Observable {

	private static BalanceObserver mInstance;

	public static BalanceObserver getInstance() {
		if (mInstance == null) {
			synchronized (BalanceObserver.class) {
				if (mInstance == null) {
					mInstance = new BalanceObserver();
				}
			}
		}
		return mInstance;
	}

	private BalanceObserver() {
		super();
	}
	
	public void balanceUpdate(){
		// Without setChanged, notifyObservers would return without calling any observer.
		setChanged();
		notifyObservers();
	}

}
