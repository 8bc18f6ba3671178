/*
 * Pages through a list of ImageBean photos. instantiateItem inflates a page and loads the image
 * with AQuery from a URL sized to the display width and the height passed in. For the user's own
 * photos it marks those shared with anyone, and it tags each page with the image id. A tap logs an
 * analytics event, with separate labels for own and contact photos, then opens
 * ImageFullViewActivity with that id and the user phone number.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import java.util.List;

import ru.garvetor.mysender.EasyTracker;
import ru.garvetor.mysender.ImageFullViewActivity;
import ru.garvetor.mysender.MapBuilder;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ImageBean;

public class ImagePagerAdapter extends PagerAdapter implements View.OnClickListener {
	private LayoutInflater mInflater;
	private AQuery mAQuery;
	List<ImageBean> mImageBeans;
	/**
	 * The width comes from the default display; the height is the value passed to the constructor,
	 * not the screen's.
	 */
	private int mDisplayWidth,mDisplayHeight;
	private String mUserPhoneNumber;
	private Context mContext;
	/**
	 * Selects the sharing indicator and the analytics label used for the user's own photos.
	 */
	private boolean isMe = false;	

	public ImagePagerAdapter(Context context,List<ImageBean> imageBeans,boolean isMe,String userPhonenumber,int height) {
		mInflater = LayoutInflater.from(context);
		mAQuery = new AQuery(context);
		mImageBeans = imageBeans;
		mUserPhoneNumber = userPhonenumber;		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mDisplayWidth = display.getWidth(); // deprecated
		this.isMe = isMe;
		mDisplayHeight = height;
		mContext = context;
		
	}

	@Override
	public int getCount() {
		int count;
		try {
			count = mImageBeans.size();
		} catch (NullPointerException e) {
			count = 0;
		}
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view itself is the key object that instantiateItem returns, so an identity
		// comparison is enough.
		return view == object;
	}


	/**
	 * Uses the View-container overload and adds the page to the container itself before returning
	 * it as the key.
	 */
	public Object instantiateItem(View container, int position) {
		View imageLayout = mInflater.inflate(R.layout.image_view_gallery_item, null);
		ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
		ImageBean bean = mImageBeans.get(position);
		String loadUrl = bean.getImageURL(mDisplayWidth, mDisplayHeight,container.getContext());
		Log.d("ImagePagerAdapter", "loadUrl: " + loadUrl);

		// Both cache flags are true, so the image may come from memory or file cache, and the page
		// fades in when it arrives.
		mAQuery.id(imageView).image(loadUrl, true, true, 0, 0, new ImageBean.ImageBitmapAjaxCallback(mContext,bean, mDisplayWidth, mDisplayWidth)).animate(android.R.anim.fade_in);
		// The indicator is changed only for own photos; contact photos keep the visibility the
		// layout gives it.
		if (isMe) {
			if (ImageBean.ALLOWED.init(bean.getAllowed()).equals(ImageBean.ALLOWED.to_anyone)) {
				imageLayout.findViewById(R.id.allowed_indicator).setVisibility(View.VISIBLE);
			} else {
				imageLayout.findViewById(R.id.allowed_indicator).setVisibility(View.GONE);
			}

		}
		
		// The id is stored as a String and parsed back with Long.valueOf in onClick.
		imageLayout.setTag(String.valueOf(bean.getId()));
		imageLayout.setOnClickListener(this);
		
		((ViewPager) container).addView(imageLayout);

		return imageLayout;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}


	@Override
	public Parcelable saveState() {
		// Returning null means nothing is saved for the pager across state saves.
		return null;
	}

	@Override
	public void onClick(View v) {
		
		if(isMe){
			EasyTracker.getInstance(mContext).send(MapBuilder
					.createEvent("ui_action",     // Event category (required)
							"click",  // Event action (required)
							"photos_full_size",   // Event label
							null)            // Event value
				    .build()
					);
		}		
		else{
			EasyTracker.getInstance(mContext).send(MapBuilder
					.createEvent("ui_action",     // Event category (required)
							"click",  // Event action (required)
							"contact_photos_full_size",   // Event label
							null)            // Event value
				    .build()
					);
		}
		
		// Reads the id back from the tag that instantiateItem set on the page.
		long imageID = Long.valueOf((String)v.getTag());
		Intent intent = new Intent(mContext, ImageFullViewActivity.class);
		intent.putExtra("image_id", imageID);
		intent.putExtra("USERPHONENUMBER", mUserPhoneNumber);		
		
		mContext.startActivity(intent);
		FlurryAgent.logEvent("visit_photos_ preview_big");
		
	}
}
