// Stands in for afinal's DbModel (net.tsz.afinal, served by no registry): one row of a raw query,
// column name to value.
package net.tsz.afinal.db.sqlite;

import java.util.HashMap;

public class DbModel {
	private final HashMap<String, Object> dataMap = new HashMap<String, Object>();

	public Object get(String column) {
		return dataMap.get(column);
	}

	/** A NULL value gives the text "null", as String.valueOf does. */
	public String getString(String column) {
		return String.valueOf(get(column));
	}

	public int getInt(String column) {
		return Integer.parseInt(getString(column));
	}

	public void set(String column, Object value) {
		dataMap.put(column, value);
	}
}
