/*
 * Holds one contact as an ORMLite row with name parts, a server id and version, photo URL
 * templates and four lists of typed detail entries (phones, emails, chats, addresses). Server JSON
 * is read in through parse and getContactInfo, and sent back out through toJsonObject, which
 * writes the lists in the same one-key-per-entry form that addJSONdata builds. save2DB stores the
 * annotated fields, and insertLocal writes the contact into the Android contacts provider as one
 * batch and then links the new ids and adds the photo. addContactView renders the detail lists as
 * rows, and each phone row can open the message screen. The avatar bitmap is shared state: it is
 * set directly or filled by getAvatar(Context, Drawable), and toJsonObject and getBase64Image both
 * read it.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.DataManagement.HelperFactory;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.MessageListActivity;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.Utils;

public class ContactBean{

	/**
	 * Primary key of the row; setId(long) also copies it into every detail entry already attached.
	 */
	@DatabaseField(dataType = DataType.LONG, id=true)
	private long id;

	@DatabaseField ( dataType = DataType.BOOLEAN )
	private boolean isLocal;

	/**
	 * Not annotated, so ORMLite does not store it.
	 */
	private Uri image;

	/**
	 * Raw avatar bytes from Utils.loadAvatarData, cached after the first successful load; mAvatar
	 * caches the drawable decoded from them. Neither field is stored.
	 */
	private byte[] mAvatarData; 
	private BitmapDrawable mAvatar;

	@DatabaseField ( dataType = DataType.BOOLEAN )
	private boolean isSync = false;
	
	@DatabaseField( dataType = DataType.BOOLEAN )
	private boolean isOnline = false;
	
	/**
	 * The four detail lists are not annotated and so are not stored with this row. Each getter
	 * creates an empty list on first use, so callers never get null from the getters.
	 */
	private ArrayList<ContactAccessoriesBean> phones;
	private ArrayList<ContactAccessoriesBean> emailBeans;
	private ArrayList<ContactAccessoriesBean> chatBeans;
	private ArrayList<ContactAccessoriesBean> addressBeans;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String birthday;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String languages;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String name;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String phoneNumber;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String name_first;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String name_middle;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String name_last;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String name_oth;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String name_nick;
	
	@DatabaseField ( dataType = DataType.STRING )
	private String photo;
	
	/**
	 * Column name of search_name, for building queries against the lowercase search column.
	 */
	public final static String NAME = "search_name";
	
	@DatabaseField ( dataType = DataType.STRING )
	private String search_name;
	
	/**
	 * URL template whose "[width]" and "[height]" placeholders are replaced by getAvatarResize and
	 * getBigAvatarResize.
	 */
	@DatabaseField ( dataType = DataType.STRING )
	private String photo_resize;

	@DatabaseField ( dataType = DataType.STRING )
	private String photo_crop;
	
	private String lookupKey;

	/**
	 * Decoded avatar, not stored. When it is non-null, toJsonObject sends it as a new photo.
	 */
	private Bitmap avatar;
	
	/**
	 * Version number read from the "version" key in parse and copied by updateData.
	 */
	@DatabaseField ( dataType = DataType.LONG )
	private long ver;

	@DatabaseField ( dataType = DataType.STRING )
	private String userphonenumber;	
	
	private final static String DEBUG = ContactBean.class.getSimpleName();
	private final static String ID = "id";
	
	/**
	 * Orders contacts by getSortName, ignoring case, so "anna" sorts before "Boris".
	 */
	public static Comparator<ContactBean> comparatorBySortName = new Comparator<ContactBean>(){
		@Override
		public int compare(ContactBean lhs, ContactBean rhs) {
			return lhs.getSortName().compareToIgnoreCase(rhs.getSortName());
		}
		
	};
	
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * getName_first and getName_last return "" for null, and getName does too, so the result is
	 * never null. For example, first "Ivan" and last "Petrov" give "Ivan Petrov", first "" and
	 * last "Petrov" give "Petrov", and both empty with name null give "".
	 */
	public String getSortName(){
		String res;
		
		if ( getName_first().length() > 0 && getName_last().length() > 0 )
			res = getName_first().concat(" ").concat(getName_last());
		else
			res = getName_first().length() > 0 ?
					getName_first() : (! TextUtils.isEmpty( getName_last() ) ) ? 
					getName_last() :	getName();

		return res;
	}

	/**
	 * Lowercases the sort name, so "Ivan Petrov" is stored as "ivan petrov". The catch resets the
	 * column to "" if that step fails.
	 */
	public void createSearchName(){
		try{
			search_name = getSortName().toLowerCase();
		}catch (Exception e) {
			search_name = "";
		}
	}
	
	public String getName(){
		return name != null ? name : "";
	}

	/**
	 * Falls back from name to phoneNumber and then to "".
	 */
	public String getDisplayName(){
		return name != null ? name : phoneNumber != null ? phoneNumber : "";
	}
	
	/**
	 * Stamps the new id on the entries in all four lists; the getters create any missing list
	 * first. Entries added or lists replaced after this call keep whatever contact id they had,
	 * and parse calls this before it sets the lists.
	 */
	public void setId(long id){
		this.id = id;
		for (ContactAccessoriesBean b : getPhones()){
			b.setContactBean_id(id);
		}
		for (ContactAccessoriesBean b : getAddress()){
			b.setContactBean_id(id);
		}
		for (ContactAccessoriesBean b : getChatBeans()){
			b.setContactBean_id(id);
		}
		for (ContactAccessoriesBean b : getEmailBeans()){
			b.setContactBean_id(id);
		}
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for text that is not numeric or that is
	 * outside the int range. Unlike setId(long), it does not touch the detail lists.
	 */
	public void setId(String id){
		this.id = Integer.parseInt(id);
	}
	
	public long getId(){
		return id;
	}

	public void setPhoneNumber(String phoneNumber){
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Falls back to the name when no number is set, so it returns null only when both are null.
	 */
	public String getPhoneNumber(){
		return phoneNumber  ==  null ? name : phoneNumber;
	}

	public void setImage(Uri image){
		this.image = image;
	}
	
	public Uri getImage(){
		return image;
	}
	
	/**
	 * Synchronized so that concurrent callers decode the avatar once. When Utils.loadAvatarData
	 * yields null, reading mAvatarData.length throws the NullPointerException caught below.
	 * mAvatar then stays null, the default is returned, and the next call tries loading again. A
	 * successful decode also sets the avatar field, which makes toJsonObject upload the image.
	 */
	public synchronized Drawable getAvatar(Context context, Drawable defaultValue){
		if( mAvatar == null ){
			try{
				if ( mAvatarData == null )
					mAvatarData = Utils.loadAvatarData(id, context);
					
				avatar = BitmapFactory.decodeByteArray(mAvatarData, 0, mAvatarData.length);
				mAvatar = new BitmapDrawable( context.getResources(), avatar);
			}catch ( NullPointerException e){
				// no avatar data available, fall back to the default
			}
		}
		return mAvatar != null ? mAvatar: defaultValue; 
	}
	
	public ArrayList<ContactAccessoriesBean> getPhones() {
		if ( phones == null )
			phones = new ArrayList<ContactAccessoriesBean>();
		return phones;
	}

	/**
	 * trimToSize drops spare capacity. A null list is accepted here, and getPhones later replaces
	 * it with an empty one.
	 */
	public void setPhones(ArrayList<ContactAccessoriesBean> phones) {
		this.phones = phones;
		if (this.phones !=  null)
			this.phones.trimToSize();
	}

	/**
	 * Wraps the number and its type label into a new entry and creates the list if it is missing.
	 */
	public void addPhone(String phone, String type){
		if ( phones == null )
			phones = new ArrayList<ContactAccessoriesBean>();
		final ContactAccessoriesBean cab = new ContactAccessoriesBean(phone, type);
		phones.add(cab);
		phones.trimToSize();
	}
	
	public Bitmap getAvatar() {
		return avatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	public long getVer() {
		return ver;
	}

	public void setVer(long ver) {
		this.ver = ver;
	}
	
	
	public String getName_last() {
		return name_last != null ? name_last : "";
	}

	public void setName_last(String name_last) {
		this.name_last = name_last;
	}
	
	public String getName_first() {
		return name_first != null ? name_first : "";
	}
	
	public void setName_first(String name_first) {
		this.name_first = name_first;
	}

	public String getName_middle() {
		return name_middle != null ? name_middle : "";
	}

	public void setName_middle(String name_middle) {
		this.name_middle = name_middle;
	}

	public String getName_nick() {
		return name_nick;
	}

	public void setName_nick(String name_nick) {
		this.name_nick = name_nick;
	}

	public String getName_oth() {
		return name_oth;
	}

	public void setName_oth(String name_oth) {
		this.name_oth = name_oth;
	}

	public ArrayList<ContactAccessoriesBean> getEmailBeans() {
		if ( emailBeans == null )
			emailBeans = new ArrayList<ContactAccessoriesBean>();
		return emailBeans;
	}

	public void setEmailBeans(ArrayList<ContactAccessoriesBean> emailBeans) {
		this.emailBeans = emailBeans;
		if ( this.emailBeans != null )
			this.emailBeans.trimToSize();
	}

	public ArrayList<ContactAccessoriesBean> getChatBeans() {
		if ( chatBeans == null )
			chatBeans = new ArrayList<ContactAccessoriesBean>();
		return chatBeans;
	}

	public void setChatBeans(ArrayList<ContactAccessoriesBean> chatBeans) {
		this.chatBeans = chatBeans;
		if (this.chatBeans != null)
			this.chatBeans.trimToSize();
	}
	
	/**
	 * Creates the chat list if it is missing. Unlike addPhone, this does not trim it.
	 */
	public void addUin(ContactAccessoriesBean bean){
		if ( chatBeans == null )
			chatBeans = new ArrayList<ContactAccessoriesBean>();
		chatBeans.add(bean);
	}
	
	public ArrayList<ContactAccessoriesBean> getAddress() {
		if ( addressBeans == null )
			addressBeans = new ArrayList<ContactAccessoriesBean>();
		return addressBeans;
	}

	public void setAdressBeans(ArrayList<ContactAccessoriesBean> adressBeans) {
		this.addressBeans = adressBeans;
	}
	
	public String getPhoto() {
		return photo;
	}

	/**
	 * Null and empty values are ignored, so a photo once set cannot be cleared here. Because parse
	 * passes optString, which gives "" for a missing key, a missing photo leaves the field
	 * unchanged.
	 */
	public void setPhoto(String photo) {
		if ( photo != null && !TextUtils.isEmpty(photo) )
			this.photo = photo;
	}
	
	public String getPhotoUrl(){
		return photo == null ? 
				null : 
					photo;
	}
	
	/**
	 * Each entry becomes a one-key object mapping its type to its number; for example, type
	 * "mobile" with number "123" gives {"mobile":"123"}. Entries with an empty number are skipped.
	 * getContactInfo reads the same shape back.
	 */
	private void addJSONdata(JSONArray array, ArrayList<ContactAccessoriesBean> beans) throws JSONException{
		for (ContactAccessoriesBean b : beans){
			if ( !b.getNum().equals("") ){
				final JSONObject object = new JSONObject();
				object.put(b.getType(), b.getNum());
				array.put(object);
			}
		}
	}
	
	/**
	 * Creates the list if it is missing, so an empty array is returned rather than null. The
	 * email, chat and address variants below work the same way on their own lists.
	 */
	public JSONArray getPhonesJSON() throws JSONException{
		final JSONArray arr = new JSONArray();
		if ( phones == null )
			phones = new ArrayList<ContactAccessoriesBean>();
		
		addJSONdata(arr, phones);
		
		return arr;
	}
	
	public JSONArray getEmailsJSON() throws JSONException{
		final JSONArray arr = new JSONArray();
		if ( emailBeans == null )
			emailBeans = new ArrayList<ContactAccessoriesBean>();
		
		addJSONdata(arr, emailBeans);
		
		return arr;
	}
	
	public JSONArray getChatsJSON() throws JSONException{
		final JSONArray arr = new JSONArray();
		if ( chatBeans == null )
			chatBeans = new ArrayList<ContactAccessoriesBean>();
		
		addJSONdata(arr, chatBeans);
		
		return arr;
	}
	
	public JSONArray getAdressesJSON() throws JSONException{
		final JSONArray arr = new JSONArray();
		if ( addressBeans == null )
			addressBeans = new ArrayList<ContactAccessoriesBean>();
		
		addJSONdata(arr, addressBeans);
		
		return arr;
	}

	public String getBase64Image(){
		String s = null;
		try{
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // Compressed at quality 100; the bitmap is not recycled, as the avatar field and the
	        // drawable from getAvatar(Context, Drawable) still use it. A null avatar throws a
	        // NullPointerException that the IOException catch does not handle.
	        avatar.compress( Bitmap.CompressFormat.JPEG, 100, baos);
	        final byte[] b = baos.toByteArray();
	        baos.close();
		    // Base64.DEFAULT inserts line breaks into long output. s stays null if an IOException
		    // occurs.
		    s = Base64.encodeToString(b, Base64.DEFAULT);
		}catch ( IOException e){}
		return s;
	}
	
	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getLanguages() {
		return languages;
	}

	public void setLanguages(String languages) {
		this.languages = languages;
	}
	
	/**
	 * Inflates a section header row and puts the given text in its title.
	 */
	private View getDivider( LayoutInflater inflater, String text){
		final View devider = inflater.inflate(R.layout.contact_details_devider, null);
		final TextView title = (TextView) devider.findViewById(R.id.title);
		title.setText(text);
		return devider;
	}
	
	/**
	 * Inflates one row per entry, with the number as the title and the entry stored as the row
	 * tag. TypeValue.valueOf throws for a type name outside that enum, so the catch shows the raw
	 * type string instead. isButton chooses the row layout that has a send_message button, and
	 * that button opens messaging for the entry's number.
	 */
	private void addData(LinearLayout lay, LayoutInflater inflater, ArrayList<ContactAccessoriesBean> bean, boolean isButton){
		for ( int i = 0 ; i < bean.size() ; i++ ){
			final ContactAccessoriesBean b = bean.get(i);
			View detail = inflater.inflate(
					isButton ? 
							R.layout.contact_details_row_with_button : 
								R.layout.contact_details_row, null);
			
			final TextView title = (TextView) detail.findViewById(R.id.title);
			final TextView desc = (TextView) detail.findViewById(R.id.desc);
			
			title.setText(b.getNum());
			try{
				desc.setText(ContactAccessoriesBean.TypeValue.valueOf(b.getType()).getTitle());
			}catch ( Exception e) {
				desc.setText(b.getType());
			}
			detail.setBackgroundResource(R.drawable.contact_detail_item_bkg);
			detail.setTag(b);
			detail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
				}
			});
			
			if ( isButton ) {
				final View button = detail.findViewById(R.id.send_message);
				button.setOnClickListener( new OnRunSendClickListener(inflater.getContext(), b.getNum()) );
			}
			
			lay.addView(detail);
		}
	}
	
	private void addData(LinearLayout lay, LayoutInflater inflater, ArrayList<ContactAccessoriesBean> bean){
		addData(lay, inflater, bean, false);
	}
	
	
	/**
	 * Adds a header and rows for phones, then emails, then addresses; chat entries are not shown.
	 * The fields are read directly, so a null or empty list adds nothing and is not created. Only
	 * phone rows get the send button.
	 */
	public void addContactView(Context context, LinearLayout lay){
		LayoutInflater inflater = LayoutInflater.from(context);
		
		if ( phones != null && !phones.isEmpty() ){
			lay.addView( getDivider(inflater, "ТЕЛЕФОН")); //TODO String
			addData(lay, inflater, phones, true);
		}
		
		if ( emailBeans != null && !emailBeans.isEmpty() ){
			lay.addView( getDivider(inflater, "E-MAIL"));  //TODO String
			addData(lay,inflater,  emailBeans);
		}

		if ( addressBeans != null && !addressBeans.isEmpty() ){
			lay.addView( getDivider(inflater, "АДРЕС"));  //TODO String
			addData(lay, inflater, addressBeans);
		}
	}

	public boolean isSync() {
		return isSync;
	}

	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}

	public String getUserphonenumber() {
		return userphonenumber;
	}

	public void setUserphonenumber(String userphonenumber) {
		this.userphonenumber = userphonenumber;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for ( ContactAccessoriesBean b : getPhones() )
			sb.append(b.toString());
		// The result is last name, first name and then every phone entry's text with no
		// separators; for example, last "Petrov" and first "Ivan" give "Petrov Ivan " followed by
		// the phones.
		return getName_last().concat(" ").concat(getName_first()).concat(" ").concat(sb.toString());
	}

	@Override
	public boolean equals(Object o) {
		ContactBean ext;
		boolean res = false;
		
		try {
			// A failed cast (any non-ContactBean argument) returns false; a null argument casts
			// without error and gets false just below.
			ext = (ContactBean) o;
		} catch (Exception e) {
			return res;
		}
		if (ext == null)
			return res;
		
		// contacts are equal when they share at least one phone number
		find:for (ContactAccessoriesBean in : getPhones()){
			for (ContactAccessoriesBean out : ext.getPhones()){
				if ( in.getNum().equals(out.getNum()) ){
					res = true;
					break find;
				}
			}
		}
		
		return res;
	}
	
	/**
	 * createOrUpdate uses id as the key: it inserts a new row or overwrites an existing one with
	 * the annotated fields only.
	 */
	public void save2DB() throws SQLException{
		HelperFactory.getHelper().getContactDao().createOrUpdate(this);
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public String getPhotoResize() {
		return photo_resize;
	}

	/**
	 * Returns null when no template is set. With COMPLEX_UNIT_PX, applyDimension returns its input
	 * unchanged, so the pixel size from getDimension is truncated to int. For example, 96.0 px
	 * dimensions turn "…/[width]x[height]" into "…/96x96".
	 */
	public String getAvatarResize(Context context) {
		String s = null;
		if ( photo_resize != null && photo_resize.length() > 0 ) {
			final Resources r = context.getResources();
			final int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_PX,
					r.getDimension(R.dimen.avatar_width), 
					r.getDisplayMetrics()
					);
			int height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_PX,
					r.getDimension(R.dimen.avatar_height), 
					r.getDisplayMetrics()
					);
			s = photo_resize.replace("[width]", String.valueOf(width) ).replace("[height]", String.valueOf( height ));
		}
		return s;
	}

	/**
	 * Returns "" when there is no template. Otherwise the width is the full display width in
	 * pixels and the height comes from big_avatar_height, truncated to int.
	 */
	public String getBigAvatarResize(Context context) {
		String s = photo_resize == null ? "" : null;
		if ( photo_resize != null ) {
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			final Resources r = context.getResources();
			final int width = display.getWidth();
			int height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_PX,
					r.getDimension(R.dimen.big_avatar_height), 
					r.getDisplayMetrics()
					);
			s = photo_resize.replace("[width]", String.valueOf(width) ).replace("[height]", String.valueOf( height) );
		}
		return s;
	}
	
	public void setPhotoResize(String photo_resize) {
		if ( photo_resize != null && !TextUtils.isEmpty(photo_resize) )
			this.photo_resize = photo_resize;
	}

	public String getPhotoCrop() {
		return photo_crop;
	}

	public void setPhotoCrop(String photo_crop) {
		if ( photo_crop != null && !TextUtils.isEmpty(photo_crop) )
			this.photo_crop = photo_crop;
	}

	public String getSearch_name() {
		return search_name;
	}

	public void setSearch_name(String search_name) {
		this.search_name = search_name;
	}

	/**
	 * getName_nick and getName_oth may return null, and org.json drops a key that is put with a
	 * null value. The detail lists are written under "phone", "email", "chat" and "adresses".
	 */
	public JSONObject toJsonObject() throws JSONException{
		JSONObject object = new JSONObject();
		object.put("name_last", getName_last());
		object.put("name_first", getName_first());
		object.put("name_middle", getName_middle());
		object.put("name_nick", getName_nick());
		object.put("name_oth", getName_oth());
		object.put("phone", getPhonesJSON());
		object.put("email", getEmailsJSON());
		object.put("chat", getChatsJSON());
		object.put("adresses", getAdressesJSON());

		//проверка на новую аватарку и ее удаление
		if (getAvatar() != null) {
			object.put("phototype", "text/jpeg");
			object.put("photo", getBase64Image());
		}
		else if (getPhoto() == null)
			object.put("photo.del", 1);

		return object;
	}

	/**
	 * Copies only the photo fields and the version from the given bean. The photo setters skip
	 * empty values, so existing URLs stay when the other bean has none.
	 */
	public void updateData(ContactBean contactBean){
		setPhoto(contactBean.getPhoto());
		setPhotoCrop(contactBean.getPhotoCrop());
		setPhotoResize(contactBean.getPhotoResize());
		setVer(contactBean.getVer());
	}

	/**
	 * optInt gives 0 for a missing id or version, and optString gives "" for missing name keys, so
	 * those fields become "" rather than null. getContactInfo returns null for a missing array,
	 * and the getters later replace that null with an empty list. The chosen layout is marked as
	 * not local.
	 */
	public static ContactBean parse(JSONObject object){
		final ContactBean contactBean = new ContactBean();
		contactBean.setId(object.optInt(ID));
		contactBean.setVer(object.optInt("version"));
		contactBean.setName_last(object.optString("name_last"));
		contactBean.setName_first(object.optString("name_first"));
		contactBean.setName_middle(object.optString("name_middle"));
		contactBean.setName_nick(object.optString("name_nick"));
		contactBean.setName_oth(object.optString("name_oth"));
		contactBean.setUserphonenumber(object.optString("userphonenumber"));
		contactBean.setPhones(getContactInfo(object.optJSONArray("phone")));
		contactBean.setEmailBeans(getContactInfo(object.optJSONArray("email")));
		contactBean.setChatBeans(getContactInfo(object.optJSONArray("chat")));
		contactBean.setAdressBeans(getContactInfo(object.optJSONArray("address")));
		contactBean.setPhoto(object.optString("photo"));
		contactBean.setPhotoResize(object.optString("photo_resize"));
		contactBean.setPhotoCrop(object.optString("photo_crop"));
		contactBean.setLocal(false);
		return contactBean;
	}

	/**
	 * Each array element is an object whose first key is the type and whose value is the number.
	 * For example, [{"mobile":"123"},{"work":"456"}] gives two entries. A JSONException stops the
	 * loop, and the entries parsed before it are still returned.
	 */
	private static ArrayList<ContactAccessoriesBean> getContactInfo(JSONArray json_array) {

		ArrayList<ContactAccessoriesBean> bean = null;
		JSONObject array_obj;
		ContactAccessoriesBean cab;
		String name;

		if( json_array != null ){
			try{
				bean = new ArrayList<ContactAccessoriesBean>();
				for(int j = 0; j< json_array.length(); j++){
					array_obj = json_array.getJSONObject(j);
					name = array_obj.names().getString(0);
					cab = new ContactAccessoriesBean(array_obj.getString(name), name);
					bean.add(cab);
				}
			}catch( JSONException e ){
				Log.i("getContactInfo", e.toString());
			}
		}
		return bean;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public void insertLocal(Context context) {

		// The first operation inserts the raw contact with no account. Every later operation uses
		// back reference index 0 to pick up that raw contact's id, so the order of operations
		// matters.
		ArrayList <ContentProviderOperation> operations= new ArrayList<ContentProviderOperation>();

		operations.add( ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build() );

		// Two structured name rows are written: this one holds only the display name from
		// getSortName, and the next holds the separate name parts, with name_oth stored as the
		// prefix.
		operations.add(ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, getSortName()).build());

		operations.add(ContentProviderOperation.newInsert(
				ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)

								.withValue(
										ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name_first)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, name_last)
												.withValue(
														ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, name_middle)
														.withValue(
																ContactsContract.CommonDataKinds.StructuredName.PREFIX, name_oth).build());

		// Phone and email labels are mapped to provider type constants by getPhoneType and
		// getEmailType, and unknown labels become TYPE_OTHER.
		for( ContactAccessoriesBean accessoriesBean : getPhones() )
			operations.add(ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, accessoriesBean.getNum())
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,	getPhoneType( accessoriesBean.getType() )).build() );

		for( ContactAccessoriesBean accessoriesBean : getEmailBeans() )
			operations.add(ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, accessoriesBean.getNum())
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE,	getEmailType( accessoriesBean.getType() )).build());

		for( ContactAccessoriesBean accessoriesBean : getChatBeans() ){
			// valueOf throws IllegalArgumentException for a type name that IMBean.Type lacks. This
			// happens before the try below, so the exception leaves insertLocal and nothing is
			// inserted.
			IMBean.Type type = IMBean.Type.valueOf(accessoriesBean.getType());
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,type.getDisplayUIN( accessoriesBean.getNum() ));

			// ICQ maps to the provider's built-in protocol. Every other type is stored as a custom
			// protocol named after the enum constant.
			switch ( type ){
				case icq:
					builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
					break;
				default:
					builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
							.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, type.name());
			}
			operations.add( builder.build() );
		}
		try {
			// The first result belongs to the raw contact insert, and the last segment of its URI
			// is the new raw contact id.
			final long rawId = Long.parseLong(context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					operations)[0].uri.getLastPathSegment());
			// After the batch, the raw id is resolved to a contact id, the version is read, a
			// binding from the local contact to this id and version is stored, a user row is added
			// when userphonenumber is set, and the photo is attached. Any exception in these steps
			// is logged and swallowed, and the batch already applied stays in place.
			long contactId = LocalContactManager.getContactIdByRawId(context, rawId);
			LocalContactManager.getVersion(context, this, null );
			BindingContactBean.insert(context, contactId, this.id, ver);
			if (userphonenumber != null && !TextUtils.isEmpty(userphonenumber) )
				UserBean.insert(context, new UserBean(this, contactId));
			insertPhoto(context, this, rawId);

		} catch (Exception e) {
			ConstsManager.debug(DEBUG, "doInBackground: restore contact list"	+ e.getLocalizedMessage());
		}
	}

	/**
	 * Picasso's get() loads synchronously and Picasso rejects it on the main thread, so this
	 * method and insertLocal must run off the main thread. The image is stored as JPEG at quality
	 * 80 in a Photo row for the raw contact, and the bitmap is recycled afterwards. Failures other
	 * than IOException reach insertLocal's catch.
	 */
	private void insertPhoto(Context context, ContactBean contactBean, long rawId) {
		if ( contactBean.getPhoto() != null ){
			try {
				Bitmap photo = Picasso.with(context).load(contactBean.getPhoto()).get();
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				photo.compress( Bitmap.CompressFormat.JPEG, 80, baos);
				final ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray());
				context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				photo.recycle();
			}catch ( IOException e) {
				ConstsManager.debug(DEBUG, "insertPhoto: photo "+ contactBean.getPhoto() +" IOException = " + e.getLocalizedMessage() );
			}
		}

	}

	/**
	 * Switching on a null string throws NullPointerException. Labels outside the list map to
	 * TYPE_OTHER.
	 */
	public static int getPhoneType( String type ){
		switch (type) {
			case "home":
				return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			case "mobile":
				return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			case "work":
				return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			case "main":
				return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
			case "other":
				return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
			default:
				return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
		}
	}

	/**
	 * Same mapping for email labels. There is no "main" case here, so "main" falls to TYPE_OTHER.
	 */
	public static int getEmailType( String type ){
		switch (type) {
			case "home":
				return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			case "mobile":
				return ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
			case "work":
				return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			case "other":
				return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
			default:
				return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
		}
	}

	/**
	 * Started from a phone row's send button, it opens MessageListActivity with "init_type" set to
	 * "phone_number" and the row's number under "data".
	 */
	private class OnRunSendClickListener implements View.OnClickListener{
		
		private String address;
		private Context context;
		
		public OnRunSendClickListener(Context context, String address){
			this.context = context;
			this.address = address;
		}
		
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(context, MessageListActivity.class);
			intent.putExtra("init_type", "phone_number");
			intent.putExtra("data", address);
			context.startActivity(intent);
		}
		
	}
}
