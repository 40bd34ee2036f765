/*
 * Tests the Communicate menu for a contact whose id is a plain number. SMS is checked through text
 * printed to a captured System.out, TXT PORTAL through what the gateway received from the phone's
 * number, and CALL through a tel: text passed to a message listener. Afterwards the infobot
 * contact must be refused SMS with an alert.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Test;

import gateway.Gateway;

public class SmsPortalCallJobTest {
	@Test
	public void smsTextPortalAndCallToNumericIdsOnly() throws Exception {
		Phone.loginPaid();
		Peer ann = Phone.friend("639170000002");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is swapped for an auto-flushing buffer so the waits below can poll the
		// printed SMS lines; the finally block puts the real stream back even when a wait fails.
		System.setOut(new PrintStream(printed, true));
		final Vector requests = new Vector();
		// Vector's synchronized methods let the listener thread add texts while the waiting lambda
		// reads toString.
		org.microemu.app.ui.Message.addListener((level, title, text, thrown) -> requests.addElement(text));
		try {
			Phone.highlightContact(ann.jid);
			Phone.menu("Communicate", "SMS");
			Phone.confirm(true);
			Phone.fill("by sms");
			Phone.waitFor("sms", () -> printed.toString().contains("SMS sent to sms://+" + ann.number + ": by sms"));
			// a second SMS queued before the sending thread takes the first goes out as well
			synchronized (SmsChatClient.pendingSms) {
				SmsChatClient.sendSms("one", "+" + ann.number);
				SmsChatClient.sendSms("two", "+" + ann.number);
			}
			Phone.waitFor("both sms", () -> printed.toString().contains(": one") && printed.toString().contains(": two"));

			Phone.menu("Communicate", "TXT PORTAL");
			Phone.confirm(true);
			Phone.fill("by portal");
			Phone.waitFor("portal", () -> Phone.gateway.received(Phone.NUMBER).contains("SENDMSG|CHAT|" + Gateway.INFOBOT + "|SMS +" + ann.number + " by portal|"));

			Phone.menu("Communicate", "CALL");
			// The call request carries the number with a leading plus.
			Phone.waitFor("call", () -> requests.toString().contains("tel:+" + ann.number));
		}
		finally {
			System.setOut(out);
		}

		// This runs after System.out is restored, so this SMS attempt can only be checked through
		// the shown alert.
		Phone.highlightContact(Gateway.INFOBOT);
		Phone.menu("Communicate", "SMS");
		Phone.waitFor("refused", () -> Phone.shownMessage().equals("Can't send message to user via SMS"));
		assertTrue(Phone.canvas.alertShowing);
	}
}
