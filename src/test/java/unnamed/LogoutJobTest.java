/*
 * Takes a logged-in, paid session through a pushed host change and a gateway logout caused by the
 * same account logging in from a Peer. It then reconnects after declining the confirm, which
 * checks the number again, and finishes with Logout, whose exit confirm destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LogoutJobTest {
	@Test
	public void hostChangeGatewayLogoutThenLogoutAndExit() throws Exception {
		Phone.loginPaid();
		Phone.gateway.push(Phone.NUMBER, "CHANGEHOST|chat.server.example|");
		Phone.waitFor("host", () -> Settings.getInstance().getSetting("host", "").equals("chat.server.example"));

		// the same account logs in elsewhere: the gateway logs this session out
		new Peer(Phone.gateway, Phone.NUMBER, Phone.PASSWORD);
		Phone.waitFor("disconnected", () -> Phone.shownMessage().equals("Disconnected from Server!"));
		assertFalse(Phone.canvas.ready);
		Phone.dismiss();

		// No: the number is checked by SMS again before the login
		Phone.menu("Connect");
		// Declining leads to the number form, whose submission needs its own confirm.
		Phone.confirm(false);
		Phone.fill(Phone.NUMBER);
		Phone.confirm(true);
		Phone.waitFor("logged in again", () -> Phone.canvas.ready);
		Phone.toGroups();
		Phone.menu("Logout");
		Phone.waitFor("confirm", () -> Phone.canvas.confirmShowing);
		assertEquals("Do you really want to exit YehBA* IM?", Phone.canvas.confirmTexts.firstElement());
		Phone.confirm(true);
		// After exit is confirmed, the emulator's current MIDlet is no longer the one that owns
		// the canvas.
		Phone.waitFor("midlet destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.canvas.getMIDlet());
	}
}
