/*
 * Holds back-side ID card fields, which ICCardUtil.recognizeCard fills directly and callers read
 * through the getters.
 */
package com.pelrofen.icrecog.sdk;

public class BackIDCardEntity {
    String issueAuthority;
    String validity;
    String trimCard;

    public String getIssueauthority() {
        return issueAuthority;
    }

    public String getTrimCard() {
        return trimCard;
    }

    public String getValidity() {
        return validity;
    }
}
