/*
 * Shows an array of strings as list rows, each wrapped in an HTML span and rendered with
 * Html.fromHtml; an existing row view is reused when given.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.garvetor.mysender.R;

public class PurchaseActivityAdapter extends ArrayAdapter<String> {
	private LayoutInflater mInfater;

	public PurchaseActivityAdapter(Context context, int textViewResourceId,
			String[] objects) {
		super(context, textViewResourceId, objects);
		mInfater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInfater.inflate(
					R.layout.purchase_activity_pay_list_item, null);
		}
		String str = getItem(position);
		TextView tv = (TextView) convertView
				.findViewById(R.id.purchase_activity_pay_list_item_text);
		// The string goes into the markup as is, so characters such as < or & in it are read as
		// HTML.
		tv.setText(Html.fromHtml(String.format(
				"<span class=\"underline\">%s</span>", str)));

		return convertView;
	}
}
