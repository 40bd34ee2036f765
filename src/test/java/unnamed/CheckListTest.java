/*
 * Unit tests for CheckList with the MIDlet running. list() builds a list sized to show a given
 * number of rows and fills it with unchecked items. press() sends one game key at a time and
 * checks after each that the highlighted row stays fully inside the band.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheckListTest {
	/** CheckList measures rows with DialogCanvas.getInstance()'s fonts: the MIDlet must be running. */
	@BeforeClass
	public static void midlet() throws Exception {
		Phone.start();
	}

	private static CheckList list(int rows, int items) {
		CheckList l = new CheckList(0, 20, 0);
		// bottom is set so that exactly the given number of rows fits below 20.
		l.bottom = 20 + rows * l.rowHeight;
		for (int i = 0; i < items; i++) {
			l.addItem("item " + i, "", false);
		}
		return l;
	}

	private static void press(CheckList l, int action, int times) {
		for (int i = 0; i < times; i++) {
			l.handleKeyPress(Phone.canvas.getKeyCode(action));
			// The row's screen top is selected * rowHeight + viewTop, and it must lie between
			// listTop and bottom with its full height.
			int top = l.selected * l.rowHeight + l.viewTop;
			assertTrue("selected row off the list", top >= l.listTop && top + l.rowHeight <= l.bottom);
		}
	}

	@Test
	public void checkedIndicesFollowToggles() {
		CheckList l = list(3, 0);
		// Toggling on an empty list does nothing.
		l.toggleItem(0);
		assertEquals(0, l.getCheckedIndices().length);
		l.addItem("a");
		l.addItem("b", "x");
		l.addItem("c", "y", true);
		l.addItem("d", "z", false);
		l.toggleItem(0);
		l.toggleItem(1);
		l.toggleItem(1);
		// "a" is toggled once, "b" twice so it ends unchecked, and "c" starts checked, giving 0
		// and 2.
		assertArrayEquals(new int[] { 0, 2 }, l.getCheckedIndices());
		// Indexes below 0 or at the count return null.
		assertNull(l.getItem(-1));
		assertNull(l.getItem(4));
	}

	@Test
	public void upAndDownStayWithinTheListAndKeepTheRowShown() {
		CheckList l = list(3, 6);
		press(l, Canvas.UP, 1);
		assertEquals(0, l.selected);
		// Nine DOWN presses on six items stop at the last index, 5.
		press(l, Canvas.DOWN, 9);
		assertEquals(5, l.selected);
		press(l, Canvas.UP, 2);
		assertEquals(3, l.selected);
		press(l, Canvas.UP, 9);
		assertEquals(0, l.selected);
		// Back at the top, the scroll offset has returned to listTop.
		assertEquals(l.listTop, l.viewTop);
	}

	@Test
	public void fireTogglesOnlyACheckableList() {
		CheckList l = list(3, 3);
		press(l, Canvas.DOWN, 1);
		// FIRE changes nothing while the list is not checkable.
		press(l, Canvas.FIRE, 1);
		assertEquals(0, l.getCheckedIndices().length);
		l.checkable = true;
		press(l, Canvas.FIRE, 1);
		assertArrayEquals(new int[] { 1 }, l.getCheckedIndices());
		press(l, Canvas.FIRE, 1);
		assertEquals(0, l.getCheckedIndices().length);
	}
}
