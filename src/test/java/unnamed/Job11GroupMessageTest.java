package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class Job11GroupMessageTest {
	@Test
	public void broadcastToCheckedGroupsAndContacts() throws Exception {
		Phone.loginPaid();
		Peer ann = new Peer(Phone.gateway, "639170000002");
		Peer bob = new Peer(Phone.gateway, "639170000003");
		Phone.befriend(ann);
		Phone.befriend(bob);
		Phone.gateway.push(Phone.NUMBER, "ROSTERGROUP|Work|yB|1|" + bob.jid + "|Bob|AVAILABLE()|both|");
		Phone.waitFor("Work", () -> Phone.canvas.rosterView.rowIds.contains("Work"));
		Phone.dismiss();

		Phone.menu("Group Message");
		assertEquals("GROUPLIST", Phone.canvas.currentScreen);
		int work = Roster.getInstance().indexOfGroup("Work");
		for (int i = 0; i < work; i++) {
			Phone.game(Canvas.DOWN);
		}
		Phone.game(Canvas.FIRE);
		Phone.menu("Create Message");
		Phone.fill("to work");
		Phone.waitFor("broadcast", () -> Phone.gateway.received(Phone.NUMBER).contains("BROADCAST|CHAT|to work|1|" + bob.jid + "|"));
		bob.waitFor("RETMSG|CHAT|");

		Phone.highlightContact(ann.jid);
		Phone.menu("Communicate", "Contacts");
		assertEquals("CONTACTLIST", Phone.canvas.currentScreen);
		int row = Roster.getInstance().indexOfRecord(ann.jid);
		for (int i = 0; i < row; i++) {
			Phone.game(Canvas.DOWN);
		}
		Phone.game(Canvas.FIRE);
		Phone.menu("Create Message");
		Phone.fill("to ann");
		Phone.waitFor("broadcast", () -> Phone.gateway.received(Phone.NUMBER).contains("BROADCAST|CHAT|to ann|1|" + ann.jid + "|"));
		ann.waitFor("RETMSG|CHAT|");
	}
}
