/*
 * A titled product group that shows itself in a list row through ProductItem.bind and collects the
 * ProductPayBean options added to it. It is built either from a title alone or from a JSON object
 * with title, id and type keys; a missing key makes the constructor throw JSONException.
 */
package ru.garvetor.mysender.beans;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.interfaces.ProductItem;

public class ProductGroup implements ProductItem {
	private String title;
	private long id;
	private String type;

	public ArrayList<ProductPayBean> getProductPayBeans() {
		return mProductPayBeans;
	}

	public void setProductPayBeans(ArrayList<ProductPayBean> productPayBeans) {
		mProductPayBeans = productPayBeans;
	}

	/**
	 * Null until the first addProductPayBean or setProductPayBeans call.
	 */
	private ArrayList<ProductPayBean> mProductPayBeans;
	
	public ProductGroup(String title) {
		this.title = title;
	}
	
	public ProductGroup(JSONObject object) throws JSONException {
		title = object.getString("title");
		id = object.getLong("id");
		type = object.getString("type");
	}

	public void addProductPayBean(ProductPayBean productPayBean) {
		if (mProductPayBeans == null) {
			mProductPayBeans = new ArrayList<ProductPayBean>();
		}
		mProductPayBeans.add(productPayBean);
	}

	@Override
	public void bind(View view) {
		TextView text1 = (TextView)view.findViewById(R.id.title);
	    TextView text2 = (TextView)view.findViewById(R.id.subtitle);
		// Needs at least two space-separated words and a non-null type. For example, the title A B
		// shows A, and shows B* for type sms. The title-only constructor leaves type null.
		String[] fullTitle = title.split(" ");
		text1.setText(fullTitle[0]);
		if (type.equals(PayTypeBean.SMS)) {
			text2.setText(fullTitle[1].concat("*"));
		} else {
			text2.setText(fullTitle[1]);
		}

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
