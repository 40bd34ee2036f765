/*
 * Turns the chat client's callbacks into screen changes on the shared MainCanvas.
 * onNumberConfirmed stores the number and connects on a background thread, then sends checkId.
 * onParsed handles the reply by logging in or showing the LOGIN or ENROLL form. onRosterLoaded
 * marks the session ready, and onLogout or onConnectionClosed replace
 * mainDisplay.connectionController with a fresh instance. Most handlers repaint only when
 * alertShowing, confirmShowing and inputPanel.active are all false, so an open dialog or input
 * panel is not painted over.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public final class ConnectionController extends SmsChatClient {
	/**
	 * Canvas that every callback updates; each replacement controller is built with this same
	 * canvas.
	 */
	public MainCanvas mainDisplay;
	/**
	 * True only while onRosterChanged reloads and repaints the roster.
	 */
	public boolean refreshing = false;
	/**
	 * True only while onPresenceChanged refreshes and repaints.
	 */
	public boolean buddyUpdating = false;
	
	/**
	 * Reads the stored "user" setting into phoneNumber and, only when the SMS-Push application
	 * property is present, registers the SMS push connection on that port.
	 */
	public ConnectionController(MainCanvas mainCanvas) {
		this.mainDisplay = mainCanvas;
		this.phoneNumber = Settings.getInstance().getSetting("user", "");
		
		String prop = this.mainDisplay.getMIDlet().getAppProperty("SMS-Push");
		if (prop != null) {
			try {
				// On a non-numeric property the stack trace is printed and smsPort keeps its
				// earlier value, which registration below still uses.
				SmsChatClient.smsPort = Integer.parseInt(prop);
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
				
			// Registers once: an IOException (e.g. the port is already registered) or a
			// ClassNotFoundException ends the loop as well.
			boolean stopped = false;
			while (!stopped) {
				try {
					// The "*" filter lets push start the MIDlet for a message from any sender.
					PushRegistry.registerConnection("sms://:" + SmsChatClient.smsPort, "d3s.midlet.D3SMidlet", "*");
					stopped = true;
				}
				catch (IOException ioe) {
					stopped = true;
					ioe.printStackTrace();
					System.out.println(ioe.getMessage());
				}
				catch (ClassNotFoundException e1) {
					stopped = true;
					e1.printStackTrace();
					System.out.println(e1.getMessage());
				}
			}
		}
	}

	@Override
	public final void onParsed(TokenReader tr, String parsedString) {		
		// Brings the canvas back to the screen before any reply is handled.
		Display.getDisplay(mainDisplay.getMIDlet()).setCurrent(mainDisplay);
		
		// The reply is read as '|'-terminated tokens through the shared reader tr, so
		// "D3S|CHECKID|O|" yields "D3S", "CHECKID", then "O". A last token with no closing '|'
		// comes back as "".
		if (TokenReader.nextToken(tr, parsedString).equals("D3S")) {
			if (TokenReader.nextToken(tr, parsedString).equals("CHECKID")) {
				String result = TokenReader.nextToken(tr, parsedString);
			
				// "O" means the number is known. Any other result, including "", leads to the
				// ENROLL form.
				if (result.equals("O")) {
					String password = Settings.getInstance().getSetting("password", "");
					
					// With no stored password the user is asked for one; otherwise login runs at
					// once with the stored password.
					if (password.length() == 0) {
						mainDisplay.inputPanel.setEditing(true);
						mainDisplay.inputPanel.setSoftKeyLabels("Login", "Back");
						
						mainDisplay.prepareForm("LOGIN");
						mainDisplay.inputPanel.setValue("LOGIN", 0, password);
						mainDisplay.showForm("LOGIN");
					}
					else {
						mainDisplay.showAlert("Logging in ...");
						mainDisplay.connectionController.login("yb", phoneNumber, password);
					}
				}
				else {
					mainDisplay.inputPanel.setEditing(true);
					mainDisplay.inputPanel.setSoftKeyLabels("Enroll", "Back");
					
					mainDisplay.showForm("ENROLL");
				}
			}
		}
	}

	public final void onLogout() {
		mainDisplay.connectionStatus = "OFFLINE";
		// Repaints the foreground so it shows OFFLINE, but only when no alert or confirm dialog
		// covers it.
		if (!mainDisplay.alertShowing && !mainDisplay.confirmShowing) {
			mainDisplay.paintForeground(mainDisplay.getGraphics());
			mainDisplay.flushGraphics();
		}
		// Clearing ready lets onRosterLoaded build the roster view again after the next login.
		mainDisplay.ready = false;
		mainDisplay.showMessage("Disconnected from Server!", Alert.FOREVER);
		// The fresh controller reads "user" again and registers push anew; no state from this
		// instance carries over.
		mainDisplay.connectionController = new ConnectionController(mainDisplay);
	}
	
	public final void onConnectionClosed() {
		mainDisplay.showMessage("Could not connect to Server!", Alert.FOREVER);
		mainDisplay.connectionController = new ConnectionController(mainDisplay);
		// disconnect closed the SMS connection: it listens again, so the number can be checked anew.
		mainDisplay.connectionController.startListening();
	}

	public final void showAlert(String alert, boolean untilDismissed) {
		// Alerts marked untilDismissed stay until dismissed; the others close after 5000 ms.
		if (untilDismissed) {
			mainDisplay.showMessage(alert, Alert.FOREVER);
		}
		else {
			mainDisplay.showMessage(alert, 5000);  
		}
	}
	
	public final void closeConnection() { 
		super.closeConnection();
		
		String prop = mainDisplay.getMIDlet().getAppProperty("SMS-Push");
		// Unregisters only when SMS-Push is set, matching the constructor, the port it registered
		// and smsPort still holds.
		if (prop != null) {
			PushRegistry.unregisterConnection("sms://:" + SmsChatClient.smsPort);
		}
	}

	public final void onRosterChanged() {
		// Stays true until the work below finishes, including when rosterView is null.
		refreshing = true;
		if (mainDisplay.rosterView != null) {
			mainDisplay.rosterView.loadGroups();
			mainDisplay.rosterView.recountItems();			
			
			// Paints only on the roster screen with no dialog or input panel open.
			if (mainDisplay.currentScreen.equals("ROSTER") && !mainDisplay.alertShowing && !mainDisplay.confirmShowing && !mainDisplay.inputPanel.active) {
				mainDisplay.rosterView.paintGroups(mainDisplay.getGraphics());
			}
		}
		refreshing = false;
		// The wait indicator is hidden even if there was no roster view to refresh.
		mainDisplay.updateWait(MainCanvas.waitHide);
	}
	
	public final void onLoginFailed() {
		mainDisplay.inputPanel.setEditing(true);
		mainDisplay.inputPanel.setSoftKeyLabels("Login", "Back");
		
		mainDisplay.prepareForm("LOGIN");
		// Fills the form's first field with the stored password, or "" if none is stored.
		mainDisplay.inputPanel.setValue("LOGIN", 0, Settings.getInstance().getSetting("password", ""));
		mainDisplay.showForm("LOGIN");
		
		mainDisplay.showMessage("Login Failed! Please check your password.", Alert.FOREVER);
	}
	
	public final void onChatMessage(String from) {
		// A sender not yet in the roster is added as a temporary OFFLINE contact in "(Others)" so
		// the message has a contact to attach to.
		if (Roster.getInstance().indexOfRecord(from) == -1) {
			updateContact(from, "", "OFFLINE", "temp", "(Others)");
			Roster.getInstance().sortRecords();
			
			// Every group that now holds the sender is re-sorted so that the new member takes its
			// sorted place.
			String[] groups = Roster.getInstance().groupsContaining(from);
			if (groups != null) {
				for (int i = 0; i < groups.length; i++) {
					Roster.getInstance().sortGroupMembers(Roster.getInstance().indexOfGroup(groups[i]));
				}
			}
			if (mainDisplay.rosterView != null) {
				mainDisplay.rosterView.loadGroups();
				mainDisplay.rosterView.recountItems();
			}
		}
		
		if (!mainDisplay.alertShowing && !mainDisplay.confirmShowing && !mainDisplay.inputPanel.active) {
			mainDisplay.paintForeground(mainDisplay.getGraphics());
			// Flushes only the top strip, the logo height plus 13 pixels, where the new-message
			// state is drawn.
			mainDisplay.flushGraphics(0, 0, mainDisplay.getWidth(), DialogCanvas.getSprite("topLogo").getHeight() + 13);
			
			// When the open chat is with the sender, it is reselected and repainted; on the roster
			// screen the list is repainted instead.
			if (mainDisplay.currentScreen.startsWith("CHAT" + from)) {
				mainDisplay.chatView.selectContact(from);
				mainDisplay.chatView.paint(mainDisplay.getGraphics());
			}
			else if (mainDisplay.currentScreen.startsWith("ROSTER") && mainDisplay.rosterView != null) {
				mainDisplay.rosterView.paintGroups(mainDisplay.getGraphics());
			}
		}
	}

	public final void onPresenceChanged(String address) {
		buddyUpdating = true;
		if (mainDisplay.rosterView != null) {
			mainDisplay.rosterView.refreshGroups();
		}
		
		if (!mainDisplay.alertShowing && !mainDisplay.confirmShowing && !mainDisplay.inputPanel.active) {
			if (mainDisplay.currentScreen.equals("ROSTER")) {
				// Repaints the roster, or the chat with this address after rewrapping its status
				// lines.
				mainDisplay.rosterView.paintGroups(mainDisplay.getGraphics());
			}
			else if (mainDisplay.currentScreen.equals("CHAT" + address))  {
				mainDisplay.chatView.wrapStatusLines();
				mainDisplay.chatView.paint(mainDisplay.getGraphics());				
			}
		}
		buddyUpdating = false;
		mainDisplay.updateWait(MainCanvas.waitHide);		
	}
	
	public final void onSubscriptionRequest(String from, String name) {
		// An empty name is replaced by the roster's name for the address.
		if (name.equals("")) {
			name = Roster.getInstance().resolveName(from);
		}
		
		if (mainDisplay.subscriptionRequests == null) {
			mainDisplay.subscriptionRequests = new Vector();
		}
		
		// Requests queue in arrival order, and each one raises its own "SUBREQ" confirm.
		mainDisplay.subscriptionRequests.addElement(from);
		mainDisplay.showConfirm("Do you want to add " + name + "?", "SUBREQ");
	}
	
	public final void onRoomJoin(String roomContact, String memberContact) {
		// Adds the member to the room's list; the list is repainted only while it is on screen.
		mainDisplay.conferenceView.memberJoined(roomContact, memberContact);
		
		if (mainDisplay.currentScreen.equals("CONFLIST")) {
			mainDisplay.conferenceView.paintList(mainDisplay.getGraphics());
		}
	}
	
	public final void onRoomMessage(String roomContact) {
		if (mainDisplay.currentScreen.equals("CONFLIST")) {
			mainDisplay.conferenceView.paintList(mainDisplay.getGraphics());
		}
		else {
			// On other screens only the foreground is repainted.
			mainDisplay.paintForeground(mainDisplay.getGraphics());
		}
		
		if (mainDisplay.currentScreen.startsWith("ROOM")) {
			// Room chats are keyed by the room contact plus "@rooms".
			mainDisplay.chatView.selectContact(roomContact + "@rooms");
			mainDisplay.chatView.paint(mainDisplay.getGraphics());
		}
	}
	
	public final void onRoomLeave(String roomContact, String memberContact) {
		mainDisplay.conferenceView.memberLeft(roomContact, memberContact);
	}

	public final void onNumberConfirmed(String number) {
		mainDisplay.connectionController.phoneNumber = number;
		// The number becomes phoneNumber and is stored as "user". "mobiledate" is written only the
		// first time.
		Settings.getInstance().putSetting("user", mainDisplay.connectionController.phoneNumber);
		if (!Settings.getInstance().hasSetting("mobiledate")) {
			Settings.getInstance().putSetting("mobiledate", String.valueOf(System.currentTimeMillis()));
		}
		
		mainDisplay.showAlert("Checking id ...");
		
		// Runs on its own thread so the event thread is not held while connectAndWait blocks. A
		// non-numeric "port" setting throws inside run and ends the thread before checkId.
		Thread conn = new Thread() {
			public void run() {
				boolean connected = mainDisplay.connectionController.connectAndWait(Settings.getInstance().getSetting("host", "chat.server.example"), Integer.parseInt(Settings.getInstance().getSetting("port", "110")));
				if (connected) {
					mainDisplay.connectionController.checkId(mainDisplay.connectionController.phoneNumber) ;
				}
				else {
					// When the connection fails, only the canvas is shown again.
					Display.getDisplay(mainDisplay.getMIDlet()).setCurrent(mainDisplay);
				}
			}
		};
		conn.start();
	}

	public final void onRosterLoaded() {
		// Acts only once per session: ready stays true until onLogout clears it.
		if (!mainDisplay.ready) {
			// Builds the roster view once the roster exists and counts its items before the first
			// paint.
			mainDisplay.rosterView = new ContactGroupView(mainDisplay);
			mainDisplay.rosterView.recountItems();
			mainDisplay.ready = true;
			mainDisplay.connectionStatus = "AVAILABLE";

			// Leaves any open input form, such as LOGIN, now that login has succeeded.
			if (mainDisplay.inputPanel.active) {
				mainDisplay.inputPanel.setEditing(false);
			}

			if (!mainDisplay.alertShowing && !mainDisplay.confirmShowing) {
				mainDisplay.paintContent(mainDisplay.getGraphics());
			}
			
			mainDisplay.showMessage("Login Successful", 5000);
		}
	}
	
	public final void onInvite(String roomContact, String from) {		
		// Invites for rooms already joined are dropped. Others queue like subscription requests
		// and each raises a "MUCINVITE" confirm.
		if (mainDisplay.conferenceView == null || !mainDisplay.conferenceView.isJoined(roomContact)) {
			if (mainDisplay.mucInvites == null) {
				mainDisplay.mucInvites = new Vector();
			}
			
			mainDisplay.mucInvites.addElement(roomContact);
			mainDisplay.showConfirm("You are invited by " + from + " to join " + roomContact + " room.?", "MUCINVITE");
		}
	}
}
