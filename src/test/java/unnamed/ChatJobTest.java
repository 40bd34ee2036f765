/*
 * End-to-end chat run through the Phone harness. It covers sending and receiving with a Peer over
 * the gateway, reopening a chat, wrapping of an overlong word, sending from the menu, scrolling,
 * closing, and a sender who is not in the roster.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChatJobTest {
	@Test
	public void sendReceiveScrollCloseAndStrangers() throws Exception {
		Phone.loginPaid();
		Peer ann = Phone.friend("639170000002");
		Phone.highlightContact(ann.jid);
		Phone.menu("Communicate", "CHAT");
		assertEquals("CHAT" + ann.jid, Phone.canvas.currentScreen);
		// an empty chat opens the text box at once
		Phone.type("hello :)", "Send", Phone.canvas.chatView);
		// The first RETMSG line is waited out, and the second must carry this phone's JID and the
		// text.
		ann.waitFor("RETMSG|CHAT|");
		assertTrue(ann.waitFor("RETMSG|CHAT|").indexOf("|" + Phone.JID + "|hello :)|") != -1);

		ann.send("SENDMSG|CHAT|" + Phone.JID + "|hi back :D|");
		ChatHistory history = ChatHistory.getInstance();
		// Two lines at this point: the one sent and the one received.
		Phone.waitFor("incoming", () -> history.getMessages(ann.jid).size() == 2);
		assertTrue(((String) history.getMessages(ann.jid).elementAt(1)).endsWith("> hi back :D"));
		Phone.waitFor("sound", () -> SoundPlayer.getInstance().player != null);
		// the last smiley drawn is ":D"
		assertEquals(0, DialogCanvas.getSprite("SMILEYS").getFrame());
		// CHAT again on the chat that now holds messages shows it
		Phone.highlightContact(ann.jid);
		Phone.menu("Communicate", "CHAT");
		Phone.waitFor("chat shown", () -> Phone.display.getCurrent() == Phone.canvas && ("CHAT" + ann.jid).equals(Phone.canvas.currentScreen));
		// a word that overflows the line only with its last letter is cut, not wrapped forever
		String word = "m";
		// "m" is added until the word plus 2 pixels no longer fits, so the word overflows by its
		// last letter only.
		while (2 + history.font.stringWidth(word) < history.lineWidth) {
			word += "m";
		}
		ann.send("SENDMSG|CHAT|" + Phone.JID + "|" + word + "|");
		// The history grows from two lines to exactly five, so the word is split into a bounded
		// number of lines.
		Phone.waitFor("long word", () -> history.getMessages(ann.jid).size() == 5);

		Phone.menu("New Message");
		Phone.type("one more", "Send", Phone.canvas.chatView);
		Phone.waitFor("sent", () -> Phone.gateway.received(Phone.NUMBER).contains("SENDMSG|CHAT|" + ann.jid + "|one more|"));
		Vector lines = history.getMessages(ann.jid);
		assertEquals("<You> one more", lines.lastElement());
		Phone.game(Canvas.UP);
		Phone.game(Canvas.DOWN);
		// After UP then DOWN, the stored scroll position for the chat is the last line's index.
		assertEquals(lines.size() - 1, ((Integer) Phone.canvas.chatView.scrollPositions.get(ann.jid)).intValue());
		assertFalse(history.hasUnreadFor(ann.jid));

		Phone.menu("Close Chat");
		// Closing the chat returns to the roster and drops its history.
		assertEquals("ROSTER", Phone.canvas.currentScreen);
		assertFalse(history.hasHistory(ann.jid));

		// a sender outside the roster lands in "(Others)"
		Peer stranger = new Peer(Phone.gateway, "639170000009");
		stranger.send("SENDMSG|CHAT|" + Phone.JID + "|who am I|");
		Phone.waitFor("stranger", () -> Roster.getInstance().indexOfRecord(stranger.jid) != -1);
		assertEquals("(Others)", Roster.getInstance().groupsContaining(stranger.jid)[0]);
		// The stranger's message is still marked unread after their record is created.
		assertTrue(history.hasUnreadFor(stranger.jid));
	}
}
