/*
 * Resource bundle whose lookups for jdk, full and release return fixed version strings.
 */
package com.sun.tools.javac.resources;

import java.util.ListResourceBundle;

public final class version extends ListResourceBundle {
    @Override
    protected final Object[][] getContents() { return contents; }

    /**
     * Each row pairs a lookup key with its value; getContents returns this array itself.
     */
    static private final Object[][] contents = {
    {"jdk",		"1.6.0_24"},
    {"full",	"1.6.0_24-b07"},
    {"release",	"1.6.0_24"}
    };
}
