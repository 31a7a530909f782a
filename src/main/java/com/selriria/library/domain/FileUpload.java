/*
 * Describes one file attached to a detail type. It holds a description, a file name and a storage
 * id that stays null until set. `toXml` serialises it under a tag name chosen by the caller.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class FileUpload {
    private String detailTypeId;
    private String description;
    private String fileName;
    /**
     * Written through `Utilities.makeElement`, unlike the other fields, which are formatted
     * straight into their elements.
     */
    private String s3id  = null;

    public String getDetailTypeId() {
        return detailTypeId;
    }

    public void setDetailTypeId(String detailTypeId) {
        this.detailTypeId = detailTypeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getS3id() {
        return s3id;
    }

    public void setS3id(String s3id) {
        this.s3id = s3id;
    }

    public String toXml(String wrapTag) {
        StringBuilder b = new StringBuilder();
        b.append(String.format("<%s>", wrapTag));
        b.append(String.format("<detailTypeId>%s</detailTypeId>", detailTypeId));
        b.append(String.format("<description><![CDATA[%s]]></description>", description));
        b.append(String.format("<fileName>%s</fileName>", fileName));
        Utilities.makeElement(b, "s3id", s3id);
        b.append(String.format("</%s>", wrapTag));
        return b.toString();
    }
}
