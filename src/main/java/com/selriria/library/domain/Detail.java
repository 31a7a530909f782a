/*
 * Models a tree of report details: each node holds a type, a value, a selection and an ordered
 * list of child details. `toXml` serialises the node and all of its children recursively.
 * `findDetail` and `findRefersTo` search the same tree depth-first.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class Detail {

	static final String TAG = Detail.class.toString();

	private String id;
	private String detailType;
	private String value;
	private String selection;
	private String audioClip;
	/**
	 * Starts empty so a new detail has no children; `toXml` writes a `<details>` element only when
	 * this list is non-empty.
	 */
	private List<Detail> details = new ArrayList<Detail>();
	private String refersTo = null;
	private String placeholderReportId = null;

	public String getPlaceholderReportId() {
		return placeholderReportId;
	}

	public void setPlaceholderReportId(String placeholderReportId) {
		this.placeholderReportId = placeholderReportId;
	}

	public Detail() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDetailType() {
		return detailType;
	}

	public void setDetailType(String detailType) {
		this.detailType = detailType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public String getAudioClip() {
		return audioClip;
	}

	public void setAudioClip(String audioClip) {
		this.audioClip = audioClip;
	}

	public List<Detail> getDetails() {
		return details;
	}

	public void setDetails(List<Detail> details) {
		this.details = details;
	}

	public Detail(String detailType, String value) {
		this.detailType = detailType;
		this.value = value;

	}
	
           
	public String getRefersTo() {
		return refersTo;
	}

	public void setRefersTo(String refersTo) {
		this.refersTo = refersTo;
	}

	/**
	 * The value is wrapped in CDATA; null type, value or selection appear as the text "null".
	 * `refersTo` is written only when set, and `id`, `audioClip` and `placeholderReportId` are
	 * never written.
	 */
	public String toXml() {
		StringBuilder b = new StringBuilder();
		b.append("<detail>");
		b.append(String.format("<detailType>%s</detailType>", detailType));
		b.append(String.format("<value><![CDATA[%s]]></value>", value));
		b.append(String.format("<selection>%s</selection>", selection));
		if (refersTo != null) {
			b.append(String.format("<refersTo>%s</refersTo>", refersTo));	
		}
		if (details.size() > 0) {
			b.append("<details>");
			for (Detail d : details) {
				b.append(d.toXml());
			}
			b.append("</details>");
		}
		b.append("</detail>");
		return b.toString();
	}

	/**
	 * Pre-order depth-first search that checks this node before its children and returns the first
	 * match, or null. It calls `equals` on `detailType`, so each node visited needs a non-null
	 * type.
	 */
	public Detail findDetail(String string) {
		if (detailType.equals(string)) {
			return this;
		} else {
			for (Detail d : details) {
				Detail found = d.findDetail(string);
				if (found != null) {
					return found;
				}
			}
		}

		return null;
	}

	/**
	 * Same search order as `findDetail`, but nodes with a null `refersTo` are skipped instead of
	 * compared.
	 */
	public Detail findRefersTo(String string) {
		if (refersTo != null && refersTo.equals(string)) {
			return this;
		} else {
			for (Detail d : details) {
				Detail found = d.findRefersTo(string);
				if (found != null) {
					return found;
				}
			}
		}

		return null;
	}

}
