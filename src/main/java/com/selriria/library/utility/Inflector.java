package com.selriria.library.utility;

import org.atteo.evo.inflector.English;

/**
 * Plurals of English nouns, e.g. "Work Order" gives "Work Orders".
 */
public class Inflector {
	private static final Inflector instance = new Inflector();

	public static Inflector getInstance() {
		return instance;
	}

	public String pluralize(String word) {
		// A null word gives null and is not passed to the pluralizer.
		return word == null ? null : English.plural(word);
	}
}
