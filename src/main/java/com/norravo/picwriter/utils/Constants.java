/*
 * Holds one shared string constant, VERSION, for other classes.
 */
package com.norravo.picwriter.utils;

public class Constants {
    public static final String VERSION = "1.3";
}
