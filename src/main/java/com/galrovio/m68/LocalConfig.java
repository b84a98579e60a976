/*
 * Holds one mutable static string, routineName, shared across the program.
 */
package com.galrovio.m68;

public class LocalConfig {

    public static String routineName = "ylcsH";
}
