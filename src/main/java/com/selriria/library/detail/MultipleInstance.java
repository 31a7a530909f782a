package com.selriria.library.detail;

import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;

import java.util.Map;

/**
 * One entry of a Multiple; it shares the Multiple's detail type and holds its own wrappers.
 */
public class MultipleInstance extends Outline {

	public MultipleInstance(DetailType detailType, Multiple parent) {
		this(detailType, parent, null);
	}

	MultipleInstance(DetailType detailType, Multiple parent, Detail detail) {
		super(detailType);
		this.parent = parent;
		this.wizard = parent.isWizard();
		this.detail = detail;
		// creating is true only for a new entry that has no Detail.
		this.creating = detail == null;
	}

	/**
	 * For a OneToMany entry, the id of the child report the loaded entry stands for; null for an
	 * entry that was not loaded from a report.
	 */
	public String getReportId() {
		if (detail == null) {
			return null;
		}
		// The placeholder report id wins over the Detail's own id.
		return detail.getPlaceholderReportId() != null ? detail.getPlaceholderReportId() : detail.getId();
	}

	// Values are given by the Multiple when it builds its entries
	@Override
	protected void setValue(Map<String, Detail> values, Report report) {}

	@Override
	protected boolean lastChild() {
		// With an empty list, indexOf gives -1, which equals size - 1, so this is true.
		return parent.getDetails().indexOf(this) == parent.getDetails().size() - 1;
	}
}
