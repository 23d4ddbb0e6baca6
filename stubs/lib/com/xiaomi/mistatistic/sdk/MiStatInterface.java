// Stand-in for the Xiaomi statistics SDK (not served by any registry): the one call the app
// makes, recording nothing.
package com.xiaomi.mistatistic.sdk;

public class MiStatInterface {
    public static void recordCountEvent(String category, String key) {
    }
}
