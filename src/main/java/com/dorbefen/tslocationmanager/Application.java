/*
 * decodeString hands back its argument as given, with no change.
 */
package com.dorbefen.tslocationmanager;

public class Application {
    public static String decodeString(String value) {
        return value;
    }
}
