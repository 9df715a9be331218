// Stand-in for the vendor's native bank-card engine (no library here). The key check refuses every
// key with the vendor's appKey code; no border or card is ever found.
package com.pelrofen.ccrengine;

import android.content.Context;

import java.io.Serializable;

public class CCREngine {
    /** The "appKey wrong" code the callers name. */
    static final int ERROR_APP_KEY = 102;

    public static class ResultData implements Serializable {
        private final String cardInsName;
        private final String cardNumber;
        private final String cardValidThru;
        private final String cardHolderName;
        private final int cardType;
        private final String bankCardType;
        private final String trimImagePath;

        public ResultData(String cardInsName, String cardNumber, String cardValidThru, String cardHolderName,
                          int cardType, String bankCardType, String trimImagePath) {
            this.cardInsName = cardInsName;
            this.cardNumber = cardNumber;
            this.cardValidThru = cardValidThru;
            this.cardHolderName = cardHolderName;
            this.cardType = cardType;
            this.bankCardType = bankCardType;
            this.trimImagePath = trimImagePath;
        }

        public String getCardInsName() {
            return cardInsName;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getCardValidThru() {
            return cardValidThru;
        }

        public String getCardHolderName() {
            return cardHolderName;
        }

        /** The card network, 4-11. */
        public int getCardType() {
            return cardType;
        }

        public String getBankCardType() {
            return bankCardType;
        }

        public String getTrimImagePath() {
            return trimImagePath;
        }
    }

    /** 0 when the engine may be used. */
    public int init(Context context, String appKey) {
        return ERROR_APP_KEY;
    }

    /** Card corners (8 ints) in the NV21 frame, or null when no card is found. */
    public int[] detectBorder(byte[] nv21, int width, int height, int left, int top, int right, int bottom) {
        return null;
    }

    /** The card read from the frame, its trimmed and original images written, or null. */
    public ResultData recognizeCard(byte[] nv21, int width, int height, String trimPath, String originalPath) {
        return null;
    }

    public void release() {
    }
}
