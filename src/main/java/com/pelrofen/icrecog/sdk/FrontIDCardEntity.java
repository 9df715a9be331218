/*
 * Holds front-side ID card fields. ICCardUtil.recognizeCard assigns them directly from recognized
 * text lines, keyed by line type, and trimCard is the path of the working image copy. Callers read
 * the values through the getters.
 */
package com.pelrofen.icrecog.sdk;

public class FrontIDCardEntity {
    String name;
    String birthday;
    String idnumber;
    String sex;
    String nation;
    String address;
    String head;
    String trimCard;

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getHead() {
        return head;
    }

    public String getIdnumber() {
        return idnumber;
    }

    public String getName() {
        return name;
    }

    public String getNation() {
        return nation;
    }

    public String getSex() {
        return sex;
    }

    public String getTrimCard() {
        return trimCard;
    }

}
