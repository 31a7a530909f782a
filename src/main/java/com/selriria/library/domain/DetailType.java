/*
 * Describes one configurable field definition. It holds nested child definitions, constraint and
 * default entries, and a set of boolean display and behaviour flags. `toXML` serialises the whole
 * subtree in a fixed element order. `findDetailType` searches that subtree by id, and
 * `findConstraint` and `constraintEquals` read constraint values by type name. `fileName` gives no
 * file name.
 */
package com.selriria.library.domain;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class DetailType implements ToXml {
	private Long id;
	/**
	 * `getDetailTypes` recreates this list if it is null, but `toXML` and `findDetailType` read
	 * the field directly.
	 */
	private List<DetailType> detailTypes = new ArrayList<DetailType>();
	private List<Constraint> constraints_ = new ArrayList<Constraint>();
	private String name;
	private String subText;
	private String suggested;
	private String type;
	private String subType;
	private String value;
	private String description;
	private List<Default>defaults = new ArrayList<Default>();
	private String iconFileName;
	
	/**
	 * `phone` starts true and every other flag starts false. The boxed flags can still be set to
	 * null through their setters.
	 */
	private Boolean phone = true;
	private Boolean required = false;
	private Boolean displayOnly = false;
	private Boolean integrated = false;
	private Boolean endWizard = false;
	private Boolean fromOwner = false;
	private Boolean filterFollowing = false;
	
	private String filterFrom;
	
	private Boolean hideInEdit = false;

	public Boolean getFromOwner() {
		return fromOwner;
	}

	public void setFromOwner(Boolean fromOwner) {
		this.fromOwner = fromOwner;
	}

	public Boolean getFilterFollowing() {
		return filterFollowing;
	}

	public void setFilterFollowing(Boolean filterFollowing) {
		this.filterFollowing = filterFollowing;
	}

	/**
	 * Unboxes the field. It cannot be null here, because its setter takes a primitive boolean.
	 */
	public boolean isHideInEdit() {
		return hideInEdit;
	}

	public void setHideInEdit(boolean hideInEdit) {
		this.hideInEdit = hideInEdit;
	}

	public boolean isHideInCreate() {
		return hideInCreate;
	}

	public void setHideInCreate(boolean hideInCreate) {
		this.hideInCreate = hideInCreate;
	}

	/**
	 * Null means no selection; `toXML` then omits the element.
	 */
	private Long selection = null;
	private String refersTo;
	private String refersToName;

	private Boolean sticky = false;

	private Boolean hideInCreate = false;
	
	public List<Constraint> getConstraints_() {
		return constraints_;
	}

	/**
	 * Each constraint's type is trimmed and compared without regard to case; the argument itself
	 * is not trimmed. The loop does not stop at a match, so the last match wins: with types "Max "
	 * then "max", a lookup for "MAX" returns the second value. Returns null when nothing matches.
	 */
	public String findConstraint(String string) {
		String ret = null;
		for (Constraint c : constraints_) {
			if (c.getType().trim().equalsIgnoreCase(string)) {
				ret = c.getValue();
			}
		}
		return ret;
	}
	
	/**
	 * Returns false when no constraint of that type exists. Otherwise it compares the value
	 * case-sensitively, so a null `right` also gives false.
	 */
	public boolean constraintEquals(String left, String right) {
		String temp = findConstraint(left);
		if (temp == null) {
			return false;
		}
		return temp.equals(right);
	}

	public Long getId() {
		return id;
	}

	public List<DetailType> getDetailTypes() {
		if (detailTypes == null) {
			detailTypes = new ArrayList<DetailType>();
		}
		return detailTypes;
	}

	public void setDetailTypes(List<DetailType> detailTypes) {
		this.detailTypes = detailTypes;
	}

	public String getName() {
		return name;
	}

	public String getSubText() {
		return subText;
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public String getValue() {
		return value;
	}

	public Long getSelection() {
		return selection;
	}

	public Boolean getSticky() {
		return sticky;
	}

	public Boolean getRequired() {
		return required;
	}
	
	public void setRequired(Boolean required) {
		this.required = required;
	}
	
	public String getSuggested() {
		return suggested;
	}

	public String getDescription() {
		return description;
	}
	
	public String getRefersTo() {
		return refersTo;
	}
	
	public String getRefersToName() {
		return refersToName;
	}

	public Boolean getPhone() {
		return phone;
	}

	public void setPhone(Boolean phone) {
		this.phone = phone;
	}

	public List<Default> getDefaults() {
		return defaults;
	}

	/**
	 * @return the iconFileName
	 */
	public String getIconFileName() {
		return iconFileName;
	}

	/**
	 * @param iconFileName the iconFileName to set
	 */
	public void setIconFileName(String iconFileName) {
		this.iconFileName = iconFileName;
	}

	public DetailType(String name) {
		this.name = name;
	}

	public DetailType() {
	}


	public Boolean getIntegrated() {
		return integrated;
	}

	public void setIntegrated(Boolean integrated) {
		this.integrated = integrated;
	}

	public Boolean getDisplayOnly() {
		return displayOnly;
	}

	public void setDisplayOnly(Boolean displayOnly) {
		this.displayOnly = displayOnly;
	}
	
	public Boolean getEndWizard() {
		return endWizard;
	}

	public void setEndWizard(Boolean endWizard) {
		this.endWizard = endWizard;
	}

	public String getFilterFrom() {
		return filterFrom;
	}

	public void setFilterFrom(String filterFrom) {
		this.filterFrom = filterFrom;
	}

	/**
	 * `String.format` writes a null argument to `%d` or `%s` as "null", but writes a null Boolean
	 * under `%b` as "false". Optional text elements are left out when null. `refersToName` is
	 * written only together with `refersTo`. Description, `filterFrom` and all flags are always
	 * written.
	 */
	@Override
	public String toXML() {
		StringWriter sw = new StringWriter();
		sw.append(String.format("<detailType id='%d'>", id));
		sw.append(String.format("<name><![CDATA[%s]]></name>", name));
		if (subText != null) {
			sw.append(String.format("<subText><![CDATA[%s]]></subText>", subText));
		}
		if (suggested != null) {
			sw.append(String.format("<suggested><![CDATA[%s]]></suggested>", suggested));
		}
		sw.append(String.format("<type><![CDATA[%s]]></type>", type));
		if (subType != null) {
			sw.append(String.format("<subType><![CDATA[%s]]></subType>", subType));
		}
		if (value != null) {
			sw.append(String.format("<value><![CDATA[%s]]></value>", value));
		}
		if (selection != null) {
			sw.append(String.format("<selection>%d</selection>", selection));
		}
		if (refersTo != null) {
			sw.append(String.format("<refersTo>%s</refersTo>", refersTo));
			sw.append(String.format("<refersToName>%s</refersToName>", refersToName));
		}
		if (iconFileName != null) {
			sw.append(String.format("<iconFileName>%s</iconFileName>", iconFileName));
		}

		sw.append(String.format("<sticky>%b</sticky>", sticky));
		sw.append(String.format("<phone>%b</phone>", phone));
		sw.append(String.format("<required>%b</required>", required));
		sw.append(String.format("<displayOnly>%b</displayOnly>", displayOnly));
		sw.append(String.format("<integrated>%b</integrated>", integrated));
		sw.append(String.format("<fromOwner>%b</fromOwner>", fromOwner));
		sw.append(String.format("<filterFollowing>%b</filterFollowing>", filterFollowing));
		sw.append(String.format("<hideInCreate>%b</hideInCreate>", hideInCreate));
		sw.append(String.format("<hideInEdit>%b</hideInEdit>", hideInEdit));
		sw.append(String.format("<description><![CDATA[%s]]></description>", description));
		sw.append(String.format("<filterFrom>%s</filterFrom>", filterFrom));
		sw.append(String.format("<endWizard>%b</endWizard>", endWizard));

		// Constraints, then defaults, then child definitions, each group appearing only when
		// non-empty; each child recurses through its own subtree.
		if (constraints_.size() > 0) {
			sw.append("<constraints>");
			for (Constraint c: constraints_) {
				sw.append(c.toXML());
			}
			sw.append("</constraints>");
		}
		if (defaults.size() > 0) {
			sw.append("<defaults>");
			for (Default d: defaults) {
				sw.append(d.toXML());
			}
			sw.append("</defaults>");
		}
		if (detailTypes.size() > 0) {
			sw.append("<detailTypes>");
			for (DetailType d: detailTypes) {
				sw.append(d.toXML());
			}
			sw.append("</detailTypes>");
		}
		sw.append("</detailType>");
		return sw.toString();
	}

	/**
	 * Calls `equals` on the argument, so `id2` must be non-null, and a node whose own id is null
	 * never matches. Searches this node and then each child subtree in order, stopping at the
	 * first hit.
	 */
	public DetailType findDetailType(Long id2) {
		DetailType ret = null;
		if (id2.equals(id)) {
			return this;
		}
		for (DetailType d: detailTypes) {
			ret = d.findDetailType(id2);
			if (ret != null) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns null for this type.
	 */
	@Override
	public String fileName() {
		return null;
	}


}
