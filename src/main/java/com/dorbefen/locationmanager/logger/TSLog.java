/*
 * One shared SLF4J logger plus helpers that only build strings (level prefixes, a header set off
 * by newlines and a "| " row); none of the helpers log anything.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.*;

public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    public static String ok(String message) {
        return "OK " + message;
    }

    public static String warn(String message) {
        return "WARN " + message;
    }

    public static String error(String message) {
        return "ERROR " + message;
    }

    public static String header(String title) {
        return "\n== " + title + "\n";
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }
}
