/*
 * Unit tests for ContactInfo status per resource, sort order and the temp-subscription exclusion.
 * contact() builds a contact with a status on the empty resource.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContactInfoTest {
	private static ContactInfo contact(String jid, String nick, String status) {
		ContactInfo c = new ContactInfo();
		c.jid = jid;
		c.nickname = nick;
		c.setStatus("", status);
		return c;
	}

	@Test
	public void statusIsKeptPerResource() {
		ContactInfo c = new ContactInfo();
		assertEquals("OFFLINE", c.getStatus());
		c.setStatus("home", "DND(in a meeting)");
		c.setStatus("phone", "AWAY");
		// With two resources set, getStatus reports AWAY. The active status text is empty because
		// AWAY carries no text in parentheses.
		assertEquals("AWAY", c.getStatus());
		assertEquals("", c.getActiveStatus());

		c.setStatus("phone", "OFFLINE");
		// Taking the phone resource offline falls back to home's DND and its text in parentheses.
		assertEquals("DND", c.getStatus());
		assertEquals("in a meeting", c.getActiveStatus());
		assertFalse(c.isOffline());

		c.setStatus("home", "OFFLINE");
		assertTrue(c.isOffline());
		assertEquals("OFFLINE", c.getStatus());

		// A status set with a null resource makes the contact not offline, yet getStatus still
		// reports OFFLINE.
		c.setStatus(null, "BUSY(?)");
		assertFalse(c.isOffline());
		assertEquals("OFFLINE", c.getStatus());
		c.setStatus("", null);
		c.setStatus(null, "OFFLINE");
		assertTrue(c.isOffline());
	}

	@Test
	public void onlineSortsFirstThenNameIgnoringCase() {
		ContactInfo ann = contact("ann@x", "", "OFFLINE");
		ContactInfo bob = contact("zz@x", "bob", "AVAILABLE");
		ContactInfo carl = contact("Carl@x", " ", "XA");
		// An offline contact sorts after an online one.
		assertEquals(1, ann.compareTo(bob));
		assertEquals(-1, bob.compareTo(ann));
		// Between two online contacts, order goes by name ignoring case. Carl's blank nickname
		// compares equal to "CARL" on a jid with the same part before "@".
		assertEquals(-1, bob.compareTo(carl));
		assertEquals(1, carl.compareTo(bob));
		assertEquals(0, carl.compareTo(contact("carl@y", "CARL", "CHAT")));
	}

	@Test
	public void onlyTempSubscriptionIsExcluded() {
		ContactInfo c = new ContactInfo();
		// The capitalised "Temp" still counts as excluded, while "both" does not.
		c.subscription = "Temp";
		assertTrue(c.isExcluded());
		c.subscription = "both";
		assertFalse(c.isExcluded());
	}
}
