/*
 * Starts the app and waits for the splash loop to stop. It checks the header sprites and soft key
 * before any connection, then presses the left key and expects an Options list with three entries
 * in a fixed order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartJobTest {
	@Test
	public void splashFadesInThenMainCanvasOffersConnect() throws Exception {
		MainCanvas canvas = Phone.start();
		SplashScreen splash = Navigator.getInstance().loader;
		Phone.waitFor("splash loop ended", () -> splash.stopped);
		assertNotNull(splash.fadedLogo);
		assertTrue(splash.progress >= 550);

		// header: logo, STATUS: with the offline icon, connection icon off; soft key "Options"
		assertNotNull(DialogCanvas.getSprite("topLogo"));
		assertNotNull(DialogCanvas.getSprite("statusString"));
		assertEquals(3, DialogCanvas.getSprite("statusicons").getFrame());
		assertEquals(0, DialogCanvas.getSprite("serverconnections").getFrame());
		assertNotNull(DialogCanvas.getSprite("Options"));
		// Nothing has been connected yet, so the canvas must not report ready.
		assertFalse(canvas.ready);

		Phone.left();
		// The menu appears on another thread, so the test polls the display until its current
		// screen is a List.
		Phone.waitFor("menu", () -> Phone.display.getCurrent() instanceof List);
		List menu = (List) Phone.display.getCurrent();
		assertEquals("Options", menu.getTitle());
		assertEquals(3, menu.size());
		assertEquals("Connect", menu.getString(0));
		assertEquals("Connection Settings", menu.getString(1));
		assertEquals("Exit", menu.getString(2));
	}
}
