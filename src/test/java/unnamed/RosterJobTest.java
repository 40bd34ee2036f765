/*
 * Logs in with two friends, then checks the roster view's group counts, contact labels and status
 * text. It also covers presence updates, hiding offline contacts, and opening and leaving a chat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RosterJobTest {
	@Test
	public void groupsContactsFilterAndPresence() throws Exception {
		Phone.loginPaid();
		Peer ann = Phone.friend("639170000002");
		Peer bob = Phone.friend("639170000003");
		ContactGroupView view = Phone.canvas.rosterView;
		// a group update from the gateway adds a second group
		Phone.gateway.push(Phone.NUMBER, "ROSTERGROUP|Work|yB|1|" + ann.jid + "|Ann|AVAILABLE(at work)|both|");
		Phone.waitFor("two groups", () -> view.rowIds.contains("Work"));
		bob.close();
		// The first number of a group's count drops as bob goes offline, so YehBA* reads 2/3 while
		// Work, holding only ann, reads 1/1.
		Phone.waitFor("bob offline", () -> "2/3".equals(view.getItem(view.rowIds.indexOf("YehBA*")).value));
		assertEquals("1/1", view.getItem(view.rowIds.indexOf("Work")).value);

		Phone.highlight("YehBA*");
		Phone.game(Canvas.FIRE);
		assertEquals("YehBA*", view.selectedGroup);
		assertTrue(view.rowIds.contains(bob.jid));
		assertEquals("Ann", view.getItem(view.rowIds.indexOf(ann.jid)).label);
		assertEquals("at work", view.getItem(view.rowIds.indexOf(ann.jid)).value);

		ann.send("PRESENCE|AWAY(lunch)|");
		// The row shows the text inside the parentheses of the presence, while the record keeps
		// the bare status.
		Phone.waitFor("presence", () -> "lunch".equals(view.getItem(view.rowIds.indexOf(ann.jid)).value));
		assertEquals("AWAY", Roster.getInstance().getRecord(Roster.getInstance().indexOfRecord(ann.jid)).getStatus());

		Phone.right();
		assertEquals("", view.selectedGroup);
		// Hide offline stores true under showhideoffline, so reopening the group leaves offline
		// bob out.
		Phone.menu("Settings", "Hide offline");
		assertEquals("true", Settings.getInstance().getSetting("showhideoffline", ""));
		Phone.highlight("YehBA*");
		Phone.game(Canvas.FIRE);
		assertFalse(view.rowIds.contains(bob.jid));

		// FIRE on a contact opens the chat, the back key returns to the roster
		Phone.highlight(ann.jid);
		Phone.game(Canvas.FIRE);
		assertEquals("CHAT" + ann.jid, Phone.canvas.currentScreen);
		// Cancelling the chat text box returns to the canvas, and the back key then leaves the
		// chat, with ann kept as the roster's pending contact.
		Phone.type("", "Cancel", Phone.canvas.chatView);
		Phone.right();
		assertEquals("ROSTER", Phone.canvas.currentScreen);
		assertEquals(ann.jid, view.pendingContact);
	}
}
