/*
 * Keeps the list of task types. It can return the subset whose field flag is true, and it can
 * write the whole list as XML.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class TaskTypes {
	private List<TaskType> taskTypes = new ArrayList<TaskType>();

	public List<TaskType> getTaskTypes() {
		return taskTypes;
	}
	/**
	 * A task type whose field flag was never set is not a field task type.
	 */
	public List<TaskType> getFieldTaskTypes() {
		// A new list is built on each call, so adding to or removing from the result does not
		// change taskTypes.
		List<TaskType> tl = new ArrayList<TaskType>();
		for (TaskType tt: taskTypes) {
			if (Boolean.TRUE.equals(tt.getField())) tl.add(tt); 
		}
		return tl; 
	}
	
	public void setTaskTypes(List<TaskType> taskTypes) {
		this.taskTypes = taskTypes;
	}
	/**
	 * When the list is empty this returns an empty string instead of an empty <taskTypes> element.
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		if (taskTypes.size() > 0) {
			buf.append("<taskTypes>");
			for(TaskType tt: taskTypes) buf.append(tt.toXML());
			buf.append("</taskTypes>");
		}
		return buf.toString();		
	}
	
	
	
}
