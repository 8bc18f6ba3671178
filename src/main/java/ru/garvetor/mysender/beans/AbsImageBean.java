package ru.garvetor.mysender.beans;

import android.content.Context;

import ru.garvetor.mysender.utils.PreferencesStorage;

/**
 * A picture on the server (a photo or an album cover): the original URL (photo), the resize
 * and crop URL templates, and the session the picture was last loaded with.
 */
public abstract class AbsImageBean {

	protected long id;
	protected String name;
	protected String photo;
	protected String resize;
	protected String crop;
	protected String lastSession;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getResize() {
		return resize;
	}

	public void setResize(String resize) {
		this.resize = resize;
	}

	public String getCrop() {
		return crop;
	}

	public void setCrop(String crop) {
		this.crop = crop;
	}

	public String getLastSession() {
		return lastSession;
	}

	public void setLastSession(String lastSession) {
		this.lastSession = lastSession;
	}

	/**
	 * The resize template with the given sides and the current session.
	 */
	public String getImageURL(String width, String height, Context context) {
		return getImageURL(width, height, PreferencesStorage.getInstance(context).getSession());
	}

	public String getImageURL(int width, int height, Context context) {
		return getImageURL(String.valueOf(width), String.valueOf(height), context);
	}

	/**
	 * The URL the picture was last loaded from: the session it was loaded with, so that the
	 * cached bitmap is found under it.
	 */
	public String getImageURL(int width, int height) {
		// With no lastSession the [session] placeholder stays in the URL.
		return getImageURL(String.valueOf(width), String.valueOf(height), lastSession);
	}

	private String getImageURL(String width, String height, String session) {
		// For example, the template "img/[width]x[height]?s=[session]" with 120, 80 and session
		// "abc" gives "img/120x80?s=abc".
		String url = resize.replace("[width]", width).replace("[height]", height);
		// A null session leaves "[session]" in the URL unreplaced.
		return session == null ? url : url.replace("[session]", session);
	}
}
