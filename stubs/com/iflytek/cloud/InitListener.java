// Stand-in for the iFlytek MSC SDK's InitListener (Msc.jar, not served): told the result of a
// synthesizer's initialisation, 0 on success, else an error code.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
