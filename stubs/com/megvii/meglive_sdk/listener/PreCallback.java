// Stand-in for the Megvii MegLive Still SDK's PreCallback (vendor SDK, not served): start and outcome of
// the pre-detection that checks the biz token.
package com.megvii.meglive_sdk.listener;

public interface PreCallback {
    void onPreStart();

    void onPreFinish(String token, int errorCode, String errorMessage);
}
