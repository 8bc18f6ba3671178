/*
 * Binds contact rows for a picker list, using the inflater, context and items supplied by
 * AbsContactListAdapter. Each row shows the contact's photo, loaded by Picasso from the Contacts
 * provider URI for its id, and its sort name. An online or offline status line appears only for
 * contacts that have a user phone number.
 */
package ru.garvetor.mysender.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactBean;

public class ContactListChooseAdapter extends AbsContactListAdapter {	

	
	/**
	 * Cached child views of one row, kept under the R.id.tag_view key so the row's plain tag stays
	 * free for the ContactBean.
	 */
	private static class ViewHolder {
		TextView name, status;
		ImageView img;	
	}
	
	public ContactListChooseAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {				

		ContactBean obj = getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.contact_list_item_for_choose, parent, false);		
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.name = (TextView) convertView.findViewById(R.id.contact_name_tw);
			holder.img = (ImageView) convertView.findViewById(R.id.contact_img);
			convertView.setTag(R.id.tag_view,holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.tag_view);
		}
		
			//download img
			Picasso.with(mContext).load(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, obj.getId()))
			.placeholder(R.drawable.ic_contact_picture_1).into(holder.img);				
		
		
		holder.name.setText(obj.getSortName());
		
		// The status line appears only when the user phone number is non-empty; INVISIBLE rather
		// than GONE keeps the same row height for contacts without one.
		if (obj.getUserphonenumber() != null && obj.getUserphonenumber().length() > 0) {
			holder.status.setVisibility(View.VISIBLE);
			if (obj.isOnline()) {
				holder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_online, 0, 0, 0);				
				holder.status.setText(R.string.online);
			}
			else {
				holder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_offline, 0, 0, 0);				
				holder.status.setText(R.string.offline);
			}
			
			
		} 
		else {
			holder.status.setVisibility(View.INVISIBLE);
		}	
		
		// The plain tag carries the bound ContactBean, separate from the keyed holder tag, so code
		// holding only the row view can read its contact.
		convertView.setTag(obj);
		
		return convertView;
	}
	
}
