/*
 * Logs in as a paid account, then two peers ask to add the phone. Ann's request is accepted while
 * a presence refresh flag is held, and must reach the gateway as ALLOWFRIEND and put Ann in the
 * roster. Bob's request is declined, and must give DENYFRIEND, leave Bob out and empty the request
 * list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubscriptionJobTest {
	@Test
	public void requestsAreAllowedOrDenied() throws Exception {
		Phone.loginPaid();
		Peer ann = new Peer(Phone.gateway, "639170000002");
		Peer bob = new Peer(Phone.gateway, "639170000003");
		ann.send("ADDFRIEND|" + Phone.JID + "|Ann|");
		Phone.waitFor("confirm", () -> Phone.canvas.confirmShowing);
		// the answer key comes while a presence refresh is under way: it counts once that is done
		ConnectionController controller = Phone.canvas.connectionController;
		controller.buddyUpdating = true;
		// The flag is cleared about 300 ms later, so the confirm below is pressed while it is
		// still set; an interrupted sleep only clears it sooner.
		new Thread(() -> {
			try {
				Thread.sleep(300);
			}
			catch (InterruptedException e) {
			}
			controller.buddyUpdating = false;
		}).start();
		Phone.confirm(true);
		Phone.waitFor("allowed", () -> Phone.gateway.received(Phone.NUMBER).contains("ALLOWFRIEND|" + ann.jid + "|"));
		Phone.waitFor("ann in roster", () -> Roster.getInstance().indexOfRecord(ann.jid) != -1);

		bob.send("ADDFRIEND|" + Phone.JID + "|Bob|");
		Phone.waitFor("confirm", () -> Phone.canvas.confirmShowing);
		Phone.confirm(false);
		Phone.waitFor("denied", () -> Phone.gateway.received(Phone.NUMBER).contains("DENYFRIEND|" + bob.jid + "|"));
		assertEquals(-1, Roster.getInstance().indexOfRecord(bob.jid));
		assertTrue(Phone.canvas.subscriptionRequests.isEmpty());
	}
}
