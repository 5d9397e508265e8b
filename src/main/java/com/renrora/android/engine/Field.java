package com.renrora.android.engine;

/**
 * A row of a list of fields: a menu entry (icon, label, id, sub label), a section header,
 * or a label/value pair. Sorted by label.
 */
public class Field implements Comparable<Field> {
	public int icon = 0;
	public int id = 0;
	public String label = "";
	public String subLabel = "";
	public String value = "";
	public boolean header = false;

	public Field(int icon, String label, int id) {
		this(icon, label, id, "");
	}

	public Field(int icon, String label, int id, String subLabel) {
		this.icon = icon;
		// Null texts become "", so compareTo and the adapters never meet null.
		this.label = label != null ? label : "";
		this.id = id;
		this.subLabel = subLabel != null ? subLabel : "";
	}

	public Field(String header) {
		this.label = header != null ? header : "";
		this.header = true;
	}

	public Field(String label, String value) {
		this.label = label != null ? label : "";
		this.value = value != null ? value : "";
	}

	@Override
	public int compareTo(Field another) {
		// Case is ignored: "apple" sorts before "Banana". Headers sort by label along with the
		// other rows.
		return label.compareToIgnoreCase(another.label);
	}
}
