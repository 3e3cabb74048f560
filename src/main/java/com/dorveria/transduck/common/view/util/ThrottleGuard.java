/*
 * A static gate whose allow() passes the first call, then only calls that arrive more than
 * 500,000,000 ns after the last passed one. A blocked call leaves the timestamp unchanged.
 */
package com.dorveria.transduck.common.view.util;

public final class ThrottleGuard {

    private static long lastTime = 0;
    private static boolean isFirstCall = true;

    @SuppressWarnings("unused")
    public static boolean allow() {
        long currentTime = System.nanoTime();
        boolean allow = true;
        if (isFirstCall) {
            isFirstCall = false;
        } else {
            long duration = currentTime - lastTime;
            allow = duration > 500000000L;
        }
        if (allow) {
            lastTime = currentTime;
        }
        return allow;
    }

}
