/*
 * Callback interface that hands its implementer a list of ContactBean search matches.
 */
package ru.garvetor.mysender.interfaces;

import java.util.ArrayList;

import ru.garvetor.mysender.beans.ContactBean;

public interface SearchQueryListener {
	void searchArray(ArrayList<ContactBean> searchArray);
}
