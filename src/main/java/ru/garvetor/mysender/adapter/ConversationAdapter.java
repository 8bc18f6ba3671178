/*
 * Shows the conversation list and resolves each sender in one of three ways: a device contact when
 * the conversation has a contact id, an IM contact when it has an IM type, and otherwise the raw
 * recipient id. After setObjects the caller must call notifyDataSetChanged, while removeItem
 * refreshes by itself. Tapping a row's image reads the ConversationBean stored in its tag and
 * places a call, either directly or through a phone chooser dialog.
 */
package ru.garvetor.mysender.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.beans.IMContactBean;
import ru.garvetor.mysender.utils.Utils;

public class ConversationAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater mInfater;
	private Context mContext;
	private ArrayList<ConversationBean> mObjects;
	public ConversationAdapter(Context context){
		super();
		mContext = context;
		mInfater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Stores the list without refreshing; a null list makes getCount report 0.
	 */
	public void setObjects(ArrayList<ConversationBean> newobjects){
		mObjects = newobjects;
	}
	public void removeItem(ConversationBean bean){
		// Removal goes by ConversationBean.equals and refreshes the list at once.
		mObjects.remove(bean);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		 return mObjects != null ? mObjects.size() : 0;
	}

	@Override
	public Object getItem(int postion) {
		return mObjects.get(postion);
	}

	@Override
	public long getItemId(int arg0) {		
		return 0;
	}
	
	@SuppressLint("CutPasteId")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		// A new row is inflated on every call and convertView is never reused, so each bind
		// repeats the view lookups and the listener setup below.
		View view = mInfater.inflate(R.layout.conversation_row, parent,false);
		
		
		ImageView image = (ImageView) view.findViewById(R.id.image);
		TextView sendName = (TextView) view.findViewById(R.id.sender_name);
		TextView notRead = (TextView) view.findViewById(R.id.not_read_count);
		TextView snippet = (TextView) view.findViewById(R.id.snippet);
		
		image.setOnClickListener(this);
		
		// Clears any status icon before the branches below set one, so a sender with no status
		// shows none; the padding of 5 is in pixels.
		sendName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		sendName.setCompoundDrawablePadding(5);
		
		View rightFrame = view.findViewById(R.id.right_frame);
		ConversationBean bean = (ConversationBean) getItem(position);
		// onClick reads this tag to know which conversation's image was tapped.
		image.setTag(bean);
		// A positive getRead() value is the unread count: 3 shows the right frame with "3", while
		// 0 hides the frame and INVISIBLE keeps its space.
		if(bean.getRead() > 0){
			rightFrame.setVisibility(View.VISIBLE);
			notRead.setText(String.valueOf(bean.getRead()));
		}
		else{
			rightFrame.setVisibility(View.INVISIBLE);
		}
		if(bean!=null){
			snippet.setText(bean.getSnippet());	
			try{
				long contactID = bean.getContactID();
				// A contact id of 0 means no device contact, so the IM type decides next, and type
				// -1 means only a plain recipient id is known.
				if(contactID != 0){
					ContactBean contactBean = LocalContactManager.getContactByID(mContext, contactID);
					if(contactBean!= null){
						Picasso.with(mContext).load(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactBean.getId()))
						.placeholder(R.drawable.ic_contact_picture_1).into(image);					
						sendName.setText(contactBean.getSortName());
						if(contactBean.getUserphonenumber()!=null && contactBean.getUserphonenumber().length()>0){
							if(contactBean.isOnline()){
								sendName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_online, 0, 0, 0);							
								
							}
							else{
								sendName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_offline, 0, 0, 0);
							}
							
						}					
					}
					
				}else if(bean.getType() != -1){
					
	            	IMContactBean imContactBean = IMContactBean.getIMContactBean(mContext,bean.getRecipietsID());
	            	
	            	if(imContactBean != null){
	            		sendName.setText(imContactBean.getDisplayName());
	            		
	            		image.setImageDrawable(imContactBean.getAvatarDrawable(mContext));
	            		
	            		// The conversation's type is an ordinal into IMBean.Type.values(), and the
	            		// matching status icon is built as a vector drawable with the current
	            		// theme.
	            		IMBean.Type type = IMBean.Type.values()[bean.getType()];
	            		
	            	  Drawable  dr = VectorDrawableCompat.create(
	            	            										mContext.getResources(), 
	            	            										type.getStatusIcon(imContactBean.isOnline()),
	            	            										mContext.getTheme());
	            	  sendName.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);	            	            													
	            	}           	
 			
				}
				else{
					sendName.setText(bean.getRecipietsID());
					image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_contact_picture_1));
				}
				
			}catch (Exception e) {
				// Any failure while resolving the sender falls back to a fixed label and the
				// default contact picture.
				Log.e("ConversationAdapter",e.toString());
				
				sendName.setText("Не указан");
				image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_contact_picture_1));
				
			} 
		 }
		
		
		return view;
		
	}
	@Override
	public void onClick(View v) {
		
		ConversationBean conversationBean = (ConversationBean) v.getTag();
		
		// Follows the same contact-id rule as getView: a non-zero id looks up the device contact,
		// while zero dials the recipient id as it is.
		if(conversationBean.getContactID()!=0){
			ContactBean contactBean = LocalContactManager.getContactByID(mContext, conversationBean.getContactID());
			
			if(contactBean!=null){
				
				// Phones are loaded from the device only when the bean holds none yet.
				if(contactBean.getPhones().isEmpty()){
					LocalContactManager.getPhones(mContext, contactBean);
				}
				
				// Several numbers open a chooser dialog, which requires the context to be an
				// Activity; exactly one number is dialled; none does nothing.
				if(contactBean.getPhones().size()>1){
					Utils.phoneListDialog((Activity)mContext, contactBean.getPhones());
				}
				else if(contactBean.getPhones().size()==1){
					Utils.call(mContext, contactBean.getPhones().get(0).getNum());
					return;
				}			
				
			}
		}
		else{
			Utils.call(mContext,conversationBean.getRecipietsID());	
		}	
	}

}
