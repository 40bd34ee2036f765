/*
 * Full-screen GameCanvas base that draws its own message and yes/no confirm dialogs over subclass
 * content, and also holds a static sprite cache, text-wrapping and image helpers, and List-based
 * menus. Messages live in the parallel vectors messageTexts and messageTimeouts, and confirms in
 * confirmTexts and confirmKeys. showMessage and showConfirm enqueue; drawMessage and advanceDialog
 * draw the head. keyReleased and timed dismiss threads then dequeue and hand the screen to the
 * next message, then the next confirm, then paintContent. Subclasses paint the base screen and
 * receive outcomes through onDialogResult and onMenuItemSelected. Menus must be registered with
 * addMenu before showMenu names them.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public abstract class DialogCanvas extends GameCanvas implements
	CommandListener {

    public boolean ready;

    public String statusMessage;

    public String currentScreen;

    public Font smallFont;

    private static Hashtable spriteCache;

    public Font mediumBoldFont;

    private MIDlet midlet;

    /**
     * A request for "MAIN" is ignored entirely. Any other name is stored, and paintContent runs
     * only when it differs from the current screen, with redrawing held true during that paint.
     */
    public final void showScreen(String screenName) {
	if (!screenName.equals("MAIN")) {
	    boolean changed = !currentScreen.equals(screenName);
	    currentScreen = screenName;
	    if (changed) {
		redrawing = true;
		paintContent(getGraphics());
		redrawing = false;
	    }
	}
    }

    /**
     * Starts true, and showScreen leaves it false after its repaint.
     */
    public boolean redrawing = true;

    public Font smallBoldFont;

    public String connectionStatus;

    public DialogCanvas(MIDlet midlet) {
	super(false);
	this.midlet = midlet;

	connectionStatus = "OFFLINE";

	currentScreen = "MAIN";
	ready = false;

	setFullScreenMode(true);

	smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
		Font.SIZE_SMALL);
	smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
		Font.SIZE_SMALL);
	mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
		Font.SIZE_MEDIUM);
	// The most recently constructed canvas becomes the static instance that getInstance returns.
	DialogCanvas.instance = this;
    }

    public static DialogCanvas getInstance() {
	return DialogCanvas.instance;
    }

    /**
     * Returns the GameCanvas off-screen buffer, so drawing on it shows only after flushGraphics.
     */
    public final Graphics getGraphics() {
	return super.getGraphics();
    }

    public final MIDlet getMIDlet() {
	return midlet;
    }

    public abstract void paintContent(Graphics graphics);

    public abstract void paintForeground(Graphics graphics);

    public abstract void paintText(Graphics graphics, String leftLabel, String rightLabel);

    /**
     * The image is sized exactly to the string width and font height; a new mutable MIDP image
     * starts white, so the text sits on white.
     */
    public static Image createTextImage(String text, Font font, int red,
	    int green, int blue) {
	Image textImage = Image.createImage(font.stringWidth(text), font
		.getHeight());
	Graphics g = textImage.getGraphics();
	g.setFont(font);
	g.setColor(red, green, blue);
	g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
	return textImage;
    }

    public static Image createTextImageWithBackground(String text, Font font,
	    int red, int green, int blue, int backRed, int backGreen,
	    int backBlue) {
	Image textImage = Image.createImage(font.stringWidth(text), font
		.getHeight());
	Graphics g = textImage.getGraphics();
	g.setColor(backRed, backGreen, backBlue);
	g.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
	g.setFont(font);
	g.setColor(red, green, blue);
	g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
	return textImage;
    }

    /**
     * A zero width or height is derived from the other, keeping the aspect ratio: a 40x20 source
     * with width 0 and height 10 gives width 20. If both are 0, width stays 0 and
     * Image.createImage throws IllegalArgumentException.
     */
    public static Image scaleImage(Image source, int width, int height) {
	if (width == 0) {
	    width = source.getWidth() * height / source.getHeight();
	}
	if (height == 0) {
	    height = width * source.getHeight() / source.getWidth();
	}
	Image img = Image.createImage(width, height);
	Graphics g = img.getGraphics();
	// Nearest-neighbour copy: each target pixel is clipped alone, and the whole source is drawn
	// shifted so source pixel x*sourceWidth/width lands on it. For example, source width 40,
	// target 20, x 5 maps to source pixel 10 with dx -5. This costs width*height full draws.
	for (int y = 0; y < height; y++) {
	    for (int x = 0; x < width; x++) {
		g.setClip(x, y, 1, 1);
		int dx = x - (x * source.getWidth() / width);
		int dy = y - (y * source.getHeight() / height);
		g.drawImage(source, dx, dy, Graphics.LEFT | Graphics.TOP);
	    }
	}
	// Returns an immutable copy of the scaled mutable image.
	return Image.createImage(img);
    }

    /**
     * Load a MIDP 2 Sprite image into memory and store it with a given key.
     */
    public static void loadSprite(String key, String imageURL) {
	// The cache is created lazily by the three put methods only, so getSprite expects one of them
	// to have run first.
	if (spriteCache == null) {
	    spriteCache = new Hashtable();
	}
	Sprite sprite;
	try {
	    sprite = new Sprite(Image.createImage(imageURL));
	    spriteCache.put(key, sprite);
	} catch (IOException e) {
	    // On a load failure nothing is stored, so the key keeps any sprite it held before.
	    e.printStackTrace();
	}
    }

    public static void putSprite(String key, Image image) {
	if (spriteCache == null) {
	    spriteCache = new Hashtable();
	}
	spriteCache.put(key, new Sprite(image));
    }

    public static void putFrameSprite(String key, Image image, int width,
	    int height) {
	if (spriteCache == null) {
	    spriteCache = new Hashtable();
	}
	// Sprite splits the image into frames of width x height, which the Sprite constructor requires
	// to divide the image dimensions.
	spriteCache.put(key, new Sprite(image, width, height));
    }

    /**
     * Get a Sprite that was stored in memory.
     */
    public static Sprite getSprite(String key) {
	// Returns null for a key that was never stored.
	return (Sprite) spriteCache.get(key);
    }

    /**
     * Greedy word wrap on single spaces. Every line starts at width scrollX, and a word is placed
     * only while scrollX plus line plus word stays below screenWidth (>= wraps). Lines that break
     * between words keep their trailing space. A null text is wrapped as the literal "null".
     */
    public static String[] wrapText(String text, int scrollX, int screenWidth,
	    Font font) {
	if (text == null) {
	    text = "null";
	}
	int currentWidth = scrollX;

	String thisLine = "",
	thisWord = "";
	boolean textFinished = false;
	Vector wrappedTextVector = new Vector();

	while (!textFinished) {
	    if (thisWord == "") {
		if (text.indexOf(" ") != -1) {
		    thisWord = text.substring(0, text.indexOf(" "));
		} else {
		    // if no spaces then just code this word
		    // because we are finished

		    thisWord = text.substring(0, text.length());
		}
	    }
	    int wordWidth;
	    // The fit test measures the word without its following space, but currentWidth below adds
	    // that space once the word is placed.
	    if ((wordWidth = font.stringWidth(thisWord) + currentWidth) >= screenWidth) {
		// too big to fit on line so code the line and reset
		// current text

		if (currentWidth == scrollX) {
		    // already on a new line, so split the word itself
		    for (int k = 0; k <= thisWord.length(); k++) {
			if (font.substringWidth(thisWord, 0, k) + currentWidth >= screenWidth) {
			    currentWidth = scrollX;
			    k--;
			    String piece = thisWord.substring(0, k);
			    thisWord = thisWord.substring(k);
			    wrappedTextVector.addElement(piece);
			    thisLine = "";
			    break;
			}
		    }

		} else {
		    // go onto a new line with this word
		    thisWord = "";
		    currentWidth = scrollX;
		    wrappedTextVector.addElement(thisLine);
		    thisLine = "";
		}

	    } else {
		// add to text

		String textToAdd = thisLine + thisWord;
		// get another word

		if (text.indexOf(" ") == -1) {
		    textFinished = true;
		    wrappedTextVector.addElement(textToAdd);
		    thisLine = "";
		} else {
		    thisLine = textToAdd + " ";
		    currentWidth += font.stringWidth(thisWord + " ");
		    // Consumes the placed word and exactly one space.
		    text = text.substring(text.indexOf(" ") + 1);
		}

		thisWord = "";
	    }

	}
	String[] wrappedText = new String[wrappedTextVector.size()];
	for (int s = 0; s < wrappedTextVector.size(); s++) {
	    wrappedText[s] = (String) wrappedTextVector.elementAt(s);
	}
	return wrappedText;
    }

    public static DialogCanvas instance = null;

    /**
     * Queue of message texts whose head is the one on screen; index i pairs with messageTimeouts
     * index i.
     */
    Vector messageTexts;

    /**
     * Integer per message: a negative value keeps the message until a key dismisses it, otherwise
     * it is the delay in milliseconds. Each is a new Integer, so the dismiss thread can tell
     * entries apart by identity.
     */
    private Vector messageTimeouts;

    /**
     * Draws the current message and drops it after the delay unless it was
     * replaced in the meantime.
     */
    private void scheduleDismiss(final long delay) {
	drawMessage();
	// The thread remembers the head message's own timeout entry when it is made, then dismisses
	// only if that same entry is still at the head, so a message that replaced it during the
	// delay, even one with equal text, keeps its own timer.
	Thread dismisser = new Thread() {
	    private final Object headTimeout = messageTimeouts.firstElement();

	    public final void run() {
		try {
		    Thread.sleep(delay);
		} catch (Exception e) {
		}
		if (messageTexts.size() != 0
			&& headTimeout == messageTimeouts.firstElement()) {
		    messageTexts.removeElementAt(0);
		    messageTimeouts.removeElementAt(0);
		    alertShowing = false;

		    // With no message left, the first queued confirm takes over, or else the base screen
		    // is repainted.
		    if (messageTexts.isEmpty()) {
			if (confirmTexts == null
				|| confirmTexts.isEmpty()) {
			    paintContent(getGraphics());
			} else {
			    advanceDialog();
			}
		    } else {
			// The next message's own timeout decides whether it waits for a key or gets its own
			// timer.
			int timeout = ((Integer) messageTimeouts.firstElement()).intValue();
			if (timeout < 0) {
			    drawMessage();
			} else {
			    scheduleDismiss(timeout);
			}

		    }
		}
	    }
	};
	dismisser.start();
    }

    /**
     * Brings this canvas to the front and appends the message. Because any older head is then
     * dropped, the queue holds at most one message when this returns. For example, if A is showing
     * with a timer and B arrives, the queue [A,B] becomes [B]. A's thread then finds a different
     * head entry and does nothing.
     */
    public final synchronized void showMessage(String message, int timeout) {
	if (!this.equals(Display.getDisplay(midlet).getCurrent())) {
	    Display.getDisplay(midlet).setCurrent(this);
	}

	if (messageTexts == null) {
	    messageTexts = new Vector();
	}
	messageTexts.addElement(message);
	if (messageTimeouts == null) {
	    messageTimeouts = new Vector();
	}
	messageTimeouts.addElement(new Integer(timeout));
	scrollOffset = 0;
	if (messageTexts.size() > 1) {
	    // Clear queue for overrides
	    messageTexts.removeElementAt(0);
	    messageTimeouts.removeElementAt(0);
	}
	// A negative timeout draws the message and leaves dismissal to keyReleased.
	if (timeout < 0) {
	    drawMessage();
	    return;
	}
	scheduleDismiss(timeout);
    }

    /**
     * Draws the head message. The number of visible lines is (height - fontHeight - 10) /
     * fontHeight - 1: with height 320 and font 20 that is 14 - 1 = 13. Exceptions while drawing
     * are printed, and the buffer is flushed regardless.
     */
    private void drawMessage() {
	try {
	    Graphics graphics = getGraphics();

	    int textSize = mediumBoldFont.getHeight();
	    int linesAtOnce = (getHeight() - mediumBoldFont.getHeight() - 10)
		    / (textSize);
	    linesAtOnce--;
	    String[] lines = wrapText((String) messageTexts.firstElement(), 0,
		    getWidth() - 20 * 2, mediumBoldFont);
	    System.out.println("Alert message:"
		    + (String) messageTexts.firstElement());
	    // The upper clamp runs before the lower one, so text shorter than the panel ends with
	    // offset 0. With 20 lines and 13 visible, the maximum offset is 7.
	    if (scrollOffset >= lines.length - linesAtOnce) {
		scrollOffset = lines.length - linesAtOnce;
	    }
	    if (scrollOffset < 0) {
		scrollOffset = 0;
	    }
	    if (lines.length < linesAtOnce) {
		linesAtOnce = lines.length;
	    }
	    // A message takes the screen from any confirm on display; that confirm stays queued and is
	    // redrawn in full later.
	    confirmShowing = false;
	    // The first draw paints a shadow offset 3px, a grey border, a white panel and the "Ok"
	    // label in the strip reserved at the bottom. Later draws, such as scrolling or a replacing
	    // message, clear only the inner panel.
	    if (!alertShowing) {
		alertShowing = true;
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(204, 204, 204);
		graphics.fillRect(10 + 3, 10 + 3, getWidth() - 10 * 2,
			getHeight() - smallBoldFont.getHeight() - 10 - 10);
		graphics.setColor(150, 150, 150);
		graphics.fillRect(10, 10, getWidth() - 10 * 2, getHeight()
			- smallBoldFont.getHeight() - 10 - 10);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(15, 15, getWidth() - 20 - 10,
			getHeight() - smallBoldFont.getHeight() - 10 - 10 - 10);
		graphics.setColor(0, 0, 0);

		graphics.setFont(mediumBoldFont);
		for (int l = 0; l < linesAtOnce; l++) {
		    graphics.drawString(lines[l + scrollOffset], 10 + 10, l
			    * textSize + 10 + 10, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setColor(0, 0, 0);
		graphics.setFont(smallBoldFont);
		graphics.drawString("Ok", 2, getHeight()
			- smallBoldFont.getHeight() - 2, Graphics.TOP
			| Graphics.LEFT);
	    } else {
		graphics.setColor(255, 255, 255);

		graphics.fillRect(15, 15, getWidth() - 20 - 10,
			getHeight() - smallBoldFont.getHeight() - 10 - 10 - 10);
		graphics.setColor(0, 0, 0);

		graphics.setFont(mediumBoldFont);
		for (int l = 0; l < linesAtOnce; l++) {
		    graphics.drawString(lines[l + scrollOffset], 10 + 10, l
			    * textSize + 10 + 10, Graphics.TOP | Graphics.LEFT);
		}

	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	flushGraphics();
    }

    /**
     * True while a message frame is on screen; every dismissal path clears it.
     */
    public boolean alertShowing = false;

    /**
     * Index of the first visible wrapped line of the message, kept in range by drawMessage.
     */
    public int scrollOffset = 0;

    /**
     * FIFO of confirm texts, paired by index with confirmKeys. Unlike messages, confirms are not
     * collapsed.
     */
    Vector confirmTexts;

    /**
     * Each key is handed back as the binding to onDialogResult for its confirm.
     */
    private Vector confirmKeys;

    private int confirmScrollOffset = 0;

    public boolean confirmShowing = false;

    /**
     * Result codes passed to onDialogResult: OK for the alt key, CANCEL for the back key.
     */
    public static int CANCEL_RESULT = 0x00,
    OK_RESULT = 0x01;

    public final void showConfirm(String message, String key) {
	if (confirmTexts == null) {
	    confirmTexts = new Vector();
	}
	confirmTexts.addElement(message);
	if (confirmKeys == null) {
	    confirmKeys = new Vector();
	}
	confirmKeys.addElement(key);
	// While a message is showing, the confirm waits until that message is dismissed. Otherwise
	// advanceDialog draws the queue head, which is this confirm only when the queue was empty.
	if (!alertShowing) {
	    advanceDialog();
	}
    }

    public abstract void onDialogResult(String binding, int result);

    public Gauge progressGauge;

    public Alert alert;

    /**
     * Shows a system Alert with an indefinite gauge, built once and reused. Its title is taken
     * from the canvas title only at that first build, and each call just replaces the text. It
     * never times out, so it stays until something else is made current, as showMessage and
     * advanceDialog do.
     */
    public final void showAlert(String string) {
	if (progressGauge == null) {
	    progressGauge = new Gauge(null, false, Gauge.INDEFINITE, 2);
	    alert = new Alert("");
	    try {
		alert.setIndicator(progressGauge);
	    } catch (IllegalArgumentException e) {
		// A host that refuses the gauge shows the alert's text alone.
	    }
	    alert.setTimeout(Alert.FOREVER);
	    alert.setTitle(getTitle());
	}
	alert.setString(string);
	Display.getDisplay(midlet).setCurrent(alert);

    }

    /**
     * With a message showing, it drops that message and moves on exactly as the alt key does.
     * Otherwise it draws the head confirm, using the same layout and clamping as drawMessage but
     * with "Yes" and "No" labels, and makes this canvas current. The scroll keys reuse it to
     * redraw.
     */
    private void advanceDialog() {
	if (alertShowing) {
	    messageTexts.removeElementAt(0);
	    messageTimeouts.removeElementAt(0);
	    alertShowing = false;
	    scrollOffset = 0;
	    if (messageTexts.isEmpty()) {
		if (confirmTexts == null || confirmTexts.isEmpty()) {
		    paintContent(getGraphics());
		} else {
		    // alertShowing is already false here, so this call takes the confirm-drawing branch.
		    advanceDialog();
		}
	    } else {
		int timeout = ((Integer) messageTimeouts.firstElement())
			.intValue();
		if (timeout < 0) {
		    drawMessage();
		} else {
		    scheduleDismiss(timeout);
		}

	    }
	} else {
	    int width = getWidth();

	    try {
		Graphics graphics = getGraphics();

		int textSize = mediumBoldFont.getHeight();
		int linesAtOnce = (getHeight() - mediumBoldFont.getHeight() - 10)
			/ (textSize);
		linesAtOnce--;
		String[] lines = wrapText((String) confirmTexts.firstElement(),
			0, getWidth() - 20 * 2, mediumBoldFont);
		if (confirmScrollOffset >= lines.length - linesAtOnce) {
		    confirmScrollOffset = lines.length - linesAtOnce;
		}
		if (confirmScrollOffset < 0) {
		    confirmScrollOffset = 0;
		}
		if (lines.length < linesAtOnce) {
		    linesAtOnce = lines.length;
		}
		if (!confirmShowing) {
		    confirmShowing = true;
		    graphics.setColor(255, 255, 255);
		    graphics.fillRect(0, 0, getWidth(), getHeight());
		    graphics.setColor(204, 204, 204);
		    graphics.fillRect(10 + 3, 10 + 3, getWidth() - 10 * 2,
			    getHeight() - smallBoldFont.getHeight() - 10 - 10);
		    graphics.setColor(150, 150, 150);
		    graphics.fillRect(10, 10, getWidth() - 10 * 2, getHeight()
			    - smallBoldFont.getHeight() - 10 - 10);
		    graphics.setColor(255, 255, 255);
		    graphics.fillRect(15, 15, getWidth() - 20 - 10,
			    getHeight() - smallBoldFont.getHeight() - 10 - 10
				    - 10);
		    graphics.setColor(0, 0, 0);

		    graphics.setFont(mediumBoldFont);
		    for (int l = 0; l < linesAtOnce; l++) {
			graphics.drawString(lines[l + confirmScrollOffset],
				10 + 10, l * textSize + 10 + 10, Graphics.TOP
					| Graphics.LEFT);
		    }

		    graphics.setColor(0, 0, 0);
		    graphics.setFont(smallBoldFont);
		    graphics.drawString("Yes", 2, getHeight()
			    - smallBoldFont.getHeight() - 2, Graphics.TOP
			    | Graphics.LEFT);
		    graphics.setColor(0, 0, 0);
		    graphics.setFont(smallBoldFont);
		    graphics.drawString("No", getWidth() - 2, getHeight()
			    - smallBoldFont.getHeight() - 2, Graphics.TOP
			    | Graphics.RIGHT);
		} else {
		    graphics.setColor(255, 255, 255);

		    graphics.fillRect(15, 15, getWidth() - 20 - 10,
			    getHeight() - smallBoldFont.getHeight() - 10 - 10
				    - 10);
		    graphics.setColor(0, 0, 0);

		    graphics.setFont(mediumBoldFont);
		    for (int l = 0; l < linesAtOnce; l++) {
			graphics.drawString(lines[l + confirmScrollOffset],
				10 + 10, l * textSize + 10 + 10, Graphics.TOP
					| Graphics.LEFT);
		    }

		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    flushGraphics();

	    if (!this.equals(Display.getDisplay(midlet).getCurrent())) {
		Display.getDisplay(midlet).setCurrent(this);
	    }
	}
    }

    public void keyReleased(int keyCode) {
	// Only negative key codes are handled; MIDP gives the standard keypad keys positive codes.
	if (keyCode > 0)
	    return;
	int gameAction = this.getGameAction(keyCode);
	// A game action of 0 means the key has none, so KeyMap decides whether it is the alt key
	// (dismiss or accept) or the back key (cancel).
	if (gameAction == 0) {
	    if (KeyMap.getInstance().isAltKey(keyCode)) {
		if (alertShowing) {
		    messageTexts.removeElementAt(0);
		    messageTimeouts.removeElementAt(0);
		    alertShowing = false;
		    scrollOffset = 0;
		    if (messageTexts.isEmpty()) {
			if (confirmTexts == null || confirmTexts.isEmpty()) {
			    paintContent(getGraphics());
			} else {
			    advanceDialog();
			}
		    } else {
			int timeout = ((Integer) messageTimeouts.firstElement())
				.intValue();
			if (timeout < 0) {
			    drawMessage();
			} else {
			    scheduleDismiss(timeout);
			}

		    }
		} else if (confirmShowing) {
		    // The base screen is repainted before the result is reported, so anything
		    // onDialogResult draws appears on top of it.
		    confirmShowing = false;
		    paintContent(getGraphics());
		    // The confirm leaves the queue before its result is reported, so a confirm that
		    // onDialogResult queues is drawn as the head; one queued earlier is drawn after it.
		    confirmScrollOffset = 0;
		    String binding = (String) confirmKeys.firstElement();
		    confirmTexts.removeElementAt(0);
		    confirmKeys.removeElementAt(0);
		    onDialogResult(binding, DialogCanvas.OK_RESULT);
		    // The next queued confirm is drawn only if onDialogResult did not itself put a dialog
		    // on screen.
		    if (!confirmShowing && !alertShowing && !confirmTexts.isEmpty()) {
			advanceDialog();
		    }
		}
	    } else if (KeyMap.getInstance().isBackKey(keyCode)) {
		// The back key cancels confirms only; a showing message ignores it.
		if (confirmShowing) {
		    confirmShowing = false;
		    paintContent(getGraphics());
		    confirmScrollOffset = 0;
		    String binding = (String) confirmKeys.firstElement();
		    confirmTexts.removeElementAt(0);
		    confirmKeys.removeElementAt(0);
		    onDialogResult(binding, DialogCanvas.CANCEL_RESULT);
		    if (!confirmShowing && !alertShowing && !confirmTexts.isEmpty()) {
			advanceDialog();
		    }
		}
	    }
	} else if (gameAction == Canvas.DOWN) {
	    if (alertShowing) {
		scrollOffset++;
		drawMessage();
	    } else if (confirmShowing) {
		confirmScrollOffset++;
		advanceDialog();
	    }
	} else if (gameAction == Canvas.UP) {
	    if (alertShowing) {
		scrollOffset--;
		drawMessage();
	    } else if (confirmShowing) {
		confirmScrollOffset--;
		advanceDialog();
	    }
	}
    }

    public Menu currentMenu;

    public Hashtable menus;

    /**
     * The menu starts with count empty entry slots that the caller must fill before showMenu.
     * Reusing a name replaces the earlier menu.
     */
    public final Menu addMenu(final String name, String title, final int count,
	    final int type) {
	if (menus == null) {
	    menus = new Hashtable();
	}
	final Menu menu = new Menu();
	menu.entries = new Entry[count];
	menus.put(name, menu);
	menu.type = type;
	menu.title = title;
	menu.name = name;
	return menu;
    }

    /**
     * Icons are optional and may be shorter than labels; each entry's index is its array position.
     */
    public final Entry[] buildMenuItems(String[] labels, Image[] icons) {
	Entry[] entries = new Entry[labels.length];
	for (int i = 0; i < labels.length; i++) {
	    entries[i] = new Entry();
	    entries[i].label = labels[i];
	    if (icons != null && i < icons.length)
		entries[i].image = icons[i];
	    else
		entries[i].image = null;
	    entries[i].index = i;
	}
	return entries;
    }

    /**
     * One List is shared by all menus. Its type is fixed when it is first built, so later menus
     * change only the title and items. The "Back" command is added once.
     */
    public final List showMenu(String menuName) {
	this.currentMenu = (Menu) menus.get(menuName);
	if (menuList == null) {
	    menuList = new List(currentMenu.title, currentMenu.type);
	    menuList.setCommandListener(this);
	    menuList.addCommand(new Command("Back", Command.BACK, 1));
	} else {
	    menuList.deleteAll();
	}
	for (int i = 0; i < currentMenu.entries.length; i++) {
	    menuList.append(currentMenu.entries[i].label,
		    currentMenu.entries[i].image);
	}
	menuList.setTitle(currentMenu.title);
	Display.getDisplay(midlet).setCurrent(menuList);
	return menuList;
    }

    public List menuList;

    public static class Menu {
	public Entry[] entries;

	public int type;

	public String title;

	public String name;
    }

    public static class Entry {
	public int index;

	public String label;

	public Image image;
    }

    /**
     * Handles commands from the menu List only. SELECT_COMMAND reports the entry at the selected
     * position, relying on the List order matching entries. A command labelled back, in any case,
     * reports a null entry with selectAction false.
     */
    public final void commandAction(Command command, Displayable screen) {
	if (screen.equals(menuList)) {
	    int selected = menuList.getSelectedIndex();
	    if (List.SELECT_COMMAND.equals(command))
		onMenuItemSelected(currentMenu, currentMenu.entries[selected],
			true);
	    else if (command.getLabel().toLowerCase().trim().equals("back"))
		onMenuItemSelected(currentMenu, null, false);
	}
    }

    public abstract void onMenuItemSelected(Menu menu, Entry selectedMenuItem, boolean selectAction);

}
