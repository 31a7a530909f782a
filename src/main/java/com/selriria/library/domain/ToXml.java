package com.selriria.library.domain;

/**
 * A domain object saved to a file of its own by Parser.saveXml and read back by its parser.
 */
public interface ToXml {
	String toXML();

	/**
	 * The name of the file the object is saved to.
	 */
	String fileName();
}
