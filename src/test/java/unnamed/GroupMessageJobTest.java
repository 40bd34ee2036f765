/*
 * End-to-end broadcast. A group row and then a contact row are checked, a message is created, and
 * the test expects a BROADCAST line naming the one recipient.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GroupMessageJobTest {
	@Test
	public void broadcastToCheckedGroupsAndContacts() throws Exception {
		Phone.loginPaid();
		Peer ann = Phone.friend("639170000002");
		Peer bob = Phone.friend("639170000003");
		// Puts bob in a "Work" group so that the group list has a second row.
		Phone.gateway.push(Phone.NUMBER, "ROSTERGROUP|Work|yB|1|" + bob.jid + "|Bob|AVAILABLE()|both|");
		Phone.waitFor("Work", () -> Phone.canvas.rosterView.rowIds.contains("Work"));

		Phone.menu("Group Message");
		assertEquals("GROUPLIST", Phone.canvas.currentScreen);
		// The group's roster index is used as its row in the list.
		checkRowAndSend(Roster.getInstance().indexOfGroup("Work"), "to work", bob);

		Phone.highlightContact(ann.jid);
		Phone.menu("Communicate", "Contacts");
		assertEquals("CONTACTLIST", Phone.canvas.currentScreen);
		checkRowAndSend(Roster.getInstance().indexOfRecord(ann.jid), "to ann", ann);
	}

	private static void checkRowAndSend(int row, String text, Peer to) throws Exception {
		// Moves down to the row, checks it with FIRE, then composes.
		for (int i = 0; i < row; i++) {
			Phone.game(Canvas.DOWN);
		}
		Phone.game(Canvas.FIRE);
		Phone.menu("Create Message");
		Phone.fill(text);
		// The broadcast carries the text, a count of 1 and the recipient's jid.
		Phone.waitFor("broadcast", () -> Phone.gateway.received(Phone.NUMBER).contains("BROADCAST|CHAT|" + text + "|1|" + to.jid + "|"));
		to.waitFor("RETMSG|CHAT|");
	}
}
