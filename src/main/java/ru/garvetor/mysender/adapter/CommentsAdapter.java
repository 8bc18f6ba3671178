/*
 * Adapter listing comment beans with the author name, avatar, text and a date. The date format
 * depends on whether the comment is from before or after the start of today. The list is either
 * set whole or grown one item at a time; neither path calls notifyDataSetChanged, so the owner
 * must call it after changing the data.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.CommentBean;
import ru.garvetor.mysender.utils.ConstsManager;

public class CommentsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private AQuery mAQuery;

    /**
     * Computed once in the constructor as 00:00:01 on the day the adapter was built, so it does
     * not move forward if the adapter outlives that day.
     */
    private long mBeginningOfDay;

    private List<CommentBean> mCommentBeans;

    public CommentsAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mAQuery = new AQuery(mContext);

        Calendar calendar = GregorianCalendar.getInstance();
        mBeginningOfDay = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 1).getTimeInMillis();
    }

    public void setObjects(List<CommentBean> commentBeans) {
        this.mCommentBeans = commentBeans;
    }

    /**
     * Creates the list on first use and re-sorts it with CommentBean.byDateInverse after each
     * append, whereas setObjects keeps the order it is given.
     */
    public void addObject(CommentBean commentBean) {
        if (mCommentBeans == null) {
            mCommentBeans = new ArrayList<CommentBean>();
        }
        mCommentBeans.add(commentBean);
        Collections.sort(mCommentBeans, CommentBean.byDateInverse);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of failing.
        int i = 0;
        try {
            i = mCommentBeans.size();
        } catch (NullPointerException npe) {
        }
        return i;
    }

    @Override
    public CommentBean getItem(int i) {
        return mCommentBeans.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comments_listview_item, parent, false);
        }

        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        TextView displayName = (TextView) convertView.findViewById(R.id.display_name);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        TextView date = (TextView) convertView.findViewById(R.id.date);

        final CommentBean bean = getItem(position);
        displayName.setText(bean.getDisplayName(mContext));
        text.setText(bean.getText());
        date.setText(getDate(bean.getCreatedDateLong()));

        // A comment without a contact bean throws on getContactBean().getAvatar, and the default
        // picture is used instead.
        try {
            avatar.setImageDrawable(bean.getContactBean().getAvatar(mContext,
                    mContext.getResources().getDrawable(R.drawable.ic_contact_picture_1)));
        } catch (NullPointerException e) {
            avatar.setImageResource(R.drawable.ic_contact_picture_1);
        }

        return convertView;
    }

    private String getDate(long createdDate) {
        // Anything created at or before 00:00:01 today uses MONTH_DATE_FORMAT_SMALL; later times
        // today use DAY_DATE_FORMAT.
        if (mBeginningOfDay >= createdDate) {
            return ConstsManager.MONTH_DATE_FORMAT_SMALL.format(createdDate);
        } else {
            return ConstsManager.DAY_DATE_FORMAT.format(createdDate);
        }
    }
}
