/*
 * Turns keys on a MainCanvas text-entry form into actions. handleKeyPress handles navigation:
 * positive key codes and FIRE show the selected field editor through Display, while UP and DOWN
 * move between fields. handleKeyRelease submits the form. For a non-positive key with no game
 * action, the alt key runs the branch chosen by currentKey, which reads the entered values with
 * getValue and calls the connection controller, Settings, Roster, ChatHistory or the screen's IM
 * list. The back key closes the form. Most successful branches end with setEditing(false) and a
 * repaint through paintContent, while failed checks show a message and keep the form open.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class CommandHandler extends EntryPanel
{
    /**
     * The canvas this panel draws on; every action reaches the connection controller, lists and
     * messages through it.
     */
    public MainCanvas screen;

    public CommandHandler(final MainCanvas mainCanvas, final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
        this.screen = mainCanvas;
    }

    /**
     * Only key codes of zero or below are acted on here; positive codes return at once, and
     * handleKeyPress hands them to the selected text editor instead.
     */
    public final void handleKeyRelease(final int keyCode) {
        if (keyCode > 0) {
            return;
        }
        final int gameAction = this.screen.getGameAction(keyCode);
        // Only keys that map to no game action reach the form handling; arrows and fire are dealt
        // with in handleKeyPress.
        if (gameAction == 0) {
            if (KeyMap.getInstance().isAltKey(keyCode)) {
                // Login sends the stored phoneNumber with the first entered value and leaves
                // editing on, showing an alert instead of closing the form.
                if (this.currentKey.equals("LOGIN")) {
                    this.screen.showAlert("Logging in ...");
                    this.screen.connectionController.login("yb", this.screen.connectionController.phoneNumber, this.getValue("LOGIN", 0));
                    return;
                }
                if (this.currentKey.equals("CUSTOMSTATUS")) {
                    // The current presence is kept and only the status message changes; both are
                    // saved on the screen before they are sent.
                    this.screen.connectionStatus = this.screen.presenceStatus;
                    this.screen.statusMessage = this.getValue("CUSTOMSTATUS", 0);
                    this.screen.connectionController.sendPresence(this.screen.connectionStatus, this.screen.statusMessage);
                    this.setEditing(false);
                    this.screen.paintContent(this.screen.getGraphics());
                    return;
                }
                if (this.currentKey.equals("ADDCONTACT")) {
                    // Value 0 is the username and value 1 the nickname, in the order addFriend
                    // takes them.
                    final String username = this.getValue("ADDCONTACT", 0);
                    final String nickname = this.getValue("ADDCONTACT", 1);
                    this.screen.connectionController.addFriend(username, nickname);
                    this.setEditing(false);
                    this.screen.paintContent(this.screen.getGraphics());
                    return;
                }
                if (this.currentKey.equals("SENDSMS")) {
                    try {
                        // The number is the roster address up to "@" with "+" before it, so
                        // "12345@x" is sent to "+12345". Any exception, including one from an
                        // address without "@", only shows the message, and the form closes either
                        // way.
                        SmsChatClient.sendSms(this.getValue("SENDSMS", 0), "+" + this.screen.rosterView.address.substring(0, this.screen.rosterView.address.indexOf("@")));
                    }
                    catch (Exception ex) {
                        this.screen.showMessage("Feature may not be implemented!", 5000);
                    }
                    this.setEditing(false);
                    this.screen.paintContent(this.screen.getGraphics());
                    return;
                }
                if (this.currentKey.equals("TXTPORTAL")) {
                    // The text goes as a chat to the infobot contact of the current domain, in the
                    // form "SMS +<number> <text>", only when that contact is in the roster; the
                    // form closes either way.
                    if (Roster.getInstance().indexOfRecord("infobot@infobot." + this.screen.connectionController.domain) != -1) {
                        this.screen.connectionController.sendChat("infobot@infobot." + this.screen.connectionController.domain, "SMS +" + this.screen.rosterView.address.substring(0, this.screen.rosterView.address.indexOf("@")) + " " + this.getValue("TXTPORTAL", 0));
                    }
                    this.setEditing(false);
                    this.screen.paintContent(this.screen.getGraphics());
                    return;
                }
                if (this.currentKey.equals("EDITCONTACT")) {
                    final String username = this.getValue("EDITCONTACT", 0);
                    final String nickname = this.getValue("EDITCONTACT", 1);
                    this.screen.connectionController.editFriend(username, nickname);
                    this.setEditing(false);
                    this.screen.paintContent(this.screen.getGraphics());
                    return;
                }
                if (this.currentKey.equals("BCASTCONTACT")) {
                    String[] recipients = null;
                    // Recipients come from whichever list is on screen; with any other screen the
                    // recipients stays null and is passed to broadcast as it is.
                    if (this.screen.currentScreen.equals("CONTACTLIST")) {
                        final int[] checkedIndices = this.screen.contactList.getCheckedIndices();
                        recipients = new String[checkedIndices.length];
                        for (int i = 0; i < checkedIndices.length; ++i) {
                            recipients[i] = this.screen.contactNames[checkedIndices[i]];
                        }
                    }
                    else if (this.screen.currentScreen.equals("GROUPLIST")) {
                        // Members of every checked group are collected, leaving out excluded
                        // records. Each member must have a roster record, and a member of two
                        // checked groups is listed twice.
                        final Roster roster = Roster.getInstance();
                        final int[] checkedGroups = this.screen.groupList.getCheckedIndices();
                        final Vector members = new Vector();
                        for (int j = 0; j < checkedGroups.length; ++j) {
                            final NamedItem group = roster.getGroup(checkedGroups[j]);
                            for (int k = 0; k < group.items.size(); ++k) {
                                final String jid = (String)group.items.elementAt(k);
                                if (!roster.getRecord(roster.indexOfRecord(jid)).isExcluded()) {
                                    members.addElement(jid);
                                }
                            }
                        }
                        recipients = new String[members.size()];
                        for (int l = 0; l < members.size(); ++l) {
                            recipients[l] = (String)members.elementAt(l);
                        }
                    }
                    // After broadcasting, the roster screen is shown between the wait indicator's
                    // show and hide calls.
                    this.screen.connectionController.broadcast(recipients, this.getValue("BCASTCONTACT", 0));
                    this.setEditing(false);
                    this.screen.updateWait(MainCanvas.waitShow);
                    this.screen.showScreen("ROSTER");
                    this.screen.updateWait(MainCanvas.waitHide);
                    return;
                }
                if (this.currentKey.equals("MUC")) {
                    final String room = this.getValue("MUC", 0);
                    if (room.length() > 0) {
                        // The room is added to the conference view before the join request is made
                        // for it.
                        this.screen.conferenceView.addRoom(room);
                        this.setEditing(false);
                        this.screen.conferenceView.requestJoin(room);
                        this.screen.paintContent(this.screen.getGraphics());
                        return;
                    }
                    else {
                        // A blank room keeps the form open.
                        this.screen.showMessage("Room must not be blank", 5000);
                    }
                }
                else {
                    if (this.currentKey.equals("ASKNUM")) {
                        String number = this.getValue("ASKNUM", 0);
                        if (number.length() > 0) {
                            // The number is stored before the user confirms it, and the
                            // confirmation dialog carries the key "ASKNUM".
                            this.screen.connectionController.phoneNumber = number;
                            this.screen.showConfirm("Check if number is correct - " + number + "?", "ASKNUM");
                            return;
                        }
                        // Alert.FOREVER keeps the message up until the user dismisses it.
                        this.screen.showMessage("You must enter your mobile number.", Alert.FOREVER);
                        return;
                    }
                    if (this.currentKey.equals("ENROLL")) {
                        // These values are read from the screen's inputPanel rather than from this
                        // panel; values 1 and 2 are the password and its repeat, and they must
                        // match.
                        if (this.screen.inputPanel.getValue("ENROLL", 1).equals(this.screen.inputPanel.getValue("ENROLL", 2))) {
                            this.screen.showAlert("Enrolling ...");
                            // The password is saved locally before the enrollment request, so it is
                            // there for the login that the server's answer starts.
                            Settings.getInstance().putSetting("password", this.screen.inputPanel.getValue("ENROLL", 1));
                            // Passes the phone number, the password and value 0; the other
                            // arguments are fixed strings.
                            this.screen.connectionController.enrollAccount(this.screen.connectionController.phoneNumber, this.screen.inputPanel.getValue("ENROLL", 1), "", "", "MMDDYYYY", "", this.screen.inputPanel.getValue("ENROLL", 0));
                            this.setEditing(false);
                            this.screen.paintContent(this.screen.getGraphics());
                            return;
                        }
                        this.screen.showMessage("Password does not match!", 5000);
                        // Only the repeat field is cleared, so the first password entry stays.
                        this.screen.inputPanel.setValue("ENROLL", 2, "");
                        return;
                    }
                    else if (this.currentKey.equals("ALIAS")) {
                        // The new alias takes effect at once in ChatHistory, where it decides
                        // which senders are shown as own lines, and it is also written to
                        // Settings.
                        ChatHistory.getInstance().myAlias = this.getValue("ALIAS", 0);
                        Settings.getInstance().putSetting("ALIAS", this.getValue("ALIAS", 0));
                        this.setEditing(false);
                        this.screen.paintContent(this.screen.getGraphics());
                        return;
                    }
                    else if (this.currentKey.equals("PASSWORD")) {
                        String oldPassword = this.getValue("PASSWORD", 0);
                        // The old password must equal the stored "password" setting; when none is
                        // stored the setting reads as "", so an empty old password passes.
                        if (oldPassword.equals(Settings.getInstance().getSetting("password", ""))) {
                            String newPassword = this.getValue("PASSWORD", 1);
                            if (newPassword.equals(this.getValue("PASSWORD", 2))) {
                                // The stored password is replaced right after changePassword
                                // returns, using the new value the user typed twice.
                                this.screen.connectionController.changePassword(oldPassword, newPassword);
                                Settings.getInstance().putSetting("password", newPassword);
                                this.setEditing(false);
                                this.screen.paintContent(this.screen.getGraphics());
                                return;
                            }
                            this.screen.showMessage("Password does not match!", Alert.FOREVER);
                            this.setValue("PASSWORD", 2, "");
                            return;
                        }
                        else {
                            this.screen.showMessage("Incorrect Password!", Alert.FOREVER);
                            return;
                        }
                    }
                    else if (this.currentKey.equals("SETGROUP")) {
                        final String groupName = this.getValue("SETGROUP", 0);
                        final Roster roster = Roster.getInstance();
                        // The group is created if it does not exist yet, and then all groups are
                        // re-sorted.
                        roster.ensureGroup(groupName);
                        roster.sortGroups();
                        this.setEditing(false);
                        this.screen.paintContent(this.screen.getGraphics());
                        return;
                    }
                    else if (this.currentKey.equals("CONNECTIONSETTINGS")) {
                        // Only the stored "port" setting changes; nothing here reconnects.
                        Settings.getInstance().putSetting("port", this.getValue("CONNECTIONSETTINGS", 0));
                        this.setEditing(false);
                        this.screen.paintContent(this.screen.getGraphics());
                        return;
                    }
                    else if (this.currentKey.equals("IM")) {
                        // The left soft-key label, compared without case, tells adding a new entry
                        // apart from saving the selected one. With any other label nothing is
                        // stored, but the list is still refreshed and the form closed.
                        if (this.leftLabel.toLowerCase().equals("add")) {
                            this.screen.addImEntry(this.getValue("IM", 0), this.getValue("IM", 1), this.getValue("IM", 2), this.getValue("IM", 3));
                            this.screen.saveImList();
                        }
                        else if (this.leftLabel.toLowerCase().equals("save")) {
                            final int selected = this.screen.imList.selected;
                            // The selected entry is changed in place and set back at the same
                            // index before the list is saved.
                            final MainCanvas.ImEntry entry = (MainCanvas.ImEntry)this.screen.imEntries.elementAt(selected);
                            entry.profileName = this.getValue("IM", 0);
                            entry.host = this.getValue("IM", 1);
                            entry.username = this.getValue("IM", 2);
                            entry.password = this.getValue("IM", 3);
                            this.screen.imEntries.setElementAt(entry, selected);
                            this.screen.saveImList();
                        }
                        this.screen.refreshImList();
                        this.setEditing(false);
                        this.screen.paintContent(this.screen.getGraphics());
                    }
                }
            }
            else if (KeyMap.getInstance().isBackKey(keyCode)) {
                // Back closes the form without storing anything.
                this.setEditing(false);
                this.screen.paintContent(this.screen.getGraphics());
                return;
            }
        }
    }

    /**
     * MIDP reports standard keys such as digits with positive codes, so typing a character opens
     * the field editor right away.
     */
    public final void handleKeyPress(final int keyCode) {
        if (keyCode > 0) {
            Display.getDisplay(this.screen.getMIDlet()).setCurrent(this.getSelectedEditor());
            return;
        }
        final int gameAction = this.screen.getGameAction(keyCode);
        if (gameAction == 0) {
            // The alt and back keys do nothing on press; their action runs once, on release.
            if (KeyMap.getInstance().isAltKey(keyCode)) {
                return;
            }
            if (KeyMap.getInstance().isBackKey(keyCode)) {
                return;
            }
        }
        else {
            // FIRE opens the field editor, DOWN moves to the next field and UP to the previous
            // one.
            if (gameAction == Canvas.FIRE) {
                Display.getDisplay(this.screen.getMIDlet()).setCurrent(this.getSelectedEditor());
                return;
            }
            if (gameAction == Canvas.DOWN) {
                this.selectNext(this.currentKey);
                return;
            }
            if (gameAction == Canvas.UP) {
                this.selectPrevious(this.currentKey);
            }
        }
    }
}
