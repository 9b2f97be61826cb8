// Replacement of the shared AR/AP module: configuration, from Java system properties.
package kd.fi.arapcommon.util;

public final class ErStdConfig {

    private ErStdConfig() {
    }

    public static String get(String key) {
        return System.getProperty(key);
    }
}
