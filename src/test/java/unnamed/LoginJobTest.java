package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gateway.Gateway;

public class LoginJobTest {
	@Test
	public void wrongPasswordThenLoginThenAccountStatus() throws Exception {
		Phone.start();
		// a chat from a stranger before any roster is loaded
		Phone.canvas.connectionController.handleIncoming("U|RETMSG|CHAT|20240101T120000|ann@x|hi|ann||".getBytes());
		// A sender with no roster entry is filed under the "(Others)" group.
		assertEquals("(Others)", Roster.getInstance().groupsContaining("ann@x")[0]);
		Phone.gateway.addAccount(Phone.NUMBER, "pw1");
		// The port must point at the gateway before Connect, or the number check has no server to
		// reach.
		Phone.setPort();
		Phone.checkNumber(Phone.NUMBER);
		// The account already exists on the gateway, so the LOGIN form opens rather than ENROLL.
		assertEquals("LOGIN", Phone.canvas.inputPanel.currentKey);
		Phone.fill("wrong");
		Phone.waitFor("failure", () -> Phone.shownMessage().equals("Login Failed! Please check your password."));
		Phone.dismiss();
		// A refused password reopens the same LOGIN form.
		assertEquals("LOGIN", Phone.canvas.inputPanel.currentKey);
		Phone.fill("pw1");
		Phone.waitFor("roster", () -> Phone.canvas.rosterView != null && Phone.canvas.connectionStatus.equals("AVAILABLE"));
		assertTrue(Phone.canvas.ready);
		assertTrue(Roster.getInstance().indexOfRecord(Gateway.INFOBOT) != -1);

		// the billing answer: unpaid, so the client asks to sign up
		SmsChatClient client = Phone.canvas.connectionController;
		// An unpaid account makes the client send RADIUSSIGNUP to the info bot, leaving the status
		// at "N".
		Phone.waitFor("signup", () -> Phone.gateway.received(Phone.NUMBER).contains("SENDMSG|CHAT|" + Gateway.INFOBOT + "|RADIUSSIGNUP|"));
		assertEquals("N", client.accountStatus);
		// Once the gateway has the account as paid, the status becomes "A" and the expiry alert
		// follows.
		Phone.gateway.markPaid(Phone.NUMBER);
		Phone.waitFor("paid", () -> client.accountStatus.equals("A"));
		Phone.waitFor("expiry alert", () -> Phone.shownMessage().startsWith("Your account will expire on "));
		Phone.dismiss();

		// the password is changed elsewhere (that login ends this session): the stored one is
		// refused, the LOGIN form opens and takes the new one
		Peer elsewhere = new Peer(Phone.gateway, Phone.NUMBER, "pw1");
		Phone.waitFor("disconnected", () -> Phone.shownMessage().equals("Disconnected from Server!"));
		elsewhere.send("CHANGEPASS|pw1|pw2|");
		elsewhere.waitFor("SENDMSG|INFO|Password changed.|");
		// Connect then Yes reuses the stored number and password.
		Phone.menu("Connect");
		Phone.confirm(true);
		Phone.waitFor("stored password refused", () -> Phone.shownMessage().equals("Login Failed! Please check your password."));
		Phone.dismiss();
		Phone.fill("pw2");
		Phone.waitFor("logged in again", () -> Phone.canvas.ready);
	}
}
