/*
 * A JPA entity in table lab_entry with an int id key and a text value, saved and listed by the Lab
 * plugin's db command.
 */
package lab;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "lab_entry")
public class Entry {
	@Id
	private int id;
	private String text;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
