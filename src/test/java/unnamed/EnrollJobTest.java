/*
 * End-to-end enrollment. An unknown number gets the enroll form, mismatched passwords are refused
 * and the confirm field is cleared, then a retyped password enrolls and logs in. A small
 * EntryPanel is then checked to scroll its second field into view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class EnrollJobTest {
	@Test
	public void newAccountEnrollsThenLogsIn() throws Exception {
		Phone.start();
		Phone.setPort();
		// An unknown number leads to the ENROLL panel.
		Phone.checkNumber(Phone.NUMBER);
		assertEquals("ENROLL", Phone.canvas.inputPanel.currentKey);
		Phone.fill("me@mail.example", "pw1", "pw2");
		assertEquals("Password does not match!", Phone.shownMessage());
		Phone.dismiss();
		// Field 2, the password confirmation, is emptied after the mismatch.
		assertEquals("", ((EntryPanel) Phone.canvas.inputPanel).getValue("ENROLL", 2));
		// Only the cleared confirmation field is filled again.
		Phone.fill("pw1");
		Phone.waitFor("logged in", () -> Phone.canvas.ready);
		// The enroll message carries the number, the password, empty fields, a date-format
		// placeholder and the mail address.
		assertTrue(Phone.gateway.received(Phone.NUMBER).contains("D3S|ENROLL|" + Phone.NUMBER + "|pw1|||MMDDYYYY||me@mail.example||"));
		assertEquals("pw1", Settings.getInstance().getSetting("password", ""));

		// on a screen too short for two fields, moving down scrolls the second one into view
		EntryPanel small = new EntryPanel(0, 32, Phone.canvas.getWidth(), 60);
		MenuItem second = new MenuItem(small, "Two", 10, TextField.ANY);
		small.addItem("T", new MenuItem(small, "One", 10, TextField.ANY));
		small.addItem("T", second);
		small.setLabel("T", "Details");
		small.paintKey("T", Phone.canvas.getGraphics());
		small.selectNext("T");
		assertTrue(second.sprite.getY() >= 32);
		// The second field must end above the panel bottom, leaving a bold-font line plus 4 pixels
		// free.
		assertTrue(second.sprite.getY() + second.sprite.getHeight() <= 32 + 60 - Phone.canvas.smallBoldFont.getHeight() - 4);
	}
}
