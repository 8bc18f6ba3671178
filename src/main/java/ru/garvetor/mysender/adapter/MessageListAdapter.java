/*
 * Binds a list of message beans to list rows and picks each row's layout, status text, background
 * and footer from the message. Incoming messages use the left-hand row layout and all others use
 * the right-hand one. The message type decides the status line, and may add a footer with remove
 * and resend buttons. Each button is tagged with its bean and handled by the listeners passed in
 * from the fragment. Dates are printed against the start of the day taken when the adapter was
 * built.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.garvetor.mysender.MessageListFragment;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.utils.ConstsManager;

public class MessageListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Backing list, null until set or first added to, in which case getCount reports 0; setObjects
	 * and addObjects (when empty) keep the caller's list itself, so later additions also change
	 * that list.
	 */
	private ArrayList<MessageBean> objects;
	private Context mContext;
	private MessageListFragment.ResendOnClickListener mResendOnClickListener;
	private MessageListFragment.RemoveOnClickListener mRemoveOnClickListener;

	private Resources mResources;
	/**
	 * Millis of today at 00:00:01 local time, taken once in the constructor and never refreshed;
	 * getDate treats anything at or before it as an earlier day.
	 */
	private long mBeginningOfDay;

	/**
	 * The order matters: TypedArray indices 0, 1 and 2 below map to the incoming, outcoming and
	 * sent backgrounds.
	 */
	private final static int attr[] = { R.attr.bg_message_incoming,
			R.attr.bg_message_outcoming, R.attr.bg_message_sent };
	private Drawable mIncomingBg;
	private Drawable mOutcomingBg;
	private Drawable mSentBg;

	public MessageListAdapter(Context context,
			MessageListFragment.ResendOnClickListener resendOnClickListener,
			MessageListFragment.RemoveOnClickListener removeOnClickListener) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResources = context.getResources();
		Calendar calendar = GregorianCalendar.getInstance();
		// Hours 0, minutes 0 and seconds 1 of the current date give the boundary used by getDate.
		GregorianCalendar beginningOfDay = new GregorianCalendar(
				calendar.get(GregorianCalendar.YEAR),
				calendar.get(GregorianCalendar.MONTH),
				calendar.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 1);
		mBeginningOfDay = beginningOfDay.getTimeInMillis();

		mContext = context;
		mResendOnClickListener = resendOnClickListener;
		mRemoveOnClickListener = removeOnClickListener;

		// Resolved against the current theme; recycle in finally returns the array even if a
		// getDrawable call throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attr);
		try {
			mIncomingBg = a.getDrawable(0);
			mOutcomingBg = a.getDrawable(1);
			mSentBg = a.getDrawable(2);
		} finally {
			a.recycle();
		}
	}

	public void setObjects(ArrayList<MessageBean> objects) {
		this.objects = objects;
	}

	/**
	 * Null beans are ignored; the list is created on first use.
	 */
	public void addObject(MessageBean bean) {
		if (bean != null) {
			if (this.objects == null) {
				this.objects = new ArrayList<MessageBean>();
			}
			this.objects.add(bean);
		}

	}

	public void addObjects(ArrayList<MessageBean> beans) {
		if (objects == null) {
			objects = beans;
		} else {
			objects.addAll(beans);
		}
	}

	@Override
	public int getCount() {
		return objects != null ? objects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Null when there is no list or it is empty; otherwise position must be within the list.
		return objects != null && !objects.isEmpty() ? objects.get(position)
				: null;
	}

	public ArrayList<MessageBean> getObjects() {
		return objects;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A new row is inflated on every call and convertView is not reused; inflating with parent and
	 * attachToRoot false gives the row the parent's layout params without adding it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageBean bean = (MessageBean) getItem(position);

		View view;

		if (bean.isInbox()) {
			view = mInflater.inflate(R.layout.messagelist_row_left, parent,
					false);
		} else {
			view = mInflater.inflate(R.layout.messagelist_row_right, parent,
					false);
		}

		TextView date = (TextView) view.findViewById(R.id.date);
		TextView body = (TextView) view.findViewById(R.id.body);

		if (bean != null) {
			// QUEUED and OUTBOX use the sent background, SENT the outcoming one, and NOT_SEND and
			// FAILED fixed drawables plus the footer; other types only show the date and keep the
			// layout's background.
			switch (bean.getMessageType()) {
			case MESSAGE_TYPE_QUEUED:
				date.setText(R.string.sending);
				body.setBackgroundDrawable(mSentBg);
				break;
			case MESSAGE_TYPE_OUTBOX:
				body.setBackgroundDrawable(mSentBg);
				date.setText(mContext.getResources().getString(R.string.sent)
						.concat(" ").concat(getDate(bean.getDate())));
				break;
			case MESSAGE_TYPE_NOT_SEND:
				addFooter(view, bean);
				date.setText(R.string.not_sent);
				body.setBackgroundDrawable(mContext.getResources().getDrawable(
						R.drawable.bg_message_not_sent_default));
				break;
			case MESSAGE_TYPE_SENT:
				date.setText(mContext.getResources()
						.getString(R.string.delivered).concat(" ")
						.concat(getDate(bean.getDate())));
				body.setBackgroundDrawable(mOutcomingBg);
				break;
			case MESSAGE_TYPE_FAILED:
				addFooter(view, bean);
				date.setText(R.string.not_delivered);
				date.setTextColor(mResources
						.getColor(R.color.message_not_delivered));
				body.setBackgroundDrawable(mContext.getResources().getDrawable(
						R.drawable.bg_message_not_delivered_default));
				break;
			default:
				date.setText(getDate(bean.getDate()));
				break;
			}

			body.setText(bean.getBody());
		}

		return view;
	}

	/**
	 * Shows the footer and wires both buttons; the bean is stored as each button's tag so one
	 * shared listener can tell which message was clicked, and each label is underlined across its
	 * whole length.
	 */
	private void addFooter(View convertView, MessageBean bean) {
		convertView.findViewById(R.id.footer).setVisibility(View.VISIBLE);
		Button btn = (Button) convertView.findViewById(R.id.remove);
		btn.setOnClickListener(mRemoveOnClickListener);
		btn.setTag(bean);
		SpannableString content = new SpannableString(mContext.getResources()
				.getString(
						R.string.remove));
		content.setSpan(new UnderlineSpan(), 0, content.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		btn.setText(content);

		btn = (Button) convertView.findViewById(R.id.resend);
		btn.setTag(bean);
		btn.setOnClickListener(mResendOnClickListener);
		content = new SpannableString(mContext
				.getResources().getString(
						R.string.resend));
		content.setSpan(new UnderlineSpan(), 0, content.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		btn.setText(content);

	}

	/**
	 * For example, a message from yesterday at 18:30 is at or before mBeginningOfDay and gets
	 * month format, separator and day format, while one from today at 09:00 gets the day format
	 * only.
	 */
	private String getDate(long date) {
		if (mBeginningOfDay >= date)
			return ConstsManager.MONTH_DATE_FORMAT.format(date).concat(
					" в ").concat(
					ConstsManager.DAY_DATE_FORMAT.format(date));

		return ConstsManager.DAY_DATE_FORMAT.format(date);
	}

}
