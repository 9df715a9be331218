package com.pelrofen.icrecog.sdk;

/**
 * Receives the outcome of {@link ICCardUtil#recognizeCard}: exactly one of the three calls.
 */
public interface IRecogStatusListener {

    /**
     * A negative engine code, CARD_NOT_RECOGNIZABLE when the picture cannot be copied, or
     * ICCardUtil.ERROR_NOT_ID_CARD.
     */
    void onRecognizeError(int errorCode);

    void onRecognizeIDCardFront(FrontIDCardEntity card);

    void onRecognizeIDCardBack(BackIDCardEntity card);
}
