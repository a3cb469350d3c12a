/*
 * Checks how HXEResourceBundle.getMsg formats messages. It swaps the private static RB field,
 * through reflection, for a small ListResourceBundle and puts the program's bundle back in
 * finally, so other tests see the real messages.
 */
package com.sap.hxe.dm.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * getMsg placeholders, on messages of a bundle put in place of the program's for this test.
 */
class HXEResourceBundleTest {
	@Test
	void placeholders() throws Exception {
		Field rb = HXEResourceBundle.class.getDeclaredField("RB");
		rb.setAccessible(true);
		ResourceBundle programs = (ResourceBundle) rb.get(null);
		rb.set(null, new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] { { "copy", "Copy {0} to {1}" }, { "first", "{1} before {0}" },
						{ "escaped", "Keep \\{0} but {0}" }, { "literal", "Set {x} and {0 here, {1}" }, { "quote", "It''s {0}" } };
			}
		});
		try {
			// Placeholders take arguments by index, and a missing argument gives <UNKNOWN FIELD>.
			// A backslash keeps {0} as text, malformed braces stay as written, and '' becomes one
			// quote. An unknown key returns the key itself.
			assertEquals("Copy a to b", HXEResourceBundle.getMsg("copy", "a", "b"));
			assertEquals("b before a", HXEResourceBundle.getMsg("first", "a", "b"));
			assertEquals("Copy a to <UNKNOWN FIELD>", HXEResourceBundle.getMsg("copy", "a"));
			assertEquals("Keep \\{0} but a", HXEResourceBundle.getMsg("escaped", "a"));
			assertEquals("Set {x} and {0 here, b", HXEResourceBundle.getMsg("literal", "a", "b"));
			assertEquals("It's a", HXEResourceBundle.getMsg("quote", "a"));
			assertEquals("no_such_key", HXEResourceBundle.getMsg("no_such_key", "a"));
		} finally {
			rb.set(null, programs);
		}
	}
}
