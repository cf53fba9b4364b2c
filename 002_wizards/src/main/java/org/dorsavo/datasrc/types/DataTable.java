/*
 * Describes a table to create: a name and an ordered list of fields, each with a name, a type, and
 * primary-key and nullable flags.
 */
package org.dorsavo.datasrc.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A table to create: its name and its fields in order.
 */
public class DataTable {
	private String name;
	/**
	 * Fields keep the order of the addField calls, which becomes the column order of the CREATE
	 * TABLE statement; getFields returns this list itself.
	 */
	private List<DataField> fields = new ArrayList<DataField>();

	public DataTable(String name) {
		this.name = name;
	}

	public void addField(String name, String type, boolean primary, boolean nullable) {
		this.fields.add(new DataField(name, type, primary, nullable));
	}

	public String getName() {
		return name;
	}

	public List<DataField> getFields() {
		return fields;
	}

	public static class DataField {
		public final String name;
		public final String type;
		public final boolean primary;
		public final boolean nullable;

		DataField(String name, String type, boolean primary, boolean nullable) {
			this.name = name;
			this.type = type;
			this.primary = primary;
			this.nullable = nullable;
		}
	}
}
