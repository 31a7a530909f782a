/*
 * Holds the user list, finds a user by id, and writes all users in order inside one <users>
 * element.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class Users {
	private List<User> users = new ArrayList<User>();

	public List<User> getUsers() {
		return users;
	}

	/** The user with this id, or null. */
	public User findUser(String id) {
		for (User user : users) {
			// Users with a null id are passed over, a null argument never matches, and the first
			// match wins when ids repeat.
			if (user.getId() != null && user.getId().equals(id)) return user;
		}
		return null;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<users>");
		for (User user : users) buf.append(user.toXML());
		buf.append("</users>");
		return buf.toString();
	}
}
