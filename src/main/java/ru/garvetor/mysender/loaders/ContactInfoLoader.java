/*
 * Background loader that builds one ContactBean for the contact id given at construction. The bean
 * starts with only that id set and the id's cache entry is dropped. Static LocalContactManager
 * calls then fill addresses, phones and emails and set the full name, and UserBean.initContact
 * runs last on the finished bean.
 */
package ru.garvetor.mysender.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.UserBean;
import ru.garvetor.mysender.utils.ConstsManager;

/**
 * Loads a full contact data
 */
public class ContactInfoLoader extends AsyncTaskLoader<ContactBean> {
	private static final String DEBUG = ContactInfoLoader.class.getSimpleName();
	private long mContactID;

	public ContactInfoLoader(Context context, long contactID) {
		super(context);

		mContactID = contactID;
	}

	@Override
	protected void onStartLoading() {
		// Every start forces a fresh load, so the contact is read again each time the loader
		// starts instead of a previous result being reused.
		super.onStartLoading();

		// Loaders will not actually load until forceLoad() is called
		forceLoad();

		ConstsManager.debug(DEBUG, "onStartLoading");
	}

	@Override
	public ContactBean loadInBackground() {
		ConstsManager.debug(DEBUG, "loadInBackground");

		ContactBean contactBean = new ContactBean();

		contactBean.setId(mContactID);
		// The contact may have been edited since its phones were cached.
		LocalContactManager.removeFromCache(mContactID);
		// Addresses and emails take the id as a string argument, while phones and the name read it
		// from the bean, so setId above must come first.
		LocalContactManager.getAddresses(getContext(), contactBean, String.valueOf(mContactID));
		LocalContactManager.getPhones(getContext(), contactBean);
		LocalContactManager.getEmails(getContext(), contactBean, String.valueOf(mContactID));
		LocalContactManager.setFullName(getContext(), contactBean);
		
		UserBean.initContact(getContext(), contactBean);


		return contactBean;
	}
}
