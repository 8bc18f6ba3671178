package ru.garvetor.mysender.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

public class ExpiresFragment extends CrossfadeFragment {
	protected TextView mTitle, mDate;

	protected void setExpires() {
		PreferencesStorage settings = PreferencesStorage.getInstance(getActivity());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		int dayunlim = settings.getDayUnlimCount();
		int smscount = settings.getSMSCOUNT();
		if (dayunlim > 0 || (dayunlim == 0 && smscount == 0)) {
			String expites_title = getResources().getString(R.string.expires_title);
			String count = String.valueOf(dayunlim);
			int lenght = expites_title.length() + 1;
			SpannableString date = new SpannableString(expites_title.concat(" ").concat(count).concat(" ").concat(ConstsManager.getDayWordEnd(getActivity(), dayunlim)));
			date.setSpan(new ForegroundColorSpan(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.divider_color))), lenght, count.length() + lenght, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTitle.setText(date);
			long current = System.currentTimeMillis();
			long day = 1000 * 60 * 60 * 24;
			long dayCount = day * dayunlim;
			long expires = current + dayCount;
			mDate.setText(sdf.format(new Date(expires)));
			mDate.setVisibility(View.VISIBLE);
		} else {
			mDate.setVisibility(View.GONE);
			mTitle.setText(String.format(getResources().getString(R.string.sms_left), smscount));
		}
	}
}
