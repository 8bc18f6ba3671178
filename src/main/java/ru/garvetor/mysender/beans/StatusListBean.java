/*
 * Plain holder for a last id and three lists of longs, grouped as SMS delivered, SMS rejected and
 * XMPP delivered. The lists start empty, and the getters return the live lists, so callers can add
 * to them directly.
 */
package ru.garvetor.mysender.beans;

import java.util.ArrayList;

public class StatusListBean {

	private int lastID;
	private ArrayList<Long> smsdelivered = new ArrayList<Long>();
	private ArrayList<Long> smsrejected = new ArrayList<Long>();
	private ArrayList<Long> xmppdelivered = new ArrayList<Long>();

	public int getLastID() {
		return lastID;
	}

	public void setLastID(int lastID) {
		this.lastID = lastID;
	}

	public ArrayList<Long> getSmsdelivered() {
		return smsdelivered;
	}

	public void setSmsdelivered(ArrayList<Long> smsdelivered) {
		this.smsdelivered = smsdelivered;
	}

	public ArrayList<Long> getSmsrejected() {
		return smsrejected;
	}

	public void setSmsrejected(ArrayList<Long> smsrejected) {
		this.smsrejected = smsrejected;
	}

	public ArrayList<Long> getXmppdelivered() {
		return xmppdelivered;
	}

	public void setXmppdelivered(ArrayList<Long> xmppdelivered) {
		this.xmppdelivered = xmppdelivered;
	}

}
