/*
 * Stand-in for the maker's trace facility, which is not available here.
 * Tracing is off unless the system property hdwrCCA.debug is set to true;
 * then every call prints one line to System.err.
 */
package com.ibm.misc;

import java.util.Arrays;

public final class Debug {

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    public static Debug getInstance(String component) {
        return Boolean.getBoolean("hdwrCCA.debug") ? new Debug(component) : null;
    }

    public void entry(long type, String className, String method) {
        print(type, className, method, "entry", null);
    }

    public void entry(long type, String className, String method, Object arg) {
        print(type, className, method, "entry", arg);
    }

    public void entry(long type, String className, String method, Object arg1, Object arg2) {
        print(type, className, method, "entry", new Object[] {arg1, arg2});
    }

    public void entry(long type, String className, String method, Object[] args) {
        print(type, className, method, "entry", args);
    }

    public void exit(long type, String className, String method) {
        print(type, className, method, "exit", null);
    }

    public void exit(long type, String className, String method, Object result) {
        print(type, className, method, "exit", result);
    }

    public void text(long type, String className, String method, String text) {
        print(type, className, method, "text", text);
    }

    public void exception(long type, String className, String method, Throwable thrown) {
        print(type, className, method, "exception", thrown);
    }

    private void print(long type, String className, String method, String kind, Object detail) {
        String shown = detail instanceof Object[] ? Arrays.deepToString((Object[]) detail)
                : detail instanceof byte[] ? Arrays.toString((byte[]) detail) : String.valueOf(detail);
        System.err.println("[" + component + " 0x" + Long.toHexString(type) + "] " + className + "."
                + method + " " + kind + (detail == null ? "" : " " + shown));
    }
}
