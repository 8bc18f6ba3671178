/*
 * One purchase record with a name, a timestamp and either an SMS amount or a number of days, with
 * a date parsed from a string; comparatorByDate orders records newest first.
 */
package ru.garvetor.mysender.beans;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

import ru.garvetor.mysender.utils.ConstsManager;

public class PurchaseBean {

	private String name;
	private long date;
	private int value;
	private int value_day;
	
	// формат для парсинга даты
	protected SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Appends zeros until the string ends in 00: a value ending in a single 0 gains one zero, any
	 * other gains two, and one already ending in 00 is kept. It is parsed with this instance's
	 * English-locale formatter, and a ParseException is rethrown unchecked.
	 */
	public void setDate(String date) {
		// если нет двух нолей в конце
		while (!date.endsWith("00")) {
			date += "0";
		}
		try {
			this.date = FORMATTER.parse(date.trim()).getTime();
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public long getDate() {
		return date;
	}

	public int getValueDay() { return value_day; }

	/**
	 * A non-zero day count wins, e.g. 3 plus the day word from ConstsManager; otherwise value is
	 * shown, e.g. 50 SMS.
	 */
	public String getValueTitle(Context context) {
		if (value_day != 0) {
			return value_day + " " + ConstsManager.getDayWordEnd(context, value_day);
		}
		return value + " SMS";
	}

	public void setValueDay(int value_day) {
		this.value_day = value_day;
	}
	
	public static final Comparator<PurchaseBean> comparatorByDate = new Comparator<PurchaseBean>() {
		@Override
		public int compare(PurchaseBean lhs, PurchaseBean rhs) {
			return lhs.getDate() > rhs.getDate() ? -1 :
				lhs.getDate() < rhs.getDate() ? 1 : 0;
		}
	};
	

}
