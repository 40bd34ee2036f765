package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import gateway.Gateway;

/**
 * Drives the MIDlet as a user would: it starts in MicroEmulator's headless host, keys go through
 * the canvas, menu choices through the shown List and text through the shown TextBox.
 */
public final class Phone {
	public static final String NUMBER = "639170000001";
	public static final String PASSWORD = "secret1";
	public static final String JID = NUMBER + "@" + Gateway.DOMAIN;

	/**
	 * Shared by all helpers. Each start replaces them.
	 */
	public static Gateway gateway;
	public static MainCanvas canvas;
	public static Display display;

	/** Gateway on a free port, then the MIDlet from its start up to the main canvas. */
	public static MainCanvas start() throws Exception {
		return start("src/main/jad/D3SMidlet.jad");
	}

	public static MainCanvas start(String jad) throws Exception {
		// Port 0 takes a free port. The MIDlet only learns it through setPort.
		gateway = Gateway.start(0);
		// The system class loader makes the test and the MIDlet share the same Navigator, Roster
		// and Settings singletons.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				jad, "d3s.midlet.D3SMidlet" });
		// inputPanel and the ROSTER screen must both be set before the canvas is used.
		waitFor("main canvas", () -> Navigator.getInstance().screen != null && Navigator.getInstance().screen.inputPanel != null
				&& "ROSTER".equals(Navigator.getInstance().screen.currentScreen));
		canvas = Navigator.getInstance().screen;
		display = Display.getDisplay(canvas.getMIDlet());
		waitFor("canvas shown", () -> display.getCurrent() == canvas);
		return canvas;
	}

	/** Start, set the gateway's port, check the phone number and log in as a new account. */
	public static MainCanvas login() throws Exception {
		start();
		setPort();
		checkNumber(NUMBER);
		// A new account gets the ENROLL form: mail, password and the password again.
		fill("me@mail.example", PASSWORD, PASSWORD);
		waitFor("logged in", () -> canvas.ready && canvas.rosterView != null);
		// Waiting for the signup request makes sure the status query is done before loginPaid
		// marks the account paid.
		waitFor("account status", () -> gateway.received(NUMBER).contains("SENDMSG|CHAT|" + Gateway.INFOBOT + "|RADIUSSIGNUP|"));
		return canvas;
	}

	/** Login, then the test's own call marks the account paid. */
	public static MainCanvas loginPaid() throws Exception {
		login();
		gateway.markPaid(NUMBER);
		waitFor("paid", () -> ((SmsChatClient) canvas.connectionController).accountStatus.equals("A"));
		// Closes the expiry alert that comes with the paid status.
		dismiss();
		return canvas;
	}

	/** A second user, online and paid, asks to add this user, who answers Yes. */
	public static Peer friend(String number) throws Exception {
		Peer peer = new Peer(gateway, number);
		// The request shows a confirm on the phone, and Yes accepts it.
		peer.send("ADDFRIEND|" + JID + "|" + peer.number + "|");
		confirm(true);
		waitFor("friend online", () -> Roster.getInstance().indexOfRecord(peer.jid) != -1
				&& !Roster.getInstance().getRecord(Roster.getInstance().indexOfRecord(peer.jid)).isOffline());
		dismiss();
		return peer;
	}

	/** Moves the roster highlight onto the row of a group or contact. */
	public static void highlight(String id) throws Exception {
		ContactGroupView view = canvas.rosterView;
		waitFor(id + " listed", () -> view.rowIds.contains(id));
		// Alerts are closed first, so none takes the key presses below.
		dismiss();
		// The index is looked up on every step in case rows shift while moving.
		while (view.selected < view.rowIds.indexOf(id)) {
			game(Canvas.DOWN);
		}
		while (view.selected > view.rowIds.indexOf(id)) {
			game(Canvas.UP);
		}
	}

	/** Back to the roster's group list, where the left soft key opens the main menu. */
	public static void toGroups() throws Exception {
		dismiss();
		// The back key leaves a chat or an opened group. From a chat it can land in an opened
		// group, so a second press may be needed.
		if (!canvas.currentScreen.equals("ROSTER") || !canvas.rosterView.selectedGroup.equals("")) {
			right();
		}
		if (!canvas.rosterView.selectedGroup.equals("")) {
			right();
		}
	}

	/** Opens the contact's first group and highlights the contact. */
	public static void highlightContact(String jid) throws Exception {
		toGroups();
		highlight(Roster.getInstance().groupsContaining(jid)[0]);
		game(Canvas.FIRE);
		highlight(jid);
	}

