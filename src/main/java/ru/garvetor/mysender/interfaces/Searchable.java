package ru.garvetor.mysender.interfaces;

/**
 * Implemented by components that allow themselves to be searchable
 */
public interface Searchable {
	/**
	 * Called with the query text to filter this component's content.
	 */
	void onSearch(String query);
}
