package com.selriria.library.detail;

import com.selriria.library.domain.DetailType;

/**
 * Wrapper for a "hasMany" detail: references to several records of the getRefersTo report type.
 */
public class ManyToMany extends Wrapper {

	public ManyToMany(DetailType detailType) {
		super(detailType);
	}
}
