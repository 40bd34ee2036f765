/*
 * Tests the Settings store on an in-memory record store. It covers the defaults written into an
 * empty store, keys matched trimmed and case-insensitively, an overwrite that adds no record, and
 * a missing key returning the caller's default.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
	/** The emulator with an in-memory record store: each test JVM starts with an empty "settings" store. */
	@BeforeClass
	public static void emulator() {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory" });
	}

	/**
	 * Counts the records in the settings store and closes it again, even if counting throws.
	 */
	private static int records() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("settings", true);
		try {
			return rs.getNumRecords();
		}
		finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void defaultsAreWrittenIntoAnEmptyStore() {
		Settings s = Settings.getInstance();
		// Each fallback differs from the expected value, so every assertion shows that the stored
		// default was returned.
		assertEquals("110", s.getSetting("port", "1"));
		assertEquals("false", s.getSetting("autologin", "true"));
		assertEquals("false", s.getSetting("showhideoffline", "true"));
		assertEquals("false", s.getSetting("ssl", "true"));
	}

	@Test
	public void keysAreTrimmedAndCaseInsensitiveAndOverwrittenInPlace() throws Exception {
		Settings s = Settings.getInstance();
		// A value containing '=' is returned unchanged.
		assertTrue(s.putSetting(" Alias ", "a=b"));
		int count = records();
		assertEquals("a=b", s.getSetting("ALIAS", "none"));
		assertTrue(s.hasSetting("alias"));

		assertTrue(s.putSetting("aLiAs", "Bob"));
		assertEquals("Bob", s.getSetting("alias", "none"));
		// An unchanged record count shows the second put replaced the existing record instead of
		// adding one.
		assertEquals(count, records());
	}

	@Test
	public void missingKeyGivesTheDefault() {
		Settings s = Settings.getInstance();
		assertEquals("dflt", s.getSetting("nosuchkey", "dflt"));
		assertFalse(s.hasSetting("nosuchkey"));
	}
}
