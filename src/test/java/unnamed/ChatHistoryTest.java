/*
 * Unit tests for ChatHistory: line wrapping, sender labels, the line cap, smiley search, unread
 * bookkeeping, group unread and conversation removal. Roster is a shared singleton, so fresh()
 * empties its records and groups before each test. It also builds a new history that wraps with a
 * real small bold font at 80 pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatHistoryTest {
	private ChatHistory h;
	private final Roster roster = Roster.getInstance();

	/** javax.microedition.lcdui.Font needs the emulator. */
	@BeforeClass
	public static void emulator() {
		// The emulator runs headless with in-memory record stores so that Font can be created.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory" });
	}

	@Before
	public void fresh() {
		roster.clearRecords();
		// Deleting index 0 repeatedly removes every group, whatever its name.
		while (roster.groupCount() > 0) {
			roster.deleteGroup(0);
		}
		h = new ChatHistory();
		h.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		h.lineWidth = 80;
	}

	@Test
	public void linesAreWrappedToTheLineWidth() {
		// The word that fits on no line checks that wrapping still ends.
		String text = "the quick brown fox jumps over the lazy dog and then an overlongwordthatfitsonnoline ends";
		h.addMessage("ann@x", "you", text, false, "");
		Vector lines = h.getMessages("ann@x");
		assertTrue(lines.size() > 3);
		StringBuilder joined = new StringBuilder();
		for (Object line : lines) {
			// Each line, trimmed, plus 2 pixels must be narrower than the line width. The lines
			// joined untrimmed must rebuild the whole message, so no characters are lost or added.
			assertTrue("too wide: " + line, 2 + h.font.stringWidth(((String) line).trim()) < h.lineWidth);
			joined.append(line);
		}
		assertEquals("<You> " + text, joined.toString());
	}

	@Test
	public void senderIsTheAliasTheRosterNameOrTheTime() {
		// With no font, each message in this test stays on one line, as the expected strings show.
		h.font = null;
		h.myAlias = "Me";
		roster.addRecord("ann@x", "Annie", "AVAILABLE", "both");
		// A sender of " ME " is shown with the alias. A roster jid is shown with its nickname. A
		// non-empty timestamp shows its hour and minute in place of the name. An unknown jid is
		// shown as its part before "@".
		h.addMessage("ann@x", " ME ", "hi", false, "");
		h.addMessage("ann@x", "ann@x", "yo", false, "");
		h.addMessage("ann@x", "ann@x", "late", false, "20240101T1230xx");
		h.addMessage("bob@x", "bob@x", "hey", false, "");
		assertEquals("[<Me> hi, <Annie> yo, <12:30> late]", h.getMessages("ann@x").toString());
		assertEquals("[<bob> hey]", h.getMessages("bob@x").toString());
	}

	@Test
	public void onlyTheNewest45LinesAreKept() {
		h.font = null;
		// 50 messages against a 45-line cap drop messages 0 to 4, so the oldest line left is
		// message 5.
		for (int i = 0; i < 50; i++) {
			h.addMessage("ann@x", "You", "" + i, false, "");
		}
		Vector lines = h.getMessages("ann@x");
		assertEquals(45, lines.size());
		assertEquals("<You> 5", lines.firstElement());
		assertEquals("<You> 49", lines.lastElement());
	}

	@Test
	public void earliestSmileyIsFoundAndTheLongerFormWins() {
		// The earliest smiley in the text wins. Where two forms start at the same place, the
		// longer one is returned, as with ":))" over ":)".
		assertEquals(":(", ChatHistory.findSmiley("oh :( then :)"));
		assertEquals(":))", ChatHistory.findSmiley("ha :)) :-O"));
		assertEquals(":)", ChatHistory.findSmiley("ha :) then :))"));
		assertEquals(":((", ChatHistory.findSmiley("no :(( :D"));
		assertEquals(":-/", ChatHistory.findSmiley("hm :-/ :-o X-("));
		assertEquals("X-(", ChatHistory.findSmiley("X-( :d"));
		// ": )", ":-)" and "X-)" are not smileys, so no match gives "".
		assertEquals("", ChatHistory.findSmiley("no smiley: ) here"));
		assertTrue(ChatHistory.containsSmiley("grr X-("));
		assertFalse(ChatHistory.containsSmiley("X-) :-) : )"));
	}

	@Test
	public void unreadCountIsSetByTheFirstUnreadMessageOnly() {
		h.addMessage("ann@x", "ann@x", "read", false, "");
		h.addMessage("r@rooms", "ann@x", "read", false, "");
		// Messages added as read leave the count at -1, meaning nothing unread.
		assertEquals(-1, h.getUnreadCount("ann@x"));
		assertFalse(h.hasUnreadMessages() || h.hasUnreadRooms());

		h.addMessage("ann@x", "ann@x", "new", true, "");
		h.addMessage("ann@x", "ann@x", "newer", true, "");
		// The count is set by the first unread message, and the second one leaves it alone.
		assertEquals(1, h.getUnreadCount("ann@x"));
		assertFalse(h.hasUnreadRooms());

		h.addMessage("r@rooms", "ann@x", "a b c d e f g h i j k l m n o p q r s t u v w x y z", true, "");
		// wrapped is the number of lines the long room message added. If it wraps into 4 lines,
		// the expected count is 1 + 4 / 2 = 3.
		int wrapped = h.getMessages("r@rooms").size() - 1;
		assertTrue(wrapped >= 2);
		assertEquals(1 + wrapped / 2, h.getUnreadCount("r@rooms"));
		// A jid ending in "@rooms" is a room, and the part before "@" is its name.
		assertTrue(h.hasUnreadRooms() && h.isRoomJoined("r"));

		h.clearUnread("ann@x");
		assertEquals(-1, h.getUnreadCount("ann@x"));
		assertTrue(h.hasUnreadRooms());
		h.clearUnread("r@rooms");
		assertFalse(h.hasUnreadRooms());
	}

	@Test
	public void unreadFromAGroupMeansAMemberHasUnread() {
		// The two groups are created at indexes 0 and 1, which addToGroup uses.
		roster.setGroupNetwork("Work", "yB");
		roster.setGroupNetwork("Home", "yB");
		roster.addToGroup(0, "ann@x");
		roster.addToGroup(1, "bob@x");
		h.addMessage("ann@x", "ann@x", "hi", true, "");
		h.addMessage("bob@x", "bob@x", "hi", false, "");
		assertTrue(h.hasUnreadFrom("Work"));
		assertFalse(h.hasUnreadFrom("Home"));
		// A null group name has no unread members.
		assertFalse(h.hasUnreadFrom(null));
	}

	@Test
	public void removingAConversationDropsATempContactFromTheRoster() {
		roster.addRecord("tmp@x", "", "OFFLINE", "temp");
		roster.addRecord("ann@x", "", "OFFLINE", "both");
		roster.setGroupNetwork("(Others)", "yB");
		roster.addToGroup(0, "tmp@x");
		h.addMessage("tmp@x", "tmp@x", "hi", true, "");
		h.addMessage("ann@x", "ann@x", "hi", true, "");
		// Closing a temp contact's conversation removes that contact and the emptied "(Others)"
		// group. A contact with a "both" subscription keeps its record, now at index 0.
		h.removeConversation("tmp@x");
		h.removeConversation("ann@x");
		assertEquals(-1, roster.indexOfRecord("tmp@x"));
		assertEquals(-1, roster.indexOfGroup("(Others)"));
		assertEquals(0, roster.indexOfRecord("ann@x"));
		assertFalse(h.hasHistory("ann@x") || h.hasUnreadMessages());
	}
}
