/*
 * Static debug-log calls for a message, a throwable or both; every body is empty, so calls do
 * nothing.
 */
package com.zalbeVio.utils;

public class Log {

    private static String app = "SP";

    public static final void d(final Object o) {
    }

    public static final void d(final Throwable t) {
    }

    public static final void d(final Object o, final Throwable t) {
    }
}
