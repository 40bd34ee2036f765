/*
 * Checks that starting a GameLoopCanvas right after stopping it leaves exactly one thread
 * rendering frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class GameLoopCanvasTest {
	@Test
	public void startRightAfterStopLeavesOneLoop() throws Exception {
		Phone.start();
		Set<Thread> loops = ConcurrentHashMap.newKeySet();
		GameLoopCanvas c = new GameLoopCanvas(Phone.display) {
			public void renderFrame(Graphics g) {
				loops.add(Thread.currentThread());
			}
		};
		c.start();
		Thread.sleep(200);
		c.stop();
		c.start();
		Thread.sleep(200);
		// Threads seen before and just after the restart are cleared, so only threads still
		// rendering 300 ms later are counted.
		loops.clear();
		Thread.sleep(300);
		assertEquals(1, loops.size());
		c.stop();
	}
}
