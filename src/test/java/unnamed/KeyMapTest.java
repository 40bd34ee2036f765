/*
 * Checks which key codes count as back and alt keys after KeyMap is configured for a platform
 * name, and that each later configure call replaces the earlier mapping instead of adding to it.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyMapTest {
	@Test
	public void eachPlatformGetsItsKeysAndReconfiguringReplacesThem() {
		KeyMap k = KeyMap.getInstance();
		KeyMap.configure("sonyericson");
		assertTrue(k.isBackKey(-7) && k.isBackKey(-11) && k.isAltKey(-6));
		assertFalse(k.isBackKey(-22) || k.isAltKey(-7));

		KeyMap.configure("motorola");
		assertTrue(k.isBackKey(-22) && k.isAltKey(-21));
		assertFalse(k.isBackKey(-7) || k.isBackKey(-11) || k.isAltKey(-6));

		// The capitalised name gives a different mapping from the lower-case one, since -11 stops
		// being a back key.
		KeyMap.configure("SonyEricson");
		assertTrue(k.isBackKey(-7) && k.isAltKey(-6));
		assertFalse(k.isBackKey(-11) || k.isBackKey(-22) || k.isAltKey(-21));
	}
}
