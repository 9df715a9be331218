package com.pelrofen.hrrecog.sdk;

/**
 * Told how one HRCardSDK.recognizeCard call went: started, then either the card or an error code.
 */
public interface IRecogStatusListener {
    void onRecognizeStarted();

    void onRecognizeError(int code);

    void onRecognizeHRCard(CardEntity entity);
}
