package ru.garvetor.mysender.beans;

import java.util.ArrayList;

import ru.garvetor.mysender.enums.Errors;

/**
 * Result of a contact.*, group.* or profile.* server call. Starts as a failure with empty lists.
 */
public class ContactResultBean {

	/**
	 * False until a parser sets it.
	 */
	private boolean success;

	private ArrayList<Errors> errors = new ArrayList<Errors>();

	private ArrayList<ContactBean> contacts = new ArrayList<ContactBean>();

	private ArrayList<GroupBean> groups = new ArrayList<GroupBean>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void addError(Errors error) {
		errors.add(error);
	}

	public ArrayList<ContactBean> getContacts() {
		return contacts;
	}

	public void setContacts(ArrayList<ContactBean> contacts) {
		// Replaces the list, while addContacts appends to the current one.
		this.contacts = contacts;
	}

	public void addContact(ContactBean contact) {
		contacts.add(contact);
	}

	public void addContacts(ArrayList<ContactBean> contacts) {
		this.contacts.addAll(contacts);
	}

	public void addGroup(GroupBean group) {
		groups.add(group);
	}
}
