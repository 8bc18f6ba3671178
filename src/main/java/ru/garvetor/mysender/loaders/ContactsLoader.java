/*
 * Background loader that returns either the contacts matching a search query or the full local
 * contact list. The query is read once from the constructor's Bundle under the QUERY key. A
 * missing Bundle, a missing key or an empty string all lead to the full list, and only that full
 * list is passed through UserBean.initContact one contact at a time.
 */
package ru.garvetor.mysender.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.UserBean;

public class ContactsLoader extends AsyncTaskLoader<ArrayList<ContactBean>> {

	public static final String QUERY = "query";
	
	private String mSearchQuery;


	public ContactsLoader(Context context, Bundle params) {
		super(context);

	
		
		// With a null Bundle the query stays null, which selects the full list in
		// loadInBackground.
		if (params != null) {
			mSearchQuery = params.getString(QUERY);
		}
	}	


	@Override
	public ArrayList<ContactBean> loadInBackground() {
		
		
		if (mSearchQuery != null && !TextUtils.isEmpty(mSearchQuery)) {
			return LocalContactManager.getContactBySearchQuery(getContext(),
					mSearchQuery);

		} else {
			ArrayList<ContactBean> contacts = LocalContactManager.getLocalContactList(getContext(), true);
			// App users are marked as in the search's list.
			for (ContactBean contact : contacts) {
				UserBean.initContact(getContext(), contact);
			}
			return contacts;
		}

	}
	
	
}
