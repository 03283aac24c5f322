/*
 * Holds eleven values as private fields, each read and written only through its own getter and
 * setter pair, with no logic linking one field to another, so callers may fill them in any order.
 */
package unnamed;

// The profile record that PathFinder.loadProfile/saveProfile keep in RMS: a version number and,
// below the application id, the body fields in the order they are stored.
public class MessageBox {
	private int version;
	private int id;
	private String name;
	private String title;
	private String text;
	private int count;
	private String label;
	private String note;
	private boolean enabled;
	private int type;
	private long time;

	/**
	 * Leaves every field at its Java default until a setter runs: the numbers at 0, enabled false
	 * and the five strings null, so readers of a fresh object must allow for null text.
	 */
	public MessageBox() {
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Setters store the argument as given, with no range or null check: setCount(-1) is kept, and
	 * getCount then returns -1.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Unlike the other numbers, time is a long, so values above the int range are not cut to 32
	 * bits.
	 */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
