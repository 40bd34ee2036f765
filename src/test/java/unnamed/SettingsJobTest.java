/*
 * Goes through the Settings menu to change the alias and check that it prefixes a sent chat line.
 * It then tries a password change with a wrong current password and again with the right one, and
 * finally disables sound.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsJobTest {
	@Test
	public void aliasPasswordAndSound() throws Exception {
		Phone.loginPaid();
		Phone.menu("Settings", "Change Alias");
		Phone.fill("Boss");
		assertEquals("Boss", Settings.getInstance().getSetting("ALIAS", ""));
		Peer ann = Phone.friend("639170000002");
		Phone.highlightContact(ann.jid);
		Phone.menu("Communicate", "CHAT");
		Phone.type("hey", "Send", Phone.canvas.chatView);
		assertEquals("<Boss> hey", ChatHistory.getInstance().getMessages(ann.jid).lastElement());

		Phone.toGroups();
		Phone.menu("Settings", "Change Password");
		Phone.fill("wrong", "new1", "new1");
		assertEquals("Incorrect Password!", Phone.shownMessage());
		Phone.dismiss();
		// Two UP presses move the focus back up the still-open form before its fields are filled
		// again.
		Phone.game(Canvas.UP);
		Phone.game(Canvas.UP);
		Phone.fill(Phone.PASSWORD, "new1", "new1");
		Phone.waitFor("changed", () -> Phone.gateway.received(Phone.NUMBER).contains("CHANGEPASS|" + Phone.PASSWORD + "|new1|"));
		// The stored password is already new1 once the request is seen, and the gateway's answer
		// is then shown.
		assertEquals("new1", Settings.getInstance().getSetting("password", ""));
		Phone.waitFor("answer", () -> Phone.shownMessage().equals("Password changed."));

		Phone.toGroups();
		Phone.menu("Settings", "Sound", "Disable");
		assertEquals("false", Settings.getInstance().getSetting("SOUND", ""));
		assertEquals("Sound is disabled!", Phone.shownMessage());
	}
}
