package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Job04EnrollTest {
	@Test
	public void newAccountEnrollsThenLogsIn() throws Exception {
		Phone.start();
		Phone.setPort();
		Phone.checkNumber(Phone.NUMBER);
		assertEquals("ENROLL", Phone.canvas.inputPanel.currentKey);
		Phone.fill("me@mail.example", "pw1", "pw2");
		assertEquals("Password does not match!", Phone.shownMessage());
		Phone.dismiss();
		assertEquals("", ((EntryPanel) Phone.canvas.inputPanel).getValue("ENROLL", 2));
		Phone.fill("pw1");
		Phone.waitFor("logged in", () -> Phone.canvas.ready);
		assertTrue(Phone.gateway.received(Phone.NUMBER).contains("D3S|ENROLL|" + Phone.NUMBER + "|pw1|||MMDDYYYY||me@mail.example||"));
		assertEquals("pw1", Settings.getInstance().getSetting("password", ""));
	}
}
