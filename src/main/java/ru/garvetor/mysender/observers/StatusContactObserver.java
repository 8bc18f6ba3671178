/*
 * Process-wide Observable that broadcasts contact status changes. The three-argument statusUpdate
 * wraps uin, availability and type into an immutable Status and passes it to observers. The
 * no-argument form passes null, so observers tell the two apart by checking the argument.
 */
package ru.garvetor.mysender.observers;

import java.util.Observable;

public class StatusContactObserver extends Observable {
	
	private static StatusContactObserver mInstance;

	public static StatusContactObserver getInstance() {
		if (mInstance == null) {
			synchronized (StatusContactObserver.class) {
				if (mInstance == null) {
					mInstance = new StatusContactObserver();
				}
			}
		}
		return mInstance;
	}

	private StatusContactObserver() {
		super();
	}
	
	public void statusUpdate(String uin, boolean isAvailable, int type){
		setChanged();
		notifyObservers(new Status(uin, isAvailable, type));
	}
	
	public void statusUpdate(){
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Immutable holder: its fields are set once in the constructor and only read through getters.
	 */
	public static class Status{
		private String uin;
		private boolean isAvailable;
		/**
		 * An int code passed through unchanged; this class gives it no meaning.
		 */
		private int type;
		
		
		public Status(String uin, boolean isAvailable, int type) {
			super();
			this.uin = uin;
			this.isAvailable = isAvailable;
			this.type = type;
		}


		/**
		 * @return the uin
		 */
		public String getUin() {
			return uin;
		}

		/**
		 * @return the isAvailable
		 */
		public boolean isAvailable() {
			return isAvailable;
		}


		/**
		 * @return the type
		 */
		public int getType() {
			return type;
		}
		
		
	}

}
