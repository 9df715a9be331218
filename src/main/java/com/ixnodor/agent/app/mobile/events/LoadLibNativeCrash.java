package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.log.Logger2;

import java.util.Map;
import java.util.TreeMap;

public class LoadLibNativeCrash {

    // Java 和 jni 公用，作为分割字符串
    private static String separatorAmp = "&&";
    private static String empty = "";
    private static String separatorPipe = "||";

    /**
     * Maps Linux signal numbers to their names. TreeMap keeps the keys in ascending order.
     */
    private static Map<Integer, String> signalNames = new TreeMap<Integer, String>();

    /**
     * 创建 Native Crash
     */
    public static native void MakeNativeCrash();

    static {
        signalNames.put(new Integer(4), "SIGILL");
        signalNames.put(new Integer(5), "SIGTRAP");
        signalNames.put(new Integer(6), "SIGABRT");
        signalNames.put(new Integer(8), "SIGFPE");
        signalNames.put(new Integer(10), "SIGBUS");
        signalNames.put(new Integer(11), "SIGSEGV");
        signalNames.put(new Integer(16), "SIGSTKFLT");
    }

    /**
     * 设置字符串到 native 层
     */
    public static native void setNativeSession(String str);

    /**
     * 初始化 native 层
     */
    public static native void nativeInit(String path);

    /**
     * java 层设置字符串给 native
     */
    public static void setJavaSession(int sessionSetStatus, long timestamp, String sessionId) {
        // Sends "status&&timestamp&&sessionId" to native code. For example, 1, 1700000000000 and
        // "abc" give "1&&1700000000000&&abc". A sessionId containing "&&" would add a field on the
        // native side.
        try {
            // Native methods are called only once the library has loaded. Exceptions are logged,
            // but Errors such as UnsatisfiedLinkError are dropped silently.
            if (UploadManager.nativeLoaded) {
                Logger2.info("[IXNODOR]", "setJavaSession : " + sessionSetStatus + separatorAmp
                        + timestamp + separatorAmp
                        + sessionId);
                setNativeSession(sessionSetStatus + separatorAmp + timestamp + separatorAmp + sessionId);
            }
        } catch (Exception e) {
            Logger2.error("[IXNODOR]", "setNativeSession Exception : " + e.toString());
        } catch (Error err) {

        }
    }
}
