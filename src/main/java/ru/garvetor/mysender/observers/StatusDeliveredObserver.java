/*
 * Process-wide Observable for delivery-status updates. Its four statusUpdate overloads send null,
 * an error String, a Boolean scroll flag or a ResponseBean as the argument, so observers must
 * branch on the argument's runtime type.
 */
package ru.garvetor.mysender.observers;

import java.util.Observable;

import ru.garvetor.mysender.beans.ResponseBean;

public class StatusDeliveredObserver extends Observable {

	/**
	 * volatile makes the double-checked creation in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile StatusDeliveredObserver mInstance;

	public static StatusDeliveredObserver getInstance() {
		if (mInstance == null) {
			synchronized (StatusDeliveredObserver.class) {
				if (mInstance == null) {
					mInstance = new StatusDeliveredObserver();
				}
			}
		}
		return mInstance;
	}

	private StatusDeliveredObserver() {
		super();
	}

	public void statusUpdate() {
		setChanged();
		notifyObservers();
	}

	public void statusUpdate(String error) {
		setChanged();
		notifyObservers(error);
	}

	public void statusUpdate(boolean isScroll) {
		setChanged();
		// Boxed so the flag arrives as a Boolean object, the form notifyObservers passes on to
		// observers.
		notifyObservers(Boolean.valueOf(isScroll));
	}

	public void statusUpdate(ResponseBean responseBean) {
		setChanged();
		notifyObservers(responseBean);
	}
}