	public static void setPort() throws Exception {
		menu("Connection Settings");
		fill("" + gateway.getPort());
	}

	public static void checkNumber(String number) throws Exception {
		menu("Connect");
		fill(number);
		confirm(true);
		waitFor("connected", () -> gateway.received(number).contains("D3S|CHECKID|" + number + "|"));
		waitFor("login or enroll form", () -> "LOGIN".equals(canvas.inputPanel.currentKey) || "ENROLL".equals(canvas.inputPanel.currentKey));
	}

	/** A key pressed while the canvas repaints or waits is dropped, as on the phone: wait first. */
	public static void key(int code) throws Exception {
		waitFor("idle canvas", () -> !canvas.redrawing && !canvas.busy);
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	public static void left() throws Exception {
		// -6 and -7 are the soft key codes that KeyMap reads as alt and back.
		key(-6);
	}

	public static void right() throws Exception {
		key(-7);
	}

	public static void game(int action) throws Exception {
		// The canvas maps the game action to its own key code for the emulated device.
		key(canvas.getKeyCode(action));
	}

	/** Opens the screen's menu with the left soft key and picks each label in turn. */
	public static void menu(String... labels) throws Exception {
		dismiss();
		left();
		for (int i = 0; i < labels.length; i++) {
			choose(labels[i]);
		}
	}

	public static void choose(String label) throws Exception {
		waitFor("menu", () -> display.getCurrent() instanceof List);
		List list = (List) display.getCurrent();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				// Selecting an entry does not fire it, so the canvas listener is called directly
				// with SELECT_COMMAND, as a key press would do.
				canvas.commandAction(List.SELECT_COMMAND, list);
				// The release of the selecting key then goes to whatever is shown.
				release(canvas.getKeyCode(Canvas.FIRE));
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	/** Types each value into the next field of the open form, then submits it. */
	public static void fill(String... values) throws Exception {
		waitFor("form", () -> ((EntryPanel) canvas.inputPanel).active && display.getCurrent() == canvas);
		for (int i = 0; i < values.length; i++) {
			// FIRE opens the field's text box, DOWN moves to the next field, and the left soft key
			// after the loop submits the form.
			game(Canvas.FIRE);
			type(values[i], "Ok", canvas.inputPanel);
			game(Canvas.DOWN);
		}
		left();
	}

	/** Types into the shown text box and presses one of its commands. */
	public static void type(String text, String command, CommandListener listener) throws Exception {
		waitFor("text box", () -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display.getCurrent();
		box.setString(text);
		// The listener is called directly with a command carrying only the label, as the window
		// does on the key press.
		listener.commandAction(new Command(command, Command.OK, 1), box);
		waitFor("back on canvas", () -> display.getCurrent() == canvas);
		// Ok and Send are released as the right soft key (-7), any other command as the left (-6).
		release(command.equals("Ok") || command.equals("Send") ? -7 : -6);
	}

	/**
	 * A native screen's command fires on the key press; the window hands that key's release to the
	 * displayable shown by then, once the screen switch queued before it is done.
	 */
	private static void release(int code) throws Exception {
		boolean[] switched = new boolean[1];
		// callSerially runs after the events already queued, so once the flag is set the screen
		// switch is done.
		display.callSerially(() -> switched[0] = true);
		waitFor("screen switch", () -> switched[0]);
		// Only the canvas takes the release. If another displayable is shown by then, it gets
		// none.
		if (display.getCurrent() == canvas) {
			waitFor("idle canvas", () -> !canvas.redrawing && !canvas.busy);
			canvas.keyReleased(code);
		}
	}

	/** Answers the confirm on screen. */
	public static void confirm(boolean yes) throws Exception {
		waitFor("confirm", () -> canvas.confirmShowing);
		if (yes) {
			// Yes is the left soft key, No the right.
			left();
		}
		else {
			right();
		}
	}

	/** Closes every message box on screen. */
	public static void dismiss() throws Exception {
		// The pause lets an alert that is just arriving show before the check. Otherwise it would
		// stay and take the next key.
		Thread.sleep(300);
		// Each left press closes one alert.
		while (canvas.alertShowing) {
			left();
		}
	}

	public static String shownMessage() {
		java.util.Vector texts = canvas.messageTexts;
		// Gives "" when no message is shown, so callers can compare with equals.
		return texts == null || texts.isEmpty() ? "" : (String) texts.firstElement();
	}

	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Polls every 50 ms for up to 15 seconds, then fails naming what it waited for.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
