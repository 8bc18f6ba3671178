/*
 * Lists purchases sorted by PurchaseBean.comparatorByDate, showing each one's date and value
 * title. The list is sorted when set, and row views are reused when given.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.PurchaseBean;

public class PurchaseAdapter extends BaseAdapter {
	private ArrayList<PurchaseBean> mObjects;
	private LayoutInflater mLayoutInflater;
	/**
	 * Static and shared by all instances; renders day.month.year, a slash, hour:minute, a slash
	 * and a trailing space.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat(
			"dd.MM.yyyy/HH:mm/ ");
	private Context mContext;

	public PurchaseAdapter(Context context) {
		super();
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Sorts the passed list in place, so the caller's list changes order too; null is allowed and
	 * shows no rows.
	 */
	public void setObject(ArrayList<PurchaseBean> obj) {
		this.mObjects = obj;
		if (mObjects != null) {
			Collections.sort(mObjects, PurchaseBean.comparatorByDate);
		}
	}

	@Override
	public int getCount() {
		return mObjects == null ? 0 : mObjects.size();
	}

	@Override
	public Object getItem(int position) {
		// Assumes a list has been set; getCount keeps positions in range.
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.purchase_list_row,
					null);
		}
		// Date is read as millis and formatted with the shared pattern; the title is built by the
		// bean from the context.
		PurchaseBean item = (PurchaseBean) getItem(position);
		TextView tv = (TextView) convertView
				.findViewById(R.id.purchase_list_row_date);
		tv.setText(format.format(new Date(item.getDate())));
		tv = (TextView) convertView.findViewById(R.id.purchase_list_row_value);
		tv.setText(item.getValueTitle(mContext));
		return convertView;
	}
}
