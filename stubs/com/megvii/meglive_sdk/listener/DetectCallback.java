// Stand-in for the Megvii MegLive Still SDK's DetectCallback (vendor SDK, not served): the outcome of a
// liveness detection.
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {
    void onDetectFinish(String token, int errorCode, String errorMessage, String data);
}
