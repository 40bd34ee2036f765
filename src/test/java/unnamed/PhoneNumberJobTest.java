package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class PhoneNumberJobTest {
	@Test
	public void numberIsCheckedBySmsThenAStoredNumberIsConfirmed() throws Exception {
		// with the SMS-Push property the push port is registered once and the number is checked on it
		Path jad = Files.createTempFile("push", ".jad");
		// A temporary copy of the jad gets the SMS-Push property. The original file is left as it
		// is.
		Files.write(jad, (new String(Files.readAllBytes(Paths.get("src/main/jad/D3SMidlet.jad"))) + "SMS-Push: 5000\n").getBytes());
		Phone.start(jad.toString());
		// A port bound and then released has no listener, so the connection attempts below fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Phone.menu("Connection Settings");
		Phone.fill("" + closed.getLocalPort());

		Phone.menu("Connect");
		// An empty number is refused with a message, and the form stays open.
		Phone.fill("");
		assertEquals("You must enter your mobile number.", Phone.shownMessage());
		Phone.dismiss();
		Phone.fill(Phone.NUMBER);
		Phone.confirm(true);
		// the SMS token came back: the number is stored, the connection is tried
		Phone.waitFor("no gateway", () -> Phone.shownMessage().equals("Could not connect to Server!"));
		// The number is stored even though the server could not be reached.
		assertEquals(Phone.NUMBER, Settings.getInstance().getSetting("user", ""));
		Phone.dismiss();
		// No: the number is checked by SMS again
		Phone.menu("Connect");
		Phone.confirm(false);
		Phone.fill(Phone.NUMBER);
		Phone.confirm(true);
		Phone.waitFor("checked again", () -> Phone.shownMessage().equals("Could not connect to Server!"));
		Phone.dismiss();

		// With the right port set, Connect asks to confirm the stored number. Yes goes to CHECKID
		// without the form, and since no account was added the ENROLL form follows.
		Phone.setPort();
		Phone.menu("Connect");
		Phone.waitFor("confirm", () -> Phone.canvas.confirmShowing);
		Phone.confirm(true);
		Phone.waitFor("CHECKID", () -> Phone.gateway.received(Phone.NUMBER).contains("D3S|CHECKID|" + Phone.NUMBER + "|"));
		Phone.waitFor("enroll form", () -> "ENROLL".equals(Phone.canvas.inputPanel.currentKey));
	}
}
