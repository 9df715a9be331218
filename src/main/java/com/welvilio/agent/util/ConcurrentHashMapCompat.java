/*
 * A ConcurrentHashMap under the agent's own type name, adding no behavior.
 */
package com.welvilio.agent.util;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashMapCompat<K, V> extends ConcurrentHashMap<K, V> {
}
