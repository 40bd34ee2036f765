/*
 * Checks that the connection settings panel shows port 110 and stores a newly entered port.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectionSettingsJobTest {
	@Test
	public void portIsStored() throws Exception {
		Phone.start();
		Phone.menu("Connection Settings");
		assertEquals("110", ((EntryPanel) Phone.canvas.inputPanel).getValue("CONNECTIONSETTINGS", 0));
		Phone.fill("2345");
		assertEquals("2345", Settings.getInstance().getSetting("port", ""));
	}
}
