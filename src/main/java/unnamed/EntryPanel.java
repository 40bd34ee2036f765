/*
 * Keeps keyed groups of entry fields and paints the group for one key as a scrollable list inside
 * a rectangle, with a grey soft key bar at the bottom. addItem fills three tables that share the
 * same keys (items, selected index, title) and gives each MenuItem a two-frame sprite from
 * createEntryImage. paintKey lays the sprites out top to bottom and records where the soft key bar
 * starts. selectNext and selectPrevious move the index and hand the old and new items to
 * moveFocus, which repaints or scrolls. getSelectedEditor hands out a TextBox for the selected
 * item and locks navigation until commandAction takes the result back and repaints that entry.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public class EntryPanel implements CommandListener {
	/**
	 * Maps each key to a Vector of its items, in the order they were added.
	 */
	private Hashtable			entries;
	/**
	 * Maps each key to the Integer index of the selected item in that key's Vector; every addItem
	 * resets it to 0.
	 */
	private Hashtable			selections;
	private Hashtable			labels;
	public String			leftLabel;
	public String			rightLabel;
	public int			panelX;
	public int			panelY;
	public int			panelWidth;
	public int			panelHeight;
	/**
	 * Y of the soft key bar's top edge, set only by paintKey; moveFocus compares item bottoms
	 * against it, so a paint must happen before any focus move.
	 */
	private int			softKeyTop;
	/**
	 * Y where the last paintKey began laying out items, scroll included; paint restarts from here.
	 */
	public int			startY;
	/**
	 * Running Y cursor for layout; moveFocus sets it before calling paintKey to scroll the list.
	 */
	public int			drawY;
	/**
	 * How far, in pixels, the list is shifted up from its unscrolled top of panelY + 2.
	 */
	public int			scrollOffset	= 0;
	public boolean			active			= false;
	/**
	 * Key of the group on screen; paintKey resets the layout to the top whenever a different key
	 * is passed.
	 */
	public String			currentKey;
	public TextBox			textBox;
	/**
	 * True while a TextBox is handed out, so selectNext and selectPrevious ignore input;
	 * commandAction clears it.
	 */
	public boolean			inputLocked		= false;

	public EntryPanel(int x, int y, int w, int h) {
		startY = 0;
		active = false;
		
		// Create entry panel
		panelX = x; 
		panelY = y;
		panelWidth = w;
		panelHeight = h;
		
		entries = new Hashtable();
		selections = new Hashtable();
		labels = new Hashtable();
	}

	public final void setSoftKeyLabels(String left, String right) {
		rightLabel = right;
		leftLabel = left;
	}

	public final void setLabel(String key, String label) {
		labels.put(key, label);
	}

	/**
	 * Appends obj under key, creating the list on first use, and moves that key's selection back
	 * to the first item.
	 */
	public final void addItem(String key, Object obj) {
		Object itemList = null;
		Object select = null;
		
		if (entries.containsKey(key) == false) {
			itemList = new Vector();
		} else {
			itemList = entries.get(key);
		}
		((Vector) itemList).addElement(obj);
		entries.put(key, itemList);
		
		select = new Integer(0);
		selections.put(key, select);
		
		// The sprite frame is width + 1 wide and height + 2 high, matching one half of the
		// two-frame image from createEntryImage.
		if (obj instanceof MenuItem) {
			((MenuItem) obj).sprite = new Sprite(createEntryImage(((MenuItem) obj)), ((MenuItem) obj).width + 1, ((MenuItem) obj).height + 2);
		}
	}

	/**
	 * Passing false removes the current key's items and selection and empties currentKey, so a
	 * later paintKey of any key counts as a new key and starts from the top; passing true only
	 * sets active.
	 */
	public final void setEditing(boolean value) {
		if ((active == true) && (value == false)) {
			selections.put(currentKey, new Integer(0));
		}

		active = value;

		if (active == false) {
			entries.remove(currentKey);
			selections.remove(currentKey);
			clearCurrentKey();
		}
	}

	private void clearCurrentKey() {
		currentKey = "";
	}

	/**
	 * Repaints the current group at its last scroll position: the key is unchanged, so paintKey
	 * keeps drawY instead of resetting it.
	 */
	public final void paint(Graphics g) {
		drawY = startY;
		paintKey(this.currentKey, g);
	}

	public final boolean hasKey(String key) {
		return entries.containsKey(key);
	}

	/**
	 * Draws one group in this order: white list area, optional centred blue title, items, the
	 * canvas foreground, soft key bar and labels, then flushes the whole panel. A different key
	 * resets drawY to panelY + 2; the same key keeps whatever drawY the caller set, which is how
	 * moveFocus scrolls.
	 */
	public final void paintKey(String key, Graphics g) {
		if (key.equals(currentKey) != true) {
			currentKey = key;
			drawY = panelY + 2;
		}
		startY = drawY;
		Vector itemList = null;
		Integer idx = null;
		Object obj;

		g.setColor(255, 255, 255);
		// The white area stops above the soft key bar, whose height is the small bold font height
		// plus 5.
		g.fillRect(panelX, panelY, panelWidth - 1, panelHeight - (DialogCanvas.getInstance().smallBoldFont.getHeight() + 5));

		if (labels.containsKey(key)) {
			g.setColor(0, 0, 255);
			g.setFont(DialogCanvas.getInstance().smallBoldFont);
			g.drawString((String) labels.get(key), panelWidth / 2, drawY, Graphics.HCENTER | Graphics.TOP);
			drawY += DialogCanvas.getInstance().smallBoldFont.getHeight() + 2;
		}

		if (entries != null) {
			if (entries.containsKey(key) == false) {
				itemList = new Vector();
			} else {
				itemList = (Vector) entries.get(key);
			}
			// A key with no items paints as an empty list, with the first index treated as
			// selected.
			idx = new Integer(0);
			if (selections.containsKey(key) == true) {
				idx = (Integer) selections.get(key);
			}

			// Items are laid out one after another, each advancing by height + 2 (one sprite
			// frame height). Drawing stops at the soft key bar.
			for (int i = 0; i < itemList.size(); i++) {
				obj = itemList.elementAt(i);
				if (obj instanceof MenuItem) {
					MenuItem item = (MenuItem) obj;
					// Stop drawing once the soft key panel is reached; the first item left out still
					// gets its position, so moveFocus can scroll down to it
					if (drawY > (panelY + panelHeight) - DialogCanvas.getInstance().smallBoldFont.getHeight() - 4) {
						positionEntry(item, drawY);
						break;
					}

					// Update item position
					positionEntry(item, drawY);
					// Skip drawing if the item is above entire panel
					if (drawY + item.sprite.getHeight() >= panelY) {
						// Paint item
						if (i == idx.intValue()) {
							paintSelected(item, g);
						} else {
							paintNormal(item, g);
						}
					}
					// update Y coordinate
					drawY += item.height + 2;
				}
			}
		}

		// Painted after the items and before the soft key bar, so the bar is drawn over whatever
		// this paints.
		DialogCanvas.getInstance().paintForeground(g);
		
		// Soft key panel
		g.setColor(204, 204, 204);
		g.fillRect(0, (panelY + panelHeight) - DialogCanvas.getInstance().smallBoldFont.getHeight() - 4, panelWidth, DialogCanvas.getInstance().smallBoldFont.getHeight() + 5);

		softKeyTop = (panelY + panelHeight) - DialogCanvas.getInstance().smallBoldFont.getHeight() - 4;

		g.setColor(204, 204, 204);
		g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - DialogCanvas.getInstance().smallBoldFont.getHeight() - 5);

		// Draw labels
		g.setColor(0, 0, 0);
		g.setFont(DialogCanvas.getInstance().smallBoldFont);

		// 'Left' key label
		if (leftLabel != null && leftLabel.length() > 0) {
			g.drawString(leftLabel, panelX + 4, (panelY + panelHeight) - 4, Graphics.LEFT | Graphics.BOTTOM);
		}

		// 'Right' key label
		if (rightLabel != null && rightLabel.length() > 0) {
			g.drawString(rightLabel, (panelX + panelWidth) - 4, (panelY + panelHeight) - 4, Graphics.RIGHT | Graphics.BOTTOM);
		}

		DialogCanvas.getInstance().flushGraphics(panelX, panelY, panelWidth, panelHeight);
	}

	/**
	 * Repaints cur in its normal frame and next in its selected frame, using sprite positions from
	 * the last paintKey. When next reaches past softKeyTop or above panelY, it sets scrollOffset
	 * and drawY and repaints the whole group; otherwise it only flushes the list area. Example
	 * going down: softKeyTop 280 and next at y 270 with height 30 give an overhang of 20, so
	 * scrollOffset grows by 20, drawY becomes panelY + 2 - 20, and next ends at 280.
	 */
	public final void moveFocus(Object cur, Object next, boolean down) {
		// Set previous sprite to normal 
		if (cur instanceof MenuItem) {
			paintNormal((MenuItem) cur, DialogCanvas.getInstance().getGraphics());
		}

		// Set next sprite to selected
		if (next instanceof MenuItem) {
			if (down == true) {
				if (((MenuItem) next).sprite.getY() + ((MenuItem) next).sprite.getHeight() > softKeyTop) {
					// If the selected entry is below the visible area, scroll the panel so it is in the visible area 
					scrollOffset += (((MenuItem) next).sprite.getY() + ((MenuItem) next).sprite.getHeight()) - softKeyTop;
					drawY = panelY + 2 - scrollOffset;
					paintKey(this.currentKey, DialogCanvas.getInstance().getGraphics());
				} else if (((MenuItem) next).sprite.getY() < panelY) {
					// If the entry is above the visible area, position the panel so the entry is in the top of the visible area
					drawY = panelY + 2;
					scrollOffset = 0;
					paintKey(this.currentKey, DialogCanvas.getInstance().getGraphics());
				} else {
					// New item is in plain sight
					paintSelected((MenuItem) next, DialogCanvas.getInstance().getGraphics());
					DialogCanvas.getInstance().flushGraphics(panelX, panelY, panelWidth, softKeyTop);
				}
			} else {
				if (((MenuItem) next).sprite.getY() < panelY) {
					// Scroll the panel down so the entry above the visible area comes into view
					// If first item is selected, make sure the whole panel is drawn
					if (getSelection(currentKey) == 0) {
						drawY = panelY + 2;
						scrollOffset = 0;
					} else {
						// next's y is above panelY here, so this adds a negative amount and shifts
						// the list down until next's top meets panelY.
						scrollOffset += ((MenuItem) next).sprite.getY() - panelY;
						drawY = panelY + 2 - scrollOffset;
					}
					paintKey(this.currentKey, DialogCanvas.getInstance().getGraphics());
				} else if (((MenuItem) next).sprite.getY() + ((MenuItem) next).sprite.getHeight() > softKeyTop) {
					scrollOffset = (((MenuItem) next).sprite.getY() + ((MenuItem) next).sprite.getHeight()) - softKeyTop;
					drawY = panelY + 2 - scrollOffset;
					paintKey(this.currentKey, DialogCanvas.getInstance().getGraphics());
				} else {
					paintSelected((MenuItem) next, DialogCanvas.getInstance().getGraphics());
					DialogCanvas.getInstance().flushGraphics(panelX, panelY, panelWidth, softKeyTop);
				}
			}
		}
	}

	/**
	 * Moves the key's selection down one item, only when a next item exists, so the last item
	 * stays selected; does nothing while inputLocked.
	 */
	public final void selectNext(String key) {
		if (inputLocked == false) {
			Vector itemList = null;
			Integer idx = null;

			if (entries.containsKey(key) == false) {
				itemList = new Vector();
			} else {
				itemList = (Vector) entries.get(key);
			}

			idx = new Integer(0);
			if (selections.containsKey(key)) {
				idx = (Integer) selections.get(key);
			}

			// Check if there are more items in key
			if (idx.intValue() < itemList.size() - 1) {
				selections.put(key, new Integer(idx.intValue() + 1));
				moveFocus(itemList.elementAt(idx.intValue()), itemList.elementAt(idx.intValue() + 1), true);
			}
		}
	}

	public final void selectPrevious(String key) {
		if (inputLocked == false) {
			Vector itemList = null;
			Integer idx = null;

			if (entries.containsKey(key) == false) {
				itemList = new Vector();
			} else {
				itemList = (Vector) entries.get(key);
			}

			idx = new Integer(0);
			if (selections.containsKey(key) == true) {
				idx = (Integer) selections.get(key);
			}

			// Check if there are previous items in key
			if (idx.intValue() > 0) {
				// The index is stored before moveFocus runs, because its upward branch reads it
				// through getSelection to detect the first item.
				selections.put(key, new Integer(idx.intValue() - 1));
				moveFocus(itemList.elementAt(idx.intValue()), itemList.elementAt(idx.intValue() - 1), false);
			}
		}
	}

	/**
	 * Returns the item's value, or an empty string for an item that is not a MenuItem; key must
	 * exist and itemIdx must be within its list.
	 */
	public final String getValue(String key, int itemIdx) {
		Vector itemList = null;
		Object item = null;

		itemList = (Vector) entries.get(key);
		item = itemList.elementAt(itemIdx);
		if (item instanceof MenuItem) {
			return ((MenuItem) item).getValue();
		}
		return "";
	}

	public final void setValue(String key, int itemIdx, String newValue) {
		Vector itemList = null;
		Object item = null;

		itemList = (Vector) entries.get(key);
		item = itemList.elementAt(itemIdx);
		if (item instanceof MenuItem) {
			((MenuItem) item).setValue(newValue);
		}
	}

	/**
	 * Requires a selection for key, which exists once addItem has run for that key.
	 */
	public final int getSelection(String key) {
		return ((Integer) selections.get(key)).intValue();
	}

	/**
	 * Finds the selected item of currentKey and returns a TextBox prefilled from it through
	 * getTextBox, which also locks navigation; an item that is not a MenuItem gives null.
	 */
	public final Displayable getSelectedEditor() {
		MenuItem mi = null;
		Vector itemList = null;
		Object item = null;
		Integer idx = null;

		if (entries.containsKey(currentKey) == false) {
			itemList = new Vector();
		} else {
			itemList = (Vector) entries.get(currentKey);
		}

		idx = new Integer(0);
		if (selections.containsKey(currentKey)) {
			idx = (Integer) selections.get(currentKey);
		}

		item = itemList.elementAt(idx);
		if (item instanceof MenuItem) {
			mi = (MenuItem) item;
			return getTextBox(mi);
		}
		return null;
	}

	/**
	 * Handles the Ok and Back commands of the TextBox from getTextBox. Ok, matched
	 * case-insensitively, stores the text and rebuilds the sprite so both frames show it. Either
	 * command returns the display to the canvas, repaints the entry as selected and unlocks
	 * navigation. textBox is cleared each time, so the next getTextBox builds a new one.
	 */
	public final void commandAction(Command c, Displayable d) {
		MenuItem mi = null;
		Vector itemList = null;
		Object item = null;
		Integer idx = null;

		if (entries.containsKey(currentKey) == false) {
			itemList = new Vector();
		} else {
			itemList = (Vector) entries.get(currentKey);
		}

		idx = new Integer(0);
		if (selections.containsKey(currentKey)) {
			idx = (Integer) selections.get(currentKey);
		}

		item = itemList.elementAt(idx);
		if (d instanceof TextBox) {
			// the release of the soft key that fired this command goes to the canvas: drop it there
			((MainCanvas) DialogCanvas.getInstance()).commandPending = true;
			mi = (MenuItem) item;
			if (c.getLabel().toLowerCase().equals("ok")) {
				mi.value = ((TextBox) d).getString();
				mi.sprite = new Sprite(createEntryImage(mi), mi.width + 1, mi.height + 2);
			}

			Display.getDisplay(DialogCanvas.getInstance().getMIDlet()).setCurrent(DialogCanvas.getInstance());
			// A new Sprite starts at the origin, so it is moved back to the position positionEntry
			// stored in the item.
			mi.sprite.setPosition(mi.x, mi.y);

			paintSelected(mi, DialogCanvas.getInstance().getGraphics());

			inputLocked = false;
		}
		textBox = null;
	}

	// Builds a two-frame image for the entry: normal frame on top, selected frame below
	public final Image createEntryImage(MenuItem mi) {
		int curY = 1;
		Image image = null;

		image = Image.createImage(mi.width + 1, ((mi.height + 2) * 2));
		Graphics g = image.getGraphics();
		 
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, mi.width, mi.height * 2);

		// Start painting
		String buf = null;
		int length = mi.label.length();

		g.setColor(0, 0, 0);
		g.setFont(DialogCanvas.getInstance().smallBoldFont);
		buf = mi.label + ":";

		// Shorten long labels
		while (DialogCanvas.getInstance().smallBoldFont.stringWidth(buf) >= this.panelWidth - 4) {
			buf = mi.label.substring(0, --length) + "...:";
		}

		g.drawString(buf, curY, curY, Graphics.LEFT | Graphics.TOP);
		g.drawString(buf, curY, curY + mi.height + 2, Graphics.LEFT | Graphics.TOP);

		// Field border
		g.setColor(150, 150, 150);
		g.fillRect(2, mi.textHeight + 2, mi.width - 4, mi.fieldHeight - 4);
		g.fillRect(2, mi.height + 2 + mi.textHeight + 2, mi.width - 4, mi.fieldHeight - 4);

		// Fill field with white
		g.setColor(255, 255, 255);
		g.fillRect(4, mi.textHeight + 2 + 2, mi.width - 8, mi.fieldHeight - 8);
		g.setColor(0, 0, 255);
		g.fillRect(4, mi.height + 2 + mi.textHeight + 2 + 2, mi.width - 8, mi.fieldHeight - 8);

		// Draw value
		if (mi.value != null && mi.value.length() > 0) {
			g.setColor(0, 0, 0);
			g.setFont(DialogCanvas.getInstance().smallFont);
			if (mi.constraints == TextField.PASSWORD) {
				// Passwords show one asterisk per character, stopping before the row would reach
				// panelWidth - 8.
				buf = "";
				if (mi.value != null && mi.value.length() > 0) {
					for (int i = 0; i < mi.value.length(); i++) {
						if (DialogCanvas.getInstance().smallFont.stringWidth(buf + "*") >= this.panelWidth - 8) {
							break;
						} else {
							buf += "*";
						}
					}
				}

				g.drawString(buf, 6, mi.textHeight + 2 + 1, Graphics.LEFT | Graphics.TOP);

				g.setColor(255, 255, 255);
				g.drawString(buf, 6, mi.height + 2 + mi.textHeight + 2 + 1, Graphics.LEFT | Graphics.TOP);
			} else {
				// Other values drop trailing characters, ending in "...", until they fit within
				// panelWidth - 8.
				length = mi.value.length() - 1;
				buf = mi.value;

				while (DialogCanvas.getInstance().smallFont.stringWidth(buf) > this.panelWidth - 8) {
					buf = mi.value.substring(0, length--) + "...";
				}

				g.drawString(buf, 6, mi.textHeight + 2 + 1, Graphics.LEFT | Graphics.TOP);

				g.setColor(255, 255, 255);
				g.drawString(buf, 6, mi.height + 2 + mi.textHeight + 2 + 1, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			// A null or empty value shows "..." in both frames.
			g.setColor(0, 0, 0);
			g.setFont(DialogCanvas.getInstance().smallFont);
			g.drawString("...", 6, mi.textHeight + 2 + 1, Graphics.LEFT | Graphics.TOP);

			g.setColor(255, 255, 255);
			g.drawString("...", 6, mi.height + 2 + mi.textHeight + 2 + 1, Graphics.LEFT | Graphics.TOP);
		}

		System.gc();

		return image;
	}


	/**
	 * Stores the item's on-screen spot in both the item and its sprite; moveFocus reads the
	 * sprite's, and commandAction restores the sprite from the item's.
	 */
	public final void positionEntry(MenuItem item, int y) {
		item.x = panelX + 2;
		item.y = y;
		item.sprite.setPosition(panelX + 2, y);
	}

	/**
	 * Frame 0 is the upper, normal half of the image from createEntryImage.
	 */
	public static void paintNormal(MenuItem item, Graphics g) {
		item.sprite.setFrame(0);
		item.sprite.paint(g);
	}

	/**
	 * Frame 1 is the lower, selected half of the image from createEntryImage.
	 */
	public static void paintSelected(MenuItem item, Graphics g) {
		item.sprite.setFrame(1);
		item.sprite.paint(g);
	}

	/**
	 * Locks navigation first, then builds a TextBox with Ok and Back commands routed to
	 * commandAction, or reuses the existing one, and fills in the item's size limit, its label as
	 * title and its current value.
	 */
	public final Displayable getTextBox(MenuItem mi) {
		inputLocked = true;
		if (mi != null) {
			if (textBox == null) {
				textBox = new TextBox("", "", mi.maxSize, mi.constraints);

				textBox.addCommand(new Command("Ok", Command.SCREEN, 1));
				textBox.addCommand(new Command("Back", Command.BACK, 1));
				textBox.setCommandListener(this);
			} else {
				if (mi.constraints == TextField.PASSWORD) {
					textBox.setString("");
					textBox.setConstraints(mi.constraints & TextField.ANY);
				} else {
					textBox.setString("");
					textBox.setConstraints(mi.constraints);
				}
			}

			textBox.setMaxSize(mi.maxSize);
			textBox.setTitle(mi.label);
			textBox.setString(mi.getValue());
			return textBox;
		}
		return null;
	}
}
