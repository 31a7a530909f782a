/*
 * A plain holder for a task type: an id, a display name, an optional role, a note, and two
 * optional flags. toString returns only the name, and toXML writes every field except the note.
 */
package com.selriria.library.domain;

public class TaskType {
	private String id;
	private String name = "";
	private String role =null;
	private String note ="";
	/**
	 * These flags are Boolean objects, so either one can be null when it has never been set.
	 */
	private Boolean field;
	private Boolean schedule;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Boolean getField() {
		return field;
	}
	public void setField(Boolean field) {
		this.field = field;
	}
	public Boolean getSchedule() {
		return schedule;
	}
	public void setSchedule(Boolean schedule) {
		this.schedule = schedule;
	}
	@Override
	public String toString() {
		// Anything that shows this object as text shows just its name.
		return name;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// The name is wrapped in CDATA. The id and role are inserted as they are. A null flag is
		// written as "false" by %b, and the role element is left out when role is null.
		buf.append(String.format("<taskType id='%s'>",id));
		buf.append(String.format("<name><![CDATA[%s]]></name>",name));
		buf.append(String.format("<field>%b</field>",field));
		buf.append(String.format("<schedule>%b</schedule>",schedule));
		if (role != null) buf.append(String.format("<role>%s</role>", role));
		buf.append("</taskType>");
		return buf.toString();
	}	

}
