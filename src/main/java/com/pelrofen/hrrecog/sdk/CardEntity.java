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
    String nativePlace;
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

    public String getNativePlace() {
        return nativePlace;
    }

    public String getIdnumber() {
        return idnumber;
    }
}
