package ru.garvetor.mysender.beans;

import java.util.ArrayList;

/**
 * A server contact group: id, name, version and the ids of its contacts.
 */
public class GroupBean {

	private int id;

	private String name;

	private int version;

	/**
	 * Contact IDs are kept as strings in the order added, duplicates included.
	 */
	private ArrayList<String> contacts = new ArrayList<String>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void addContact(String contactId) {
		contacts.add(contactId);
	}
}
