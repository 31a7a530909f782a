package com.selriria.library.domain;

/**
 * Items that Utilities.findById can look up in a list.
 */
public interface HasId {
	/**
	 * The id a lookup is matched against.
	 */
	String getId();
}
