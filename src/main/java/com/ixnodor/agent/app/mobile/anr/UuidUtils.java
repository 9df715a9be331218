/*
 * Returns a fresh random UUID string, which `processAnr` uses as each ANR event's id.
 */
package com.ixnodor.agent.app.mobile.anr;

import com.welvilio.agent.android.engine.external.Instrumented;

import java.util.UUID;

@Instrumented
public final class UuidUtils {
    public static String newUuid() {
        return UUID.randomUUID().toString();
    }
}
