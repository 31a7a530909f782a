/*
 * Plain data holder for one piece of equipment. It keeps the equipment's ids, type, checkout
 * parties, usage, dates and status as strings, plus two Boolean requirement flags. Its only
 * behaviour is `toXML`, which writes a short four-element summary that `Equipments` gathers into
 * its list document.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class Equipment {
    /**
     * Fields are package-private and have no initial values, so each string and Boolean is null
     * until set, and every getter can return null.
     */
    String equipmentId;
    String applicationId;
    String equipmentTypeId;
    String equipmentType;
    String equipmentName;
    String checkedOutToId;
    String checkedOutById;
    String itemNameId;
    String usage;
    /**
     * Dates are kept as text; no parsing or format check happens in this class.
     */
    String dateCreated;
    String dateLastUsed;
    String status;
    /**
     * A Boolean rather than boolean, so null stands for "not set", separate from true or false.
     */
    Boolean commentsRequired;
    Boolean locationRequired;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getCheckedOutToId() {
        return checkedOutToId;
    }

    public void setCheckedOutToId(String checkedOutToId) {
        this.checkedOutToId = checkedOutToId;
    }

    public String getCheckedOutById() {
        return checkedOutById;
    }

    public void setCheckedOutById(String checkedOutById) {
        this.checkedOutById = checkedOutById;
    }

    public String getEquipmentTypeId() {
        return equipmentTypeId;
    }

    public void setEquipmentTypeId(String equipmentTypeId) {
        this.equipmentTypeId = equipmentTypeId;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getEquipmentName() {
        return equipmentName;
    }

    public void setEquipmentName(String equipmentName) {
        this.equipmentName = equipmentName;
    }

    public String getItemNameId() {
        return itemNameId;
    }

    public void setItemNameId(String itemNameId) {
        this.itemNameId = itemNameId;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDateLastUsed() {
        return dateLastUsed;
    }

    public void setDateLastUsed(String dateLastUsed) {
        this.dateLastUsed = dateLastUsed;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getCommentsRequired() {
        return commentsRequired;
    }

    public void setCommentsRequired(Boolean commentsRequired) {
        this.commentsRequired = commentsRequired;
    }

    public Boolean getLocationRequired() {
        return locationRequired;
    }

    public void setLocationRequired(Boolean locationRequired) {
        this.locationRequired = locationRequired;
    }

    /**
     * Only four values are written, each through `Utilities.makeElement`. The "name" element is
     * filled from `equipmentTypeId`, and name, usage, dates, checkout ids and both flags are not
     * written at all.
     */
    public String toXML() {
        StringBuilder b = new StringBuilder();
        b.append("<equipment>");

        Utilities.makeElement(b, "id", equipmentId);
        Utilities.makeElement(b, "name", equipmentTypeId);
        Utilities.makeElement(b, "type", equipmentType);
        Utilities.makeElement(b, "status", status);

        b.append("</equipment>");
        return b.toString();
    }
}
