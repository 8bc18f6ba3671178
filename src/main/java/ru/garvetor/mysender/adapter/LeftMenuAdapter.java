package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.garvetor.mysender.enums.LeftMenuItem;

/**
 * Rows of the left drawer: one per LeftMenuItem, its theme icon beside its title.
 */
public class LeftMenuAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Rows follow the enum's declaration order, so a position is the enum index.
	 */
	private final LeftMenuItem[] mItems = LeftMenuItem.values();

	public LeftMenuAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public LeftMenuItem getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		// The row ID is the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		// The root of simple_list_item_1 is a TextView, so the row itself is the title.
		TextView title = (TextView) convertView;
		LeftMenuItem item = getItem(position);
		title.setText(item.getTitle(mContext));
		title.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(mContext), 0, 0, 0);
		// The gap between icon and text equals the row's left padding.
		title.setCompoundDrawablePadding(title.getPaddingLeft());
		return title;
	}
}
