/*
 * End-to-end IM profile management. It adds and edits a profile stored under the IMLIST setting
 * and logs in to an MSN roster group. It then deletes profiles, checks that field separators read
 * back unchanged, and logs out after a confirm.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ImProfilesJobTest {
	@Test
	public void addEditLoginDeleteAndExitAProfile() throws Exception {
		Phone.loginPaid();
		Phone.menu("Select IM List");
		assertEquals("IMLIST", Phone.canvas.currentScreen);
		Phone.menu("Add");
		Phone.fill("Work", "msn", "alice", "typo");
		// The stored form is the profile count followed by each field, each ended by "!".
		assertEquals("1!Work!msn!alice!typo!", Settings.getInstance().getSetting("IMLIST", ""));
		Phone.menu("Edit");
		Phone.fill("Work", "msn", "alice", "secret");
		assertEquals("1!Work!msn!alice!secret!", Settings.getInstance().getSetting("IMLIST", ""));

		Phone.menu("Login");
		// Login sends host, user and password in an XLOGIN line.
		Phone.waitFor("login", () -> Phone.gateway.received(Phone.NUMBER).contains("XLOGIN|msn|alice|secret||"));
		Phone.waitFor("MSN group", () -> Roster.getInstance().indexOfGroup("MSN") != -1);
		assertTrue(Roster.getInstance().indexOfRecord("bob@msn.example") != -1);

		Phone.toGroups();
		Phone.menu("Select IM List");
		Phone.menu("Add");
		Phone.fill("Home", "msn", "bob", "pw");
		Phone.game(Canvas.DOWN);
		Phone.menu("Delete");
		// DOWN moved to the second profile, so that one is deleted.
		assertEquals(1, Phone.canvas.imEntries.size());
		// the selection moved up onto the profile that is left
		Phone.menu("Delete");
		assertEquals(0, Phone.canvas.imEntries.size());
		// With every profile deleted, only the count 0 is stored.
		assertEquals("0!", Settings.getInstance().getSetting("IMLIST", ""));
		Phone.menu("Login");
		// Login with no profiles stays on the canvas.
		assertEquals(Phone.canvas, Phone.display.getCurrent());
		// separators inside fields read back the same at the next start
		Phone.menu("Add");
		Phone.fill("Home", "jab|ber", "bob", "p!w");
		// Clearing the cached entries makes the next visit read them back from settings.
		Phone.canvas.imEntries = null;
		Phone.toGroups();
		Phone.menu("Select IM List");
		MainCanvas.ImEntry home = (MainCanvas.ImEntry) Phone.canvas.imEntries.elementAt(0);
		// Both "|" and "!" survive the round trip inside fields.
		assertEquals("Home jab|ber bob p!w", home.profileName + " " + home.host + " " + home.username + " " + home.password);

		Phone.toGroups();
		Phone.highlight("MSN");
		Phone.menu("Logout");
		Phone.waitFor("confirm", () -> Phone.canvas.confirmShowing);
		// Logout from the MSN group asks for confirmation by network name.
		assertEquals("Do you really want to exit MSN IM?", Phone.canvas.confirmTexts.firstElement());
		Phone.confirm(true);
		Phone.waitFor("logout", () -> Phone.gateway.received(Phone.NUMBER).contains("LOGOUT|msn|"));
		// After the LOGOUT line, the MSN group leaves the roster.
		Phone.waitFor("MSN gone", () -> Roster.getInstance().indexOfGroup("MSN") == -1);
	}
}
