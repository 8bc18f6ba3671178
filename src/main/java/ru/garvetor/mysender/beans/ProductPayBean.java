/*
 * A purchasable option with a title, a price and a group id that renders itself into two text
 * views, enlarging the first number in each string.
 */
package ru.garvetor.mysender.beans;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.interfaces.ProductItem;

public class ProductPayBean implements ProductItem {
	private String id;
	private String title;
	private String price;
	private long groupID;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public void bind(View view) {
		TextView text1 = (TextView)view.findViewById(R.id.title1);
	    TextView text2 = (TextView)view.findViewById(R.id.title2);

	    //Выделяем первое число в заголовке
	    Pattern pattern = Pattern.compile("\\d+");
	    // Only the first run of digits is scaled, to 2.5 times its size; in Pack of 500 SMS the
	    // span covers 500, offsets 8 to 11. title must contain a digit, since start() throws
	    // IllegalStateException when find matched nothing.
	    Matcher matcher = pattern.matcher(title);
	    matcher.find();
	    int start = matcher.start();
	    int end = matcher.end();
	    SpannableString titleSpannableString = new SpannableString(title);
	    titleSpannableString.setSpan(new RelativeSizeSpan(2.5f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    text1.setText(titleSpannableString);

	    //Меняем размер первого числа в цене
	    pattern = Pattern.compile("\\d+");
	    // Same rule for price with a 1.3 factor; price also needs at least one digit.
	    matcher = pattern.matcher(price);
	    matcher.find();
	    start = matcher.start();
	    end = matcher.end();
	    SpannableString priceSpannableString = new SpannableString(price);
	    priceSpannableString.setSpan(new RelativeSizeSpan(1.3f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    text2.setText(priceSpannableString);
	}

	public long getGroupID() {
		return groupID;
	}

	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}


}
