/*
 * Declares one method through which a type supplies a Users object.
 */
package com.selriria.library.fragment;

import com.selriria.library.domain.Users;

public interface UsersProvider {
	public Users getUsers();
}
