/*
 * Picks Away with a custom message from the menu, then checks the PRESENCE packet the gateway
 * gets, the canvas status and the status icon frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyStatusJobTest {
	@Test
	public void statusWithCustomMessageIsSentAndShown() throws Exception {
		Phone.loginPaid();
		Phone.menu("My Status", "Away");
		Phone.fill("at lunch");
		Phone.waitFor("presence", () -> Phone.gateway.received(Phone.NUMBER).contains("PRESENCE|AWAY(at lunch)|"));
		assertEquals("AWAY", Phone.canvas.connectionStatus);
		// the header icon follows: frame 0 is away
		assertEquals(0, DialogCanvas.getSprite("statusicons").getFrame());
	}
}
