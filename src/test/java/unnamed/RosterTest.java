/*
 * Unit tests of the Roster singleton's records and groups, each starting from an emptied roster.
 * They check that a group keeps its first network marker and each member only once, and that
 * emptied groups are deleted. Further checks cover sorting online contacts first, removing or
 * regrouping a contact across all its groups, the yB flag and display names.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RosterTest {
	/**
	 * Every test shares this one singleton, so empty resets it before each test.
	 */
	private final Roster r = Roster.getInstance();

	@Before
	public void empty() {
		// Records and groups are cleared separately; the loop keeps deleting index 0 until the
		// group count reaches zero.
		r.clearRecords();
		while (r.groupCount() > 0) {
			r.deleteGroup(0);
		}
	}

	/**
	 * Adds a record with subscription both and puts it in each named group, giving the group the
	 * yB marker unless it already has one.
	 */
	private void add(String jid, String nick, String status, String... groups) {
		r.addRecord(jid, nick, status, "both");
		for (String g : groups) {
			r.setGroupNetwork(g, "yB");
			r.addToGroup(r.indexOfGroup(g), jid);
		}
	}

	private String[] jids() {
		String[] a = new String[r.recordCount()];
		for (int i = 0; i < a.length; i++) {
			a[i] = r.getRecord(i).jid;
		}
		return a;
	}

	private String[] members(String group) {
		return (String[]) r.getGroup(r.indexOfGroup(group)).items.toArray(new String[0]);
	}

	@Test
	public void groupsKeepTheirFirstMarkerAndMembersOnce() {
		r.setGroupNetwork("Work", "yA");
		r.setGroupNetwork("Work", "yB");
		r.setGroupNetwork("YehBA*", "yB");
		assertEquals("yA", r.getGroup(r.indexOfGroup("Work")).network);
		// Both the empty name and null resolve to the YehBA* group, which is at index 1 here
		// because Work was created first.
		assertEquals(1, r.indexOfGroup(""));
		assertEquals(1, r.indexOfGroup(null));

		r.addToGroup(0, "ann@x");
		r.addToGroup(0, "ann@x");
		// ann is added to Work twice but listed once; groupsContaining returns groups in index
		// order, and null (not an empty array) for a contact in none.
		r.addToGroup(1, "ann@x");
		assertArrayEquals(new String[] { "ann@x" }, members("Work"));
		assertArrayEquals(new String[] { "Work", "YehBA*" }, r.groupsContaining("ann@x"));
		assertNull(r.groupsContaining("bob@x"));

		// Removing Work's only member deletes the group, which moves YehBA* to index 0.
		r.removeFromGroup(0, "ann@x");
		assertEquals(-1, r.indexOfGroup("Work"));
		assertEquals(0, r.indexOfGroup(""));
	}

	@Test
	public void onlineSortFirstThenByName() {
		add("amy@x", "", "OFFLINE", "G");
		add("bob@x", "", "AVAILABLE", "G");
		add("zed@x", "", "AWAY", "G");
		add("c@x", "Carl", "DND", "G");
		add("dan@x", "", "OFFLINE", "G");
		// Online contacts come before offline ones: bob, Carl (the nickname of c@x) and zed, then
		// amy and dan; group members and records sort alike.
		String[] expected = { "bob@x", "c@x", "zed@x", "amy@x", "dan@x" };
		r.sortGroupMembers(0);
		assertArrayEquals(expected, members("G"));
		r.sortRecords();
		assertArrayEquals(expected, jids());
	}

	@Test
	public void removeRecordLeavesEveryGroup() {
		add("ann@x", "", "AVAILABLE", "A", "B");
		add("bob@x", "", "AVAILABLE", "B", "C");
		r.removeRecord(r.indexOfRecord("ann@x"));
		assertArrayEquals(new String[] { "bob@x" }, jids());
		assertNull(r.groupsContaining("ann@x"));
		// Group A held only ann, so it is deleted, while B keeps bob.
		assertEquals(-1, r.indexOfGroup("A"));
		assertArrayEquals(new String[] { "bob@x" }, members("B"));
	}

	@Test
	public void setGroupsMovesTheMemberAndDropsEmptiedGroups() {
		add("ann@x", "", "AVAILABLE", "A", "B");
		add("bob@x", "", "AVAILABLE", "B");
		add("cy@x", "", "OFFLINE", "C");
		// ann's groups are replaced: A empties and is deleted, B loses her, C now lists her before
		// cy, and the new group D is marked yB.
		r.setGroups("ann@x", new String[] { "C", "D" });
		assertArrayEquals(new String[] { "C", "D" }, r.groupsContaining("ann@x"));
		assertEquals(-1, r.indexOfGroup("A"));
		assertArrayEquals(new String[] { "bob@x" }, members("B"));
		assertArrayEquals(new String[] { "ann@x", "cy@x" }, members("C"));
		assertEquals("yB", r.getGroup(r.indexOfGroup("D")).network);
	}

	@Test
	public void blankGroupNamesAndNoGroupsEndInRealGroups() {
		// A blank group name files the contact under YehBA*, and a contact added with no groups
		// can still be given one by setGroups.
		r.addRecordWithGroups("ann@x", "", "OFFLINE", "to", new String[] { "" });
		assertArrayEquals(new String[] { "YehBA*" }, r.groupsContaining("ann@x"));
		r.addRecordWithGroups("bob@x", "", "OFFLINE", "to", new String[0]);
		r.setGroups("bob@x", new String[] { "Work" });
		assertArrayEquals(new String[] { "Work" }, r.groupsContaining("bob@x"));
	}

	@Test
	public void flaggedGroupMeansAnyGroupMarkedYB() {
		r.setGroupNetwork("Plain", "yA");
		r.setGroupNetwork("Other", "yA");
		// hasFlaggedGroup is true only for a contact in at least one group marked yB, and false
		// for a contact in no group.
		r.setGroupNetwork("Flagged", "yB");
		r.addToGroup(0, "ann@x");
		r.addToGroup(1, "bob@x");
		r.addToGroup(2, "bob@x");
		assertFalse(r.hasFlaggedGroup("ann@x"));
		assertTrue(r.hasFlaggedGroup("bob@x"));
		assertFalse(r.hasFlaggedGroup("cy@x"));
	}

	@Test
	public void nicknameWinsElseThePartBeforeTheAt() {
		// A blank nickname counts as missing, so resolveName falls back to the part before the @
		// sign, or the whole jid when it has none, for unknown jids too.
		add("ann@x", "Annie", "AVAILABLE");
		add("bob@x", "  ", "AVAILABLE");
		assertEquals("Annie", r.resolveName("ann@x"));
		assertEquals("bob", r.resolveName("bob@x"));
		assertEquals("cy", r.resolveName("cy@x"));
		assertEquals("dan", r.resolveName("dan"));
	}
}
