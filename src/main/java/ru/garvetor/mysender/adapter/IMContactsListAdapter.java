/*
 * Shows IM contacts with display name, a coloured online or offline status, and an avatar decoded
 * from the contact's raw image bytes. The list is set from outside through setList and read back
 * through getList. Row views are looked up again on every bind rather than cached.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.IMContactBean;

public class IMContactsListAdapter  extends BaseAdapter{
	
	
	private Resources mResources;
	private LayoutInflater mInflater;
	private List<IMContactBean> mList;
	
	public IMContactsListAdapter(Context context) {
		mInflater=LayoutInflater.from(context);
		this.mResources = context.getResources();
	}
	
	/**
	 * Stores the list without refreshing, so the caller must call notifyDataSetChanged.
	 */
	public void setList(List<IMContactBean> list){
		this.mList = list;		
	}
	
	public ArrayList<IMContactBean> getList(){
		// The cast requires the list given to setList to be an ArrayList or null; any other List
		// type throws ClassCastException here.
		return (ArrayList<IMContactBean>) this.mList;
	}
	
	@Override
	public int getCount() {	
		int count;
		// A null list shows as empty, because the NullPointerException is caught and the count set
		// to 0.
		try{
			count = mList.size();
		}
		catch(NullPointerException e){
			count = 0;
		}
		return count ;
	}
	@Override
	public IMContactBean getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.im_contacts_listview_item, parent, false);
		}
		
		TextView name, status;
		ImageView avatar;
		
		name = (TextView) convertView.findViewById(R.id.name);		
		avatar = (ImageView) convertView.findViewById(R.id.avatar);
		status = (TextView) convertView.findViewById(R.id.status);
				
		IMContactBean imbean = getItem(position);
		
		name.setText(imbean.getDisplayName());
		status.setText(imbean.isOnline()?R.string.online:R.string.offline);
		// Green for online and red for offline, read from resources on each bind.
		status.setTextColor(imbean.isOnline()?mResources.getColor(R.color.green):mResources.getColor(R.color.red));
		
		// The avatar bytes are decoded into a new bitmap on every bind; null bytes fall back to
		// the default picture, set explicitly so a recycled row never keeps an older avatar.
		byte[] data = imbean.getAvatar();
		
		if(data != null){
			Drawable image = new BitmapDrawable(mResources,BitmapFactory.decodeByteArray(data, 0, data.length));
			avatar.setImageDrawable(image);
		}
		else{
			avatar.setImageResource(R.drawable.ic_contact_picture);
		}
				
		return convertView;
	}
	
}
