/*
 * Keeps an ordered list of `Equipment` for one equipment type. `addEquipment` keeps at most one
 * entry per equipment id. The type also decides the file name, and `toXML` wraps each item's own
 * XML in one outer element.
 */
package com.selriria.library.domain;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Equipments implements ToXml {
	private List<Equipment> equipments = new ArrayList<Equipment>();
	public static final String FILE_SUFFIX = ".equipments";
    private String equipmentType;

    public String getEquipmentType() {
		return equipmentType;
	}

	public void setEquipmentType(String value) {
		this.equipmentType = value;
	}

	/**
	 * Stores the given list itself, so later changes through either reference are shared.
	 */
	public Equipments(List<Equipment> vehicles) {
		super();
		this.equipments = vehicles;
	}

	public List<Equipment> getEquipments() {
		return equipments;
	}

	public void setEquipments(List<Equipment> vehicles) {
		this.equipments = vehicles;
	}

	/**
	 * Ids are compared with `TextUtils.equals`, so two null ids count as equal. The loop returns
	 * right after changing the list, so the iteration never continues over a modified list.
	 */
	public void addEquipment(Equipment e) {
		if (equipments == null) {
			equipments = new ArrayList<Equipment>();
		}
		for (Equipment eq: equipments ) {
			if (TextUtils.equals(e.getEquipmentId(), eq.getEquipmentId())) {
				// The entry with the same id is replaced by the new one, at the end of the list.
				equipments.remove(eq);
				equipments.add(e);
				return;
			}
		}
		equipments.add(e);
	}

	/**
	 * `Equipment` does not override `equals`, so only that same instance is removed.
	 */
	public void removeEquipment(Equipment e) {
		equipments.remove(e);
	}

    @Override
    public String fileName() {
        // A null equipment type gives "null.equipments".
        return equipmentType + FILE_SUFFIX;
    }

    @Override
	public String toXML() {
		StringBuilder b = new StringBuilder();
		b.append("<equipment>");
		for (Equipment v: equipments) {
			b.append(v.toXML());
		}
		b.append("</equipment>");
		return b.toString();
	}
}
