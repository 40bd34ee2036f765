/*
 * A scrollable list of rows drawn on the shared DialogCanvas inside a band between a top and a
 * bottom pixel position. Each row shows a label, and optionally a value line and a check mark.
 * Items are appended with addItem. Key presses move the selection or toggle a check, and each
 * change repaints through paintList. paintList draws the rows clipped to the band, flushes only
 * that band and then redraws the soft-key labels. Row i is drawn at i*rowHeight+viewTop, so
 * scrolling is done only by moving viewTop in steps of rowHeight, while listTop stays fixed.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

public class CheckList {

	/**
	 * Item objects in display order; a row's index here is the same index used by selected and by
	 * getCheckedIndices.
	 */
	public Vector items;
	/**
	 * Y position where row 0 would be drawn; it starts at listTop and falls by rowHeight for each
	 * row scrolled down, so it is always listTop minus a multiple of rowHeight.
	 */
	public int viewTop;
	/**
	 * Lower pixel edge of the band; the clip ends here and a selected row crossing it triggers a
	 * scroll.
	 */
	public int bottom;
	public int selected;
	public int rowHeight;
	public int style;
	public String leftLabel = "Options";
	public String rightLabel = "Back";
	/**
	 * FIRE toggles the selected row's check only while this is true.
	 */
	public boolean checkable;

	/**
	 * With topPos 40, bottomPos 200 and a 14-pixel bold font in style 0: listTop and viewTop are
	 * 42, rowHeight is 16 and visibleRows is 160/16 = 10.
	 */
	public CheckList(int _style, int topPos, int bottomPos) {
		viewTop = topPos + 2;

		listTop = topPos + 2;

        try {
                // Registers the 10x10 check image under "CHECK", which paintList fetches for
                // checked rows; a failed load only prints the stack trace.
                DialogCanvas.putFrameSprite(
                    "CHECK", Image.createImage("/d3s/images/check10x10.png"), 10, 10);
        } catch (IOException ex) {
                ex.printStackTrace();
        }

		style = _style;
		switch (_style) {
			case 0:
				rowHeight = DialogCanvas.getInstance().smallBoldFont.getHeight() + 2;
				break;
			case 1:
				rowHeight = DialogCanvas.getInstance().smallBoldFont.getHeight()
						  + DialogCanvas.getInstance().smallFont.getHeight() + 2;
		}

		bottom = bottomPos;
		visibleRows = (bottomPos - topPos) / rowHeight;
		selected = 0;
		items = new Vector();
	}

	public final void addItem(String caption) {
		Item item = new Item();
		item.label = caption;
		items.addElement(item);
	}

	public final void addItem(String caption, String value) {
		Item item = new Item();
		item.label = caption;
		item.value = value;
		items.addElement(item);
	}

	public final void addItem(String caption, String value, boolean isChecked) {
		Item item = new Item();
		item.label = caption;
		item.value = value;
		item.checked = isChecked;
		items.addElement(item);
	}

	/**
	 * Any exception from elementAt is swallowed, so an out-of-range index yields null instead of
	 * throwing.
	 */
	public final Item getItem(int idx) {
		try {
			return (Item)items.elementAt(idx);
		}
		catch (Exception err) {
		}
		return null;
	}

	public final int getCount() {
		return items.size();
	}

	public final void clearItems() {
		items.removeAllElements();
	}

	/**
	 * Only an empty list is guarded against; callers pass selected, which paintList keeps within
	 * the item count.
	 */
	public final void toggleItem(int idx) {
		if (items.size() > 0) {
			Item item = (Item)items.elementAt(idx);
			if (item != null) {
				item.checked = !item.checked;
			}
		}
	}

	/**
	 * Indices are collected as strings because Vector holds objects, and are then parsed back into
	 * ints in ascending order; rows 1 and 3 checked give {1, 3}, and none checked gives an empty
	 * array.
	 */
	public final int[] getCheckedIndices() {
		int i = 0, count = items.size();
		Vector temp = new Vector();

		for (i = 0; i < count; i++) {
			Item item = (Item)items.elementAt(i);
			if (item.checked) {
				temp.addElement("" + i);
			}
		}

		int[] output = new int[temp.size()];
		for (i = 0; i < output.length; i++) {
			output[i] = Integer.parseInt((String)temp.elementAt(i));
		}
		temp.removeAllElements();

		return output;
	}

    /**
     * Whole rows that fit between the constructor's top and bottom positions.
     */
    public int visibleRows;
    /**
     * Fixed top of the band (topPos+2); it is the clip top and the upper limit for scrolling up.
     */
    public int listTop;

    /**
     * Keys with no game action (gameKey 0) change nothing here, whether or not they are alt or
     * back keys.
     */
    public void handleKeyPress(int keyCode) {
        int itemTop, itemBottom;
        int gameKey = DialogCanvas.getInstance().getGameAction(keyCode);

        //	special keys
        if (gameKey == 0) {
                boolean consumed = KeyMap.getInstance().isAltKey(keyCode);
                if (consumed) {
                        return;
                }

                consumed = KeyMap.getInstance().isBackKey(keyCode);
                if (consumed) {
                        return;
                }
        }

        //	scroll down
        else if (gameKey == DialogCanvas.DOWN) {
                // With listTop 42, bottom 200 and rowHeight 16, moving to row 9 gives itemTop 186
                // and itemBottom 202 > 200, so viewTop drops to 26 and row 9 is drawn at 170.
                if (selected < (items.size() - 1)) {
                        selected++;
                        itemTop = (selected * rowHeight) + viewTop;
                        itemBottom = itemTop + rowHeight;
                        if (itemBottom > bottom) {
                                viewTop -= rowHeight;
                        }

                        paintList(DialogCanvas.getInstance().getGraphics());
                }
        }

        //	scroll up
        else if (gameKey == DialogCanvas.UP) {
                if (selected > 0) {
                        itemTop = (selected * rowHeight) + viewTop;
                        // An exact comparison is enough because viewTop only moves in rowHeight
                        // steps from listTop; for example, viewTop 26 with row 1 selected gives
                        // itemTop 42, so viewTop returns to 42 before row 0 is selected.
                        if (itemTop == listTop) {
                                viewTop += rowHeight;
                        }
                        selected--;

                        paintList(DialogCanvas.getInstance().getGraphics());
                }
        }

        // check/uncheck
        else if (gameKey == DialogCanvas.FIRE) {
                if (checkable) {
                        toggleItem(selected);
                        paintList(DialogCanvas.getInstance().getGraphics());
                }
        }
  }

  /**
   * The whole screen is cleared, but only the band from listTop-2 to bottom is flushed, followed
   * by the soft-key area.
   */
  public void paintList(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, DialogCanvas.getInstance().getWidth(),
                DialogCanvas.getInstance().getHeight());

        // A list refilled with fewer items moves its selection onto the last row, kept in view.
        if (selected >= items.size()) {
                selected = items.isEmpty() ? 0 : items.size() - 1;
                // For example, shrinking from 20 rows to 3 with viewTop -118 and rowHeight 16
                // gives selected 2 and 32-118 < 42, so viewTop becomes 42-32 = 10 and row 2 sits
                // at listTop.
                if (selected * rowHeight + viewTop < listTop) {
                        viewTop = listTop - selected * rowHeight;
                }
        }

        // paint the contents
        g.setClip(0, listTop, DialogCanvas.getInstance().getWidth(),
                bottom - listTop);
        int i = 0, count = items.size();
        g.setColor(0x000000);
        // Every row is drawn; the clip hides rows that lie outside the band.
        for (i = 0; i < count; i++) {
                Item item = (Item)items.elementAt(i);
                int itemY = (i * rowHeight) + viewTop;

                // is it the selected item?
                if (i == selected) {
                    // The highlight fills the full row width before the text, so the text is drawn
                    // over it in black.
                    g.setColor(0xecfa10);
                    g.fillRect(0, itemY, DialogCanvas.getInstance().getWidth(), rowHeight);
                    g.setColor(0x000000);
                }

                switch (style) {
                        case 0:  // single row
                            g.setFont(DialogCanvas.getInstance().smallBoldFont);
                            g.drawString(item.label, 4, (itemY + 1), Graphics.TOP | Graphics.LEFT);
                            break;

                        case 1:	 // dual row
                                g.setFont(DialogCanvas.getInstance().smallBoldFont);
                                g.drawString(item.label, 4, (itemY + 1), Graphics.TOP | Graphics.LEFT);
                                g.setFont(DialogCanvas.getInstance().smallFont);
                                // The value line starts just below the bold label and is indented
                                // 4 pixels further.
                                g.drawString(item.value, 8, (itemY + 1) + DialogCanvas.getInstance().smallBoldFont.getHeight(),
                                                Graphics.TOP | Graphics.LEFT);
                                break;
                }

                // is the item checked?
                if (item.checked) {
                    Layer check = DialogCanvas.getSprite("CHECK");
                    // Places the 10-pixel sprite 14 pixels from the right edge and centres it in
                    // the row: with rowHeight 16 it starts at itemY+3.
                    check.setPosition(DialogCanvas.getInstance().getWidth() - 14, itemY + (rowHeight / 2) - 5);
                    DialogCanvas.getSprite("CHECK").paint(g);
                }
        }

        // The notice is centred horizontally and its top sits at the middle of the band.
        if (items.isEmpty()) {
                // paint message
                g.setColor(0x000000);
                g.setFont(DialogCanvas.getInstance().smallBoldFont);
                g.drawString("Empty!",
                        (DialogCanvas.getInstance().getWidth() -
                         DialogCanvas.getInstance().smallBoldFont.stringWidth("Empty!")) / 2,
                         listTop + (bottom - listTop) / 2,
                          Graphics.TOP | Graphics.LEFT);
        }

        // flush screen
        g.setClip(0, 0, DialogCanvas.getInstance().getWidth(),
                DialogCanvas.getInstance().getHeight());
        // Adds the 2 pixels above listTop, because the flush starts at listTop-2.
        int h = (bottom - listTop) + 2;
        DialogCanvas.getInstance().flushGraphics(
                0, listTop - 2,
                DialogCanvas.getInstance().getWidth(), h);

        // flush softkey labels
        DialogCanvas.getInstance().paintForeground(g);
        // The soft-key labels are painted after the band flush, so they come from leftLabel and
        // rightLabel as they stand at each repaint.
        DialogCanvas.getInstance().paintText(g, leftLabel, rightLabel);
    }

	/**
	 * label is always drawn, value only in style 1, and checked adds the check sprite.
	 */
	public static class Item {
		public String label;
		public String value;
		public boolean checked;
	}

}
