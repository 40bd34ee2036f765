package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class CommandHandler extends EntryPanel
{
    public MainCanvas screen;

    public CommandHandler(final MainCanvas mainCanvas, final int n, final int n2, final int n3, final int n4) {
        super(n, n2, n3, n4);
        this.screen = mainCanvas;
    }

    /**
     * Only key codes of zero or below are acted on here; positive codes return at once, and
     * handleKeyPress hands them to the selected text editor instead.
     */
    public final void handleKeyRelease(final int n) {
        if (n > 0) {
            return;
        }
        final int gameAction;
        // Only keys that map to no game action reach the form handling; arrows and fire are dealt
        // with in handleKeyPress.
        if ((gameAction = ((Canvas)this.screen).getGameAction(n)) == 0) {
            // The alt key submits the open form, and currentKey picks which form's fields are read
            // and which request is sent.
            if (KeyMap.getInstance().isAltKey(n)) {
                if (super.currentKey.equals("LOGIN")) {
                    ((DialogCanvas)this.screen).showAlert("Logging in ...");
                    ((SmsChatClient)this.screen.connectionController).login("yb", ((SmsChatClient)this.screen.connectionController).phoneNumber, this.getValue("LOGIN", 0));
                    return;
                }
                if (super.currentKey.equals("CUSTOMSTATUS")) {
                    ((DialogCanvas)this.screen).connectionStatus = this.screen.presenceStatus;
                    ((DialogCanvas)this.screen).label = this.getValue("CUSTOMSTATUS", 0);
                    ((SmsChatClient)this.screen.connectionController).sendPresence(((DialogCanvas)this.screen).connectionStatus, ((DialogCanvas)this.screen).label);
                    this.setEditing(false);
                    this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                    return;
                }
                if (super.currentKey.equals("ADDCONTACT")) {
                    final String value = this.getValue("ADDCONTACT", 0);
                    final String value2 = this.getValue("ADDCONTACT", 1);
                    ((SmsChatClient)this.screen.connectionController).addFriend(value, value2);
                    this.setEditing(false);
                    this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                    return;
                }
                if (super.currentKey.equals("SENDSMS")) {
                    try {
                        // The recipient number is the part of the open roster address before "@",
                        // with "+" put in front; an address without "@" makes substring throw,
                        // which lands in the same catch as a failed send.
                        SmsChatClient.sendSms(this.getValue("SENDSMS", 0), "+" + this.screen.rosterView.address.substring(0, this.screen.rosterView.address.indexOf("@")));
                    }
                    catch (Exception ex) {
                        ((DialogCanvas)this.screen).showMessage("Feature may not be implemented!", 5000);
                    }
                    this.setEditing(false);
                    this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                    return;
                }
                if (super.currentKey.equals("TXTPORTAL")) {
                    // The message is relayed only when the infobot contact for the client's domain
                    // is in the roster; otherwise the form just closes and nothing is sent.
                    if (Roster.getInstance().indexOfRecord("infobot@infobot." + ((SmsChatClient)this.screen.connectionController).domain) != -1) {
                        ((SmsChatClient)this.screen.connectionController).sendChat("infobot@infobot." + ((SmsChatClient)this.screen.connectionController).domain, "SMS +" + this.screen.rosterView.address.substring(0, this.screen.rosterView.address.indexOf("@")) + " " + this.getValue("TXTPORTAL", 0));
                    }
                    this.setEditing(false);
                    this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                    return;
                }
                if (super.currentKey.equals("EDITCONTACT")) {
                    final String value3 = this.getValue("EDITCONTACT", 0);
                    final String value4 = this.getValue("EDITCONTACT", 1);
                    ((SmsChatClient)this.screen.connectionController).editFriend(value3, value4);
                    this.setEditing(false);
                    this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                    return;
                }
                if (super.currentKey.equals("BCASTCONTACT")) {
                    String[] array = null;
                    // Recipients come from whichever list is on screen; with any other screen the
                    // array stays null and is passed to broadcast as it is.
                    if (((DialogCanvas)this.screen).currentScreen.equals("CONTACTLIST")) {
                        final int[] checkedIndices;
                        array = new String[(checkedIndices = this.screen.contactList.getCheckedIndices()).length];
                        for (int i = 0; i < checkedIndices.length; ++i) {
                            array[i] = this.screen.contactNames[checkedIndices[i]];
                        }
                    }
                    else if (((DialogCanvas)this.screen).currentScreen.equals("GROUPLIST")) {
                        final Roster instance;
                        final Roster roster = instance = Roster.getInstance();
                        final int[] checkedIndices2 = this.screen.groupList.getCheckedIndices();
                        final Vector<String> vector = new Vector<String>();
                        for (int j = 0; j < checkedIndices2.length; ++j) {
                            // Group members are kept in checked order; a contact in two checked
                            // groups is added twice, and contacts whose record is excluded are
                            // skipped.
                            final NamedItem group = instance.getGroup(checkedIndices2[j]);
                            for (int k = 0; k < group.items.size(); ++k) {
                                final String s = (String)group.items.elementAt(k);
                                // Each member must have a roster record, since the looked-up index
                                // is used directly.
                                if (!roster.getRecord(roster.indexOfRecord(s)).isExcluded()) {
                                    vector.addElement(s);
                                }
                            }
                        }
                        array = new String[vector.size()];
                        for (int l = 0; l < vector.size(); ++l) {
                            array[l] = (String)vector.elementAt(l);
                        }
                    }
                    ((SmsChatClient)this.screen.connectionController).broadcast(array, this.getValue("BCASTCONTACT", 0));
                    this.setEditing(false);
                    // The wait indicator is shown around the switch back to the roster, because
                    // rebuilding that screen may take a moment.
                    this.screen.updateWait(MainCanvas.waitShow);
                    ((DialogCanvas)this.screen).showScreen("ROSTER");
                    this.screen.updateWait(MainCanvas.waitHide);
                    return;
                }
                if (super.currentKey.equals("MUC")) {
                    final String value5;
                    // A blank room name keeps the form open with an error message; only a
                    // non-empty name is added and joined.
                    if ((value5 = this.getValue("MUC", 0)).length() > 0) {
                        this.screen.conferenceView.addRoom(value5);
                        this.setEditing(false);
                        // Editing is ended before the join request so the repaint that follows
                        // shows the room view.
                        this.screen.conferenceView.requestJoin(value5);
                        this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                        return;
                    }
                    else {
                        ((DialogCanvas)this.screen).showMessage("Room must not be blank", 5000);
                    }
                }
                else {
                    if (super.currentKey.equals("ASKNUM")) {
                        String value6 = this.getValue("ASKNUM", 0);
                        if (value6.length() > 0) {
                            ((SmsChatClient)this.screen.connectionController).phoneNumber = value6;
                            ((DialogCanvas)this.screen).showConfirm("Check if number is correct - " + value6 + "?", "ASKNUM");
                            return;
                        }
                        ((DialogCanvas)this.screen).showMessage("You must enter your mobile number.", -2);
                        return;
                    }
                    if (super.currentKey.equals("ENROLL")) {
                        // The two password fields (1 and 2) must match; on a mismatch only the
                        // confirmation field is cleared, so the user retypes that one.
                        if (((EntryPanel)this.screen.inputPanel).getValue("ENROLL", 1).equals(((EntryPanel)this.screen.inputPanel).getValue("ENROLL", 2))) {
                            ((DialogCanvas)this.screen).showAlert("Enrolling ...");
                            // The password is saved locally before the enrollment request, so it is
                            // there for the login that the server's answer starts.
                            Settings.getInstance().putSetting("password", ((EntryPanel)this.screen.inputPanel).getValue("ENROLL", 1));
                            ((SmsChatClient)this.screen.connectionController).enrollAccount(((SmsChatClient)this.screen.connectionController).phoneNumber, ((EntryPanel)this.screen.inputPanel).getValue("ENROLL", 1), "", "", "MMDDYYYY", "", ((EntryPanel)this.screen.inputPanel).getValue("ENROLL", 0));
                            this.setEditing(false);
                            this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                            return;
                        }
                        ((DialogCanvas)this.screen).showMessage("Password does not match!", 5000);
                        ((EntryPanel)this.screen.inputPanel).setValue("ENROLL", 2, "");
                        return;
                    }
                    else if (super.currentKey.equals("ALIAS")) {
                        ChatHistory.getInstance().myAlias = this.getValue("ALIAS", 0);
                        Settings.getInstance().putSetting("ALIAS", this.getValue("ALIAS", 0));
                        this.setEditing(false);
                        this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                        return;
                    }
                    else if (super.currentKey.equals("PASSWORD")) {
                        String value7 = this.getValue("PASSWORD", 0);
                        // The old password must equal the stored one, and the stored value
                        // defaults to empty when none was saved.
                        if (value7.equals(Settings.getInstance().getSetting("password", ""))) {
                            String value8 = this.getValue("PASSWORD", 1);
                            if (value8.equals(this.getValue("PASSWORD", 2))) {
                                ((SmsChatClient)this.screen.connectionController).changePassword(value7, value8);
                                // The stored password is replaced as soon as the change request is
                                // sent, so later checks compare against the new value.
                                Settings.getInstance().putSetting("password", value8);
                                this.setEditing(false);
                                this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                                return;
                            }
                            ((DialogCanvas)this.screen).showMessage("Password does not match!", -2);
                            this.setValue("PASSWORD", 2, "");
                            return;
                        }
                        else {
                            ((DialogCanvas)this.screen).showMessage("Incorrect Password!", -2);
                            return;
                        }
                    }
                    else if (super.currentKey.equals("SETGROUP")) {
                        final String value9 = this.getValue("SETGROUP", 0);
                        final Roster roster2;
                        (roster2 = Roster.getInstance()).ensureGroup(value9);
                        roster2.sortGroups();
                        this.setEditing(false);
                        this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                        return;
                    }
                    else if (super.currentKey.equals("CONNECTIONSETTINGS")) {
                        // The port is saved as the raw text typed, with no number check here.
                        Settings.getInstance().putSetting("port", this.getValue("CONNECTIONSETTINGS", 0));
                        this.setEditing(false);
                        this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                        return;
                    }
                    else if (super.currentKey.equals("IM")) {
                        // The left soft-key label tells whether this form adds a new IM entry or
                        // saves the selected one.
                        if (super.leftLabel.toLowerCase().equals("add")) {
                            this.screen.addImEntry(this.getValue("IM", 0), this.getValue("IM", 1), this.getValue("IM", 2), this.getValue("IM", 3));
                            this.screen.saveImList();
                        }
                        else if (super.leftLabel.toLowerCase().equals("save")) {
                            final int selected;
                            final MainCanvas.ImEntry entry;
                            (entry = (MainCanvas.ImEntry)this.screen.imEntries.elementAt(selected = this.screen.imList.selected)).profileName = this.getValue("IM", 0);
                            entry.host = this.getValue("IM", 1);
                            entry.username = this.getValue("IM", 2);
                            entry.password = this.getValue("IM", 3);
                            this.screen.imEntries.setElementAt((Object)entry, selected);
                            this.screen.saveImList();
                        }
                        this.screen.refreshImList();
                        this.setEditing(false);
                        this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                    }
                }
            }
            else if (KeyMap.getInstance().isBackKey(n)) {
                this.setEditing(false);
                this.screen.paintContent(((DialogCanvas)this.screen).getGraphics());
                return;
            }
        }
    }

    public final void handleKeyPress(final int n) {
        if (n > 0) {
            // Positive key codes are treated as typed characters and move focus to the native
            // editor of the selected field.
            Display.getDisplay(((DialogCanvas)this.screen).getMIDlet()).setCurrent(this.getSelectedEditor());
            return;
        }
        final int gameAction;
        if ((gameAction = ((Canvas)this.screen).getGameAction(n)) == 0) {
            if (KeyMap.getInstance().isAltKey(n)) {
                return;
            }
            if (KeyMap.getInstance().isBackKey(n)) {
                return;
            }
        }
        else {
            // Game action 8 opens the field editor, 6 moves to the next field and 1 to the
            // previous one.
            if (gameAction == 8) {
                Display.getDisplay(((DialogCanvas)this.screen).getMIDlet()).setCurrent(this.getSelectedEditor());
                return;
            }
            if (gameAction == 6) {
                this.selectNext(super.currentKey);
                return;
            }
            if (gameAction == 1) {
                this.selectPrevious(super.currentKey);
            }
        }
    }
}
