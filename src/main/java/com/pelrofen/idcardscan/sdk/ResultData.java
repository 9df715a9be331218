/*
 * Immutable record of one scanned card side, built once through the constructor and read back
 * through plain getters. Every value is stored exactly as passed, with no checks, so any field may
 * be null or empty if the caller supplied it so. It holds only boolean and String fields and is
 * Serializable, so it can be written out whole with Java serialization.
 */
package com.pelrofen.idcardscan.sdk;

import java.io.Serializable;

/**
 * One scanned side of an ID card: the fields read from it and where its trimmed and original
 * images were saved.
 */
public class ResultData implements Serializable {
    private final boolean front;
    private final String name;
    private final String sex;
    private final String national;
    private final String birthday;
    private final String address;
    private final String id;
    private final String issueauthority;
    private final String validity;
    /**
     * These are file paths, not image data: the record holds only where the trimmed and original
     * pictures were written, so the files must still exist when a reader opens them.
     */
    private final String trimImagePath;
    private final String oriImagePath;

    public ResultData(boolean front, String name, String sex, String national, String birthday,
                      String address, String id, String issueauthority, String validity,
                      String trimImagePath, String oriImagePath) {
        this.front = front;
        this.name = name;
        this.sex = sex;
        this.national = national;
        this.birthday = birthday;
        this.address = address;
        this.id = id;
        this.issueauthority = issueauthority;
        this.validity = validity;
        this.trimImagePath = trimImagePath;
        this.oriImagePath = oriImagePath;
    }

    public boolean isFront() {
        return front;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNational() {
        return national;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    public String getIssueauthority() {
        return issueauthority;
    }

    public String getValidity() {
        return validity;
    }

    public String getTrimImagePath() {
        return trimImagePath;
    }

    public String getOriImagePath() {
        return oriImagePath;
    }
}
