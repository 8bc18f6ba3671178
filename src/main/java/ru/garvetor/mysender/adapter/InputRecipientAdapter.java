/*
 * Suggests recipients while the user types. The filter searches device contacts on a background
 * thread, and on the UI thread it turns the found ContactBeans into Entry rows through
 * Entry.getEntries. Each row shows an entry's phone number, and entries of type 0 also show the
 * contact's name and photo. getFilter builds a new filter on every call.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.Entry;

public class InputRecipientAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater mInflater;
	/**
	 * Stays null until the first non-empty search result, so getCount reports 0 before that.
	 */
	private ArrayList<Entry> entries;	
	private Context mContext;
	
	private class InputRecipientFilter extends Filter{
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on the filter's worker thread; the typed text comes as an Editable, not a String,
			// and a null constraint reaches the search as null.
			List<ContactBean> result = LocalContactManager.getContactBySearchQuery(mContext,constraint == null ? null : constraint.toString());	
				
			FilterResults filterResults = new FilterResults();
            filterResults.values = result;
            // The search result must be non-null here, since size() is called on it directly.
            filterResults.count = result.size();
                
            return filterResults;
			
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,FilterResults results) {	
			// An empty result leaves the previous suggestions in place instead of clearing them.
			if (results != null && results.count > 0) {	
				InputRecipientAdapter.this.setData( (ArrayList<ContactBean>) results.values);
				InputRecipientAdapter.this.notifyDataSetChanged();
			}
		}		
		
		@Override
		public CharSequence convertResultToString(Object resultValue) {
			// The chosen Entry's phone number becomes the string form of a selected suggestion.
			Entry e = (Entry) resultValue;
			return e.getAddress().getNum();
		}
		
	}
	
	public InputRecipientAdapter(Context context){
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	@Override
	public int getCount() {		
		return entries == null?0:entries.size();
	}
	@Override
	public Entry getItem(int position) {		
		return entries.get(position);
	}
	@Override
	public long getItemId(int position) {		
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.choose_contact_row, parent,false);
		}
		
		ImageView avatar = (ImageView) convertView.findViewById(R.id.image);
		TextView title = (TextView) convertView.findViewById(R.id.sender_name);
		// Type 0 rows show name and photo; other types hide the title and make the avatar
		// INVISIBLE, so it still takes its space.
		if(getItem(position).getType() == 0){			
			title.setText(getItem(position).getDisplayName());
			title.setVisibility(View.VISIBLE);
			avatar.setVisibility(View.VISIBLE);
			Picasso.with(mContext).load(getItem(position).getPhoto()).placeholder(R.drawable.ic_contact_picture).into(avatar);
		}
		else{
			title.setVisibility(View.GONE);
			avatar.setVisibility(View.INVISIBLE);
		}
		
		TextView address = (TextView) convertView.findViewById(R.id.snippet);	
		address.setText(getItem(position).getAddress().getNum());		
		
		return convertView;
	}
	
	private void setData(ArrayList<ContactBean> contactBeans){
		// Replaces the whole suggestion list with entries built from the new contact beans.
		entries = Entry.getEntries(mContext, contactBeans);		
	}
	@Override
	public Filter getFilter() {		
		return new InputRecipientFilter();
	}
}
