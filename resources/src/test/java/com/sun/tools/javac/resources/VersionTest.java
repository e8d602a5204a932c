/*
 * Loads the version resource bundle by its base name and checks the strings returned for its jdk,
 * full and release keys.
 */
package com.sun.tools.javac.resources;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import org.junit.Test;

public class VersionTest {

	@Test
	public void bundleAnswersByItsName() {
		ResourceBundle bundle = ResourceBundle.getBundle("com.sun.tools.javac.resources.version");
		assertEquals("1.6.0_24", bundle.getString("jdk"));
		assertEquals("1.6.0_24-b07", bundle.getString("full"));
		assertEquals("1.6.0_24", bundle.getString("release"));
	}
}
