package com.pelrofen.hrrecog.sdk;

/**
 * A household-register page, filled field by field by HRCardSDK.recognizeCard; a field the
 * recogniser did not report stays null.
 */
public class CardEntity {
    String name;
    String sex;
    String nation;
    String birthday;
    String nativelace;
    String idnumber;

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getNativelace() {
        return nativelace;
    }

    public String getIdnumber() {
        return idnumber;
    }
}
