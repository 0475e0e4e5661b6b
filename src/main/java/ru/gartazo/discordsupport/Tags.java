/*
 * Build version string, read by the @Mod annotation.
 */
package ru.gartazo.discordsupport;

public class Tags
{
    public static final String VERSION = "bbb45cb-main+bbb45cbfc1-dirty";

    private Tags() {}
}
