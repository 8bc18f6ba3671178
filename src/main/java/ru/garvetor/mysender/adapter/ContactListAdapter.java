/*
 * Row adapter for the sorted contact list that shows each contact's name, photo, online status and
 * send buttons, and turns clicks into calls or into opening MessageListActivity. A contact with
 * several phones gets one sub-row per number, and each sub-row starts a conversation by that
 * number. Otherwise the row's own button starts one by contact id. Clicking the photo dials the
 * only number, or offers a picker when there are several.
 */
package ru.garvetor.mysender.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.garvetor.mysender.EasyTracker;
import ru.garvetor.mysender.MapBuilder;
import ru.garvetor.mysender.MessageListActivity;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.utils.Utils;

public class ContactListAdapter extends AbsContactListAdapter implements View.OnClickListener {
    /**
     * Used only for the per-phone buttons, whose tag is a ContactAccessoriesBean rather than a
     * ContactBean, so it cannot share onClick.
     */
    private View.OnClickListener phoneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EasyTracker.getInstance(mContext).send(MapBuilder
                    .createEvent("ui_action", "click", "contacts_phone", null)
                    .build());
            ContactAccessoriesBean accessoriesBean = (ContactAccessoriesBean) view.getTag();
            Intent intent = new Intent(mContext, MessageListActivity.class);
            intent.putExtra("init_type", "phone_number");
            intent.putExtra("data", accessoriesBean.getNum());
            mContext.startActivity(intent);
        }
    };

    public ContactListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ContactBean contactBean = getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.contact_list_row, parent, false);

            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.name = (TextView) convertView.findViewById(R.id.contact_name_tw);
            holder.img = (ImageView) convertView.findViewById(R.id.contact_img);
            holder.imageButton = (ImageButton) convertView.findViewById(R.id.send_message);
            holder.imageButton.setOnClickListener(this);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.middle);
            // The holder sits under the R.id.tag_view key because the plain tag is overwritten
            // with the contact bean at the end of getView.
            convertView.setTag(R.id.tag_view, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.tag_view);
            // A recycled row may still hold the previous contact's phone sub-rows.
            holder.layout.removeAllViews();
        }

        // onClick reads the contact back from this tag.
        holder.img.setTag(contactBean);
        holder.img.setOnClickListener(this);

        ArrayList<ContactAccessoriesBean> phones = contactBean.getPhones();
        // With more than one phone, the row button is hidden and each number gets its own inflated
        // sub-row and button.
        if (phones.size() > 1) {
            holder.imageButton.setVisibility(View.GONE);

            for (ContactAccessoriesBean contactAccessoriesBean : phones) {
                View view = mInflater.inflate(R.layout.contact_list_item_phone, holder.layout, false);

                TextView phoneNumber = (TextView) view.findViewById(R.id.phonenumber);
                phoneNumber.setText(contactAccessoriesBean.getNum());

                ImageButton imageButton = (ImageButton) view.findViewById(R.id.send_message);
                imageButton.setTag(contactAccessoriesBean);
                imageButton.setOnClickListener(phoneOnClickListener);

                holder.layout.addView(view);
            }

        } else {
            // With zero or one phone, the row button carries the contact, so onClick opens the
            // conversation by contact id.
            holder.imageButton.setTag(contactBean);
            holder.imageButton.setVisibility(View.VISIBLE);
        }

        // Loads the photo from the contacts URI built from the contact id, showing the placeholder
        // until it arrives.
        Picasso.with(mContext).load(ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactBean.getId()))
                .placeholder(R.drawable.ic_contact_picture_1).into(holder.img);

        holder.name.setText(contactBean.getSortName());
        // Status shows only for contacts with a non-empty userphonenumber. INVISIBLE rather than
        // GONE keeps the view's space reserved either way.
        if (contactBean.getUserphonenumber() != null && contactBean.getUserphonenumber().length() > 0) {
            holder.status.setVisibility(View.VISIBLE);
            if (contactBean.isOnline()) {
                holder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_online, 0, 0, 0);
                holder.status.setText(R.string.online);
            } else {
                holder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_offline, 0, 0, 0);
                holder.status.setText(R.string.offline);
            }
        } else {
            holder.status.setVisibility(View.INVISIBLE);
        }

        convertView.setTag(contactBean);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Both the photo and the row button carry a ContactBean tag, so the view id decides the
        // action.
        ContactBean contactBean = (ContactBean) v.getTag();
        if (v.getId() == R.id.contact_img) {
            EasyTracker.getInstance(mContext).send(MapBuilder
                    .createEvent("ui_action", "click", "contacts_photo_contact", null)
                    .build());
            // More than one number opens a picker, exactly one is dialed directly, and none does
            // nothing. The picker needs mContext to be an Activity.
            if (contactBean.getPhones().size() > 1) {
                Utils.phoneListDialog((Activity) mContext, contactBean.getPhones());
            } else if (contactBean.getPhones().size() == 1) {
                Utils.call(mContext, contactBean.getPhones().get(0).getNum());
            }
        } else {
            Intent intent = new Intent(mContext, MessageListActivity.class);
            intent.putExtra("init_type", "contact");
            intent.putExtra("data", contactBean.getId());
            mContext.startActivity(intent);
        }
    }

    private class ViewHolder {
        TextView name;
        ImageView img;
        ImageButton imageButton;
        TextView status;
        LinearLayout layout;
    }
}
