package unnamed;

import d3s.midlet.D3SMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends DialogCanvas {

    public CommandHandler inputPanel;

    public ConnectionController connectionController;

    public String presenceStatus;

    public String customStatus;

    public ContactGroupView rosterView;

    public ChatView chatView;

    public String[] contactNames;

    public boolean commandPending = false;

    public static String menuConnect = "1";

    public static String menuRoster = "2";

    public static String menuContact = "3";

    public static String menuChat = "4";

    public static String menuStatus = "5";

    public static String menuMessage = "6";

    public static String menuRosterContact = "7";

    public static String menuConference = "8";

    public static String menuBroadcast = "9";

    public static String menuRoom = "10";

    public static String menuSettingsOnline = "11";

    public static String menuSettingsOffline = "12";

    public static String menuGroup = "13";

    public static String menuEnableSound = "14";

    public static String menuDisableSound = "15";

    public static String menuImList = "16";

    public static int actionLogin = 0;

    public static int actionAddIm = 1;

    public static int actionEditIm = 2;

    public static int actionDeleteIm = 3;

    public static int actionDropIm = 4;

    public static int actionToggleSound = 0;

    public static int actionSaveGroups = 0;

    public static int actionCreateGroup = 1;

    public static int actionChangeAlias = 0;

    public static int actionChangePassword = 1;

    public static int actionToggleSoundSetting = 2;

    public static int actionToggleOffline = 3;

    public static int actionConnect = 0;

    public static int actionSettings = 1;

    public static int actionExit = 2;

    public static int actionOpen = 0;

    public static int actionStatusMenu = 1;

    public static int actionAddContact = 2;

    public static int actionGroupMessage = 3;

    public static int actionImList = 4;

    public static int actionConferenceList = 5;

    public static int actionSettingsMenu = 6;

    public static int actionLogout = 7;

    public static int actionCommunicate = 0;

    public static int actionManageContact = 1;

    public static int actionSendChat = 0;

    public static int actionCloseChat = 1;

    public static int statusAvailable = 0;

    public static int statusChat = 1;

    public static int statusAway = 2;

    public static int statusDnd = 3;

    public static int actionChatContact = 0;

    public static int actionSms = 1;

    public static int actionTextPortal = 2;

    public static int actionCall = 3;

    public static int actionContacts = 4;

    public static int actionEditGroups = 1;

    public static int actionEditContact = 2;

    public static int actionDeleteContact = 3;

    public static int actionEnterRoom = 0;

    public static int actionJoinRoom = 1;

    public static int actionBroadcast = 0;

    public static int actionRoomSend = 0;

    public static int actionRoomInvite = 1;

    public static int actionRoomMembers = 2;

    public static int actionRoomLeave = 3;

    public static int waitShow = 0;

    public static int waitAlt = 1;

    public static int waitHide = 2;

    public RoomListScreen conferenceView;

    public CheckList contactList;

    public CheckList groupList;

    public CheckList groupSelector;

    public CheckList imList;

    public boolean busy = false;

    public Vector subscriptionRequests;

    public Vector mucInvites;

    public Vector imEntries;

    static class ImEntry {

        public String profileName;

        public String host;

        public String username;

        public String password;
    }

    public MainCanvas(MIDlet m) {
        super(m);
        this.setTitle(shortName() + " IM");
        this.connectionController = new ConnectionController(this);
        // port on which SMS push messages arrive
        String smsPort = m.getAppProperty("SMS-Push");
        if (smsPort != null) {
            // The SMS-Push property must be a decimal port number, or parseInt throws and
            // construction fails.
            SmsChatClient.smsPort = Integer.parseInt(smsPort);
        }
        this.connectionController.startListening();
        // The alias comes from settings and defaults to "You".
        ChatHistory.getInstance().myAlias = Settings.getInstance().getSetting("ALIAS", "You");
    }

    private static String shortName() {
        // short application name used in the title
        return "YB";
    }

    public final void onMenuItemSelected(Menu menu, Entry selection,
            boolean selected) {
        Display disp = Display.getDisplay(this.getMIDlet());
        commandPending = true;
        boolean featureNotAvailable = false;
        int index = 0;
        if (selected) {
            index = selection.index;
        }

        // Menu ids are compared as strings. The action constants are positions within each menu,
        // so several constants share the same number.
        if (menu.name.equals(menuConnect)) {
            if (selected) {
                if (actionConnect == index) { //Connect
                    // With no stored number, the user is asked to enter one. Otherwise the stored
                    // number is offered for confirmation.
                    if (connectionController.phoneNumber == null
                            || connectionController.phoneNumber.length() == 0) {
                        this.inputPanel.setEditing(true);
                        this.inputPanel.setSoftKeyLabels("Ok",
                                "Back");
                        this.showForm("ASKNUM");
                        disp.setCurrent(this);
                    } else {
                        disp.setCurrent(this);
                        this.showConfirm(
                                "Is this your number +"
                                + connectionController.phoneNumber
                                + " ?", "ASKFIRST");
                    }
                } else if (actionExit == index) { //Exit
                    this.showConfirm("Do you really want to exit YehBA* IM?", "EXIT");
                    disp.setCurrent(this);
                } else if (actionSettings == index) { //Connection settings
                    this.inputPanel.setEditing(true);
                    this.inputPanel.setSoftKeyLabels("Set",
                            "Back");
                    prepareForm("CONNECTIONSETTINGS");
                    this.inputPanel.setValue("CONNECTIONSETTINGS",
                            0, Settings.getInstance().getSetting("port", "110"));
                    this.showForm("CONNECTIONSETTINGS");
                    disp.setCurrent(this);
                } else {
                    featureNotAvailable = true;
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuRoster)) {
            if (selected) {
                if (index == actionLogout) { //Logout
                    Roster r = Roster.getInstance();
                    // The logout choice depends on the selected roster group. A group whose network
                    // is neither "yB" nor "BT" belongs to a separate IM service, and only that
                    // service is logged out.
                    NamedItem selGroup = r.getGroup(r.indexOfGroup(rosterView.getSelectedGroup()));
                    boolean isImGroup = false;
                    if (selGroup != null) {
                        // When the group is not found, selGroup is null and the code falls through
                        // to a full exit.
                        isImGroup = !selGroup.network.equals("yB") && !selGroup.network.equals("BT");
                    }
                    if (isImGroup) {
                        String jid = (String) selGroup.items.elementAt(0);
                        // The service name is taken from the first jid, between '@' and the next
                        // '.'. A jid without both will make substring throw.
                        String imName = jid.substring(jid.indexOf("@") + 1,
                                jid.indexOf(".", jid.indexOf("@") + 1));
                        this.showConfirm("Do you really want to exit "
                                + imName.toUpperCase() + " IM?", "IMEXIT");
                        disp.setCurrent(this);
                    } else {
                        this.showConfirm("Do you really want to exit YehBA* IM?", "EXIT");
                        disp.setCurrent(this);
                    }
                } else if (index == actionOpen) { //Open
                    this.rosterView.openSelected();
                    disp.setCurrent(this);
                } else if (index == actionStatusMenu) { //My Status
                    this.showMenu(menuStatus);
                } else if (index == actionAddContact) { //Add Contact
                    this.inputPanel.setEditing(true);
                    this.inputPanel.setSoftKeyLabels("Add",
                            "Back");
                    this.showForm("ADDCONTACT");
                    disp.setCurrent(this);
                } else if (index == actionGroupMessage) { //Group Message
                    this.updateWait(waitShow);
                    this.showScreen("GROUPLIST");
                    this.updateWait(waitHide);
                    disp.setCurrent(this);
                } else if (index == actionConferenceList) { //Conference Room
                    this.updateWait(waitShow);
                    this.showScreen("CONFLIST");
                    this.updateWait(waitHide);
                    disp.setCurrent(this);
                } else if (index == actionSettingsMenu) { //Settings
                    if (Settings.getInstance().getSetting("showhideoffline",
                            "false").equals("true")) {
                        this.showMenu(menuSettingsOnline);
                    } else {
                        this.showMenu(menuSettingsOffline);
                    }
                } else if (index == actionImList) { //Select IM PROFILES
                    this.updateWait(waitShow);
                    this.showScreen("IMLIST");
                    this.updateWait(waitHide);
                    disp.setCurrent(this);
                } else {
                    featureNotAvailable = true;
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuContact)) {
            if (selected) {
                if (index == actionCommunicate) {
                    this.showMenu(menuMessage);
                } else if (index == actionManageContact) {
                    this.showMenu(menuRosterContact);
                } else {
                    // This branch does not show "not implemented", unlike the other menus.
                    featureNotAvailable = false;
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuChat)) {
            if (selected) {
                if (index == actionSendChat) {
                    this.chatView.showTextBox();
                } else if (index == actionCloseChat) {
                    this.updateWait(waitShow);
                    ChatHistory.getInstance().removeConversation(this.chatView.currentContact);
                    this.rosterView.loadGroups();
                    this.rosterView.resetSelection();
                    this.rosterView.applyFilter();
                    this.showScreen("ROSTER");
                    this.updateWait(waitHide);
                    disp.setCurrent(this);
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuStatus)) {
            if (selected) {
                // The form opens prefilled with the current status text, even when the index fell
                // through to "not implemented".
                this.customStatus = this.statusMessage;
                if (index == statusAvailable) {
                    this.presenceStatus = "AVAILABLE";
                } else if (index == statusChat) {
                    this.presenceStatus = "CHAT";
                } else if (index == statusAway) {
                    this.presenceStatus = "AWAY";
                } else if (index == statusDnd) {
                    this.presenceStatus = "DND";
                } else {
                    featureNotAvailable = true;
                }
                this.inputPanel.setEditing(true);
                this.inputPanel.setSoftKeyLabels("Change",
                        "Cancel");
                this.prepareForm("CUSTOMSTATUS");
                this.inputPanel.setValue("CUSTOMSTATUS", 0,
                        this.customStatus);
                this.showForm("CUSTOMSTATUS");
                disp.setCurrent(this);
            } else {
                // Cancelling the status menu returns to the roster menu with "My Status"
                // highlighted.
                this.showMenu(menuRoster).setSelectedIndex(actionStatusMenu, true);
            }
        } else if (menu.name.equals(menuMessage)) {
            if (selected) {
                if (index == actionChatContact) {
                    disp.setCurrent(this);
                    this.rosterView.startChat();
                } else if (index == actionSms) {
                    try {
                        // The phone number is the part of the pending contact's jid before the
                        // '@'. Non-numeric user parts are reported and the action does not go on.
                        long number = Long.parseLong(this.rosterView.pendingContact.substring(
                                0,
                                this.rosterView.pendingContact.indexOf("@")));
                        this.showConfirm("Write SMS Message to +" + number + " ?",
                                "SMS");
                    } catch (NumberFormatException f) {
                        this.showMessage(
                                "Can't send message to user via SMS", 5000);
                        f.printStackTrace();
                    }
                } else if (index == actionTextPortal) {
                    try {
                        long number = Long.parseLong(this.rosterView.pendingContact.substring(
                                0,
                                this.rosterView.pendingContact.indexOf("@")));
                        this.showConfirm(
                                "Write SMS Message to +" + number + " ?",
                                "TXTPORTAL");
                    } catch (NumberFormatException f) {
                        this.showMessage(
                                "Can't send message to user via Text Portal",
                                5000);
                        f.printStackTrace();
                    }
                } else if (index == actionCall) {
                    try {
                        long number = Long.parseLong(this.rosterView.pendingContact.substring(
                                0,
                                this.rosterView.pendingContact.indexOf("@")));
                        disp.setCurrent(this);
                        try {
                            // A URI of the form "tel:+digits" is passed to the platform to place
                            // the call.
                            this.getMIDlet().platformRequest(
                                    "tel:+" + number);
                        } catch (ConnectionNotFoundException c) {
                            c.printStackTrace();
                            this.showMessage("Can't place call to this user",
                                    5000);
                        }
                    } catch (NumberFormatException f) {
                        this.showMessage("Can't place call to this user", 5000);
                        f.printStackTrace();
                    }
                } else if (index == actionContacts) {
                    this.updateWait(waitShow);
                    this.showScreen("CONTACTLIST");
                    this.updateWait(waitHide);
                    disp.setCurrent(this);
                } else {
                    featureNotAvailable = true;
                }
            } else {
                showDefaultMenu();
            }
        } else if (menu.name.equals(menuRosterContact)) {
            if (selected) {
                Roster r = Roster.getInstance();
                if (index == actionDeleteContact) {
                    // Only contacts in a flagged group may be deleted, edited or regrouped.
                    boolean canManage = r.hasFlaggedGroup(
                            this.rosterView.pendingContact);
                    if (canManage) {
                        this.showConfirm("Do you want to delete "
                                + r.resolveName(this.rosterView.pendingContact)
                                + " from your roster?", "DELETE");
                    } else {
                        this.showMessage("You can't delete this contact!", 5000);
                    }
                } else if (index == actionEditContact) {
                    boolean canManage = r.hasFlaggedGroup(
                            rosterView.pendingContact);
                    if (canManage) {
                        ContactInfo cont = r.getRecord(r.indexOfRecord(rosterView.pendingContact));
                        this.inputPanel.setEditing(true);
                        this.inputPanel.setSoftKeyLabels("Edit",
                                "Cancel");
                        prepareForm("EDITCONTACT");
                        this.inputPanel.setValue("EDITCONTACT", 0,
                                cont.jid.substring(0, cont.jid.indexOf("@")));
                        this.inputPanel.setValue("EDITCONTACT", 1,
                                cont.nickname);
                        this.showForm("EDITCONTACT");
                        disp.setCurrent(this);
                    } else {
                        this.showMessage("You can't edit this contact!", 5000);
                    }
                } else if (index == actionEditGroups) {
                    boolean canManage = r.hasFlaggedGroup(
                            this.rosterView.pendingContact);
                    if (canManage) {
                        this.updateWait(waitShow);
                        this.showScreen("SETGROUPLIST");
                        this.updateWait(waitHide);
                        disp.setCurrent(this);
                    } else {
                        this.showMessage(
                                "You can't edit this contac's groupst!", 5000);
                    }
                } else {
                    featureNotAvailable = true;
                }
            } else {
                // Cancelling returns to the contact menu with "Manage Contact" highlighted.
                this.showMenu(menuContact).setSelectedIndex(actionManageContact, true);
            }
        } else if (menu.name.equals(menuConference)) {
            if (selected) {
                if (index == actionEnterRoom) {
                    this.conferenceView.enterSelectedRoom();
                    disp.setCurrent(this);
                } else if (index == actionJoinRoom) { //New Room
                    this.inputPanel.setEditing(true);
                    this.inputPanel.setSoftKeyLabels("Ok",
                            "Cancel");
                    this.showForm("MUC");
                    disp.setCurrent(this);
                } else {
                    featureNotAvailable = true;
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuBroadcast)) {
            if (selected) {
                if (index == actionBroadcast) {
                    this.inputPanel.setEditing(true);
                    this.inputPanel.setSoftKeyLabels("Send",
                            "Cancel");
                    this.showForm("BCASTCONTACT");
                    disp.setCurrent(this);
                } else {
                    featureNotAvailable = true;
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuRoom)) {
            if (selected) {
                if (index == actionRoomSend) {
                    disp.setCurrent(this);
                    this.chatView.showTextBox();
                } else if (index == actionRoomInvite) { //Invite
                    this.conferenceView.inviteMode = true;
                    conferenceView.paintList(this.getGraphics());
                    disp.setCurrent(this);
                } else if (index == actionRoomMembers) { //View members
                    this.conferenceView.showingMembers = true;
                    conferenceView.paintList(this.getGraphics());
                    disp.setCurrent(this);
                } else if (index == actionRoomLeave) { //Leave room
                    this.connectionController.leaveRoom(
                            conferenceView.currentRoom);
                    disp.setCurrent(this);
                } else {
                    featureNotAvailable = true;
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuSettingsOnline)
                || menu.name.equals(menuSettingsOffline)) {
            if (selected) {
                if (index == actionToggleOffline) {
                    // The offline toggle stores the opposite state from the menu it was chosen in,
                    // then refilters and repaints the roster.
                    if (menu.name.equals(menuSettingsOnline)) {
                        Settings.getInstance().putSetting("showhideoffline",
                                "false");
                    } else if (menu.name.equals(menuSettingsOffline)) {
                        Settings.getInstance().putSetting("showhideoffline",
                                "true");
                    }
                    this.rosterView.applyFilter();
                    this.rosterView.paintGroups(this.getGraphics());
                    disp.setCurrent(this);
                } else if (index == actionChangeAlias) {
                    this.inputPanel.setEditing(true);
                    this.inputPanel.setSoftKeyLabels("Change",
                            "Cancel");
                    this.prepareForm("ALIAS");
                    this.inputPanel.setValue("ALIAS", 0, ChatHistory.getInstance().myAlias);
                    this.showForm("ALIAS");
                    disp.setCurrent(this);
                } else if (index == actionChangePassword) {
                    this.inputPanel.setEditing(true);
                    this.inputPanel.setSoftKeyLabels("Change",
                            "Cancel");
                    this.showForm("PASSWORD");
                    disp.setCurrent(this);
                } else if (index == actionToggleSoundSetting) {
                    if (Settings.getInstance().getSetting("SOUND", "true").equals("true")) {
                        this.showMenu(menuDisableSound);
                    } else {
                        this.showMenu(menuEnableSound);
                    }
                } else {
                    featureNotAvailable = true;
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuGroup)) {
            if (selected) {
                if (index == actionCreateGroup) {
                    this.inputPanel.setEditing(true);
                    this.inputPanel.setSoftKeyLabels("Create",
                            "Cancel");
                    this.showForm("SETGROUP");
                    disp.setCurrent(this);
                } else if (index == actionSaveGroups) {
                    // Indices come from the checked items. A null item leaves a null entry in the
                    // array that is sent to updateGroup.
                    int[] checkedGroups = this.groupSelector.getCheckedIndices();
                    String groups[] = new String[checkedGroups.length];
                    for (int i = 0; i < checkedGroups.length; i++) {
                        if (groupSelector.getItem(checkedGroups[i]) != null) {
                            groups[i] = this.groupSelector.getItem(checkedGroups[i]).label;
                        }
                    }
                    this.connectionController.updateGroup(
                            this.rosterView.pendingContact,
                            groups);
                    this.updateWait(waitShow);
                    this.showScreen("ROSTER");
                    this.updateWait(waitHide);
                    disp.setCurrent(this);
                } else {
                    featureNotAvailable = false;
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuEnableSound)
                || menu.name.equals(menuDisableSound)) {
            if (selected) {
                if (index == actionToggleSound) {
                    if (Settings.getInstance().getSetting("SOUND", "true").equals("true")) {
                        Settings.getInstance().putSetting("SOUND", "false");
                        this.showMessage("Sound is disabled!", 5000);
                        SoundPlayer.getInstance().setSoundEnabled(false);
                        disp.setCurrent(this);
                    } else {
                        Settings.getInstance().putSetting("SOUND", "true");
                        this.showMessage("Sound is enabled!", 5000);
                        SoundPlayer.getInstance().setSoundEnabled(true);
                        disp.setCurrent(this);
                    }
                } else {
                    featureNotAvailable = true;
                }
            } else {
                disp.setCurrent(this);
            }
        } else if (menu.name.equals(menuImList)) {
            if (selected) {
                // With no profiles only Add has an entry to act on, as on the fire key.
                if (index != actionAddIm && imEntries.isEmpty()) {
                    disp.setCurrent(this);
                } else if (index == actionLogin) {
                    // imList.selected indexes imEntries directly. Both come from refreshImList in
                    // the same order.
                    ImEntry e = (ImEntry) imEntries.elementAt(imList.selected);
                    this.connectionController.login(e.host,
                            e.username, e.password);
                    this.updateWait(waitShow);
                    this.showScreen("ROSTER");
                    this.updateWait(waitHide);
                    disp.setCurrent(this);
                } else if (index == actionAddIm) {
                    this.inputPanel.setEditing(true);
                    this.inputPanel.setSoftKeyLabels("Add",
                            "Cancel");
                    this.showForm("IM");
                    disp.setCurrent(this);
                } else if (index == actionEditIm) {
                    ImEntry e = (ImEntry) imEntries.elementAt(imList.selected);
                    prepareForm("IM");
                    this.inputPanel.setValue("IM", 0,
                            e.profileName);
                    this.inputPanel.setValue("IM", 1, e.host);
                    this.inputPanel.setValue("IM", 2,
                            e.username);
                    this.inputPanel.setValue("IM", 3,
                            e.password);
                    this.inputPanel.setEditing(true);
                    this.inputPanel.setSoftKeyLabels("Save",
                            "Cancel");
                    this.showForm("IM");
                    disp.setCurrent(this);
                } else if (index == actionDeleteIm) {
                    // The entry is removed first, then the list is rebuilt and repainted, then
                    // storage is rewritten.
                    imEntries.removeElementAt(imList.selected);
                    this.refreshImList();
                    imList.paintList(this.getGraphics());
                    disp.setCurrent(this);
                    this.saveImList();
                } else if (index == actionDropIm) {
                    ImEntry e = (ImEntry) imEntries.elementAt(imList.selected);
                    this.connectionController.logout(e.host);
                } else {
                    featureNotAvailable = true;
                }
            } else {
                this.showScreen("IMLIST");
                disp.setCurrent(this);
            }
        } else {
            if (selected) {
                featureNotAvailable = true;
            } else {
                disp.setCurrent(this);
            }
        }

        if (featureNotAvailable) {
            // The canvas is brought forward before the "not implemented" notice so that the notice
            // is visible.
            if (!disp.getCurrent().equals(this)) {
                disp.setCurrent(this);
            }
            this.showMessage("Function not yet implemented!", 5000);
        }
    }

    public final void showDefaultMenu() {
        // With a roster group open, the contact menu is shown. At the top level, the roster menu
        // is shown once ready and the connect menu before that.
        if (this.currentScreen.equals("ROSTER")) {
            if (this.rosterView != null && !this.rosterView.selectedGroup.equals("")) {
                this.showMenu(menuContact);
            } else {
                if (this.ready) {
                    this.showMenu(menuRoster);
                } else {
                    this.showMenu(menuConnect);
                }
            }
        } else if (this.currentScreen.startsWith("CHAT")) {
            this.showMenu(menuChat);
        } else if (this.currentScreen.startsWith("CONFLIST")) {
            this.showMenu(menuConference);
        } else if (this.currentScreen.equals("CONTACTLIST") ||
                this.currentScreen.equals("GROUPLIST")) {
            this.showMenu(menuBroadcast);
        } else if (this.currentScreen.startsWith("ROOM")) {
            // While showing members or inviting, the room menu is suppressed and the soft key goes
            // to the list instead.
            if (conferenceView.showingMembers || conferenceView.inviteMode) {
                return;
            }
            this.showMenu(menuRoom);
        } else if (this.currentScreen.equals("SETGROUPLIST")) {
            this.showMenu(menuGroup);
        } else if (this.currentScreen.equals("IMLIST")) {
            this.showMenu(menuImList);
        }
    }

    /**
     * Forms are built once and cached by name in the EntryPanel. Later calls return without
     * resetting any fields, so callers set values after this call.
     */
    public final void prepareForm(String formName) {
        if (inputPanel.hasKey(formName)) {
            return;
        }
        if (formName.equals("LOGIN")) {
            inputPanel.addItem("LOGIN",
                    new MenuItem(inputPanel, "Password",
                    100, TextField.PASSWORD));
            inputPanel.setLabel("LOGIN", "Login Page");
        } else if (formName.equals("ADDCONTACT")) {
            inputPanel.addItem("ADDCONTACT",
                    new MenuItem(inputPanel, "Username",
                    100, TextField.EMAILADDR));
            inputPanel.addItem("ADDCONTACT",
                    new MenuItem(inputPanel, "Nick Name",
                    100, TextField.ANY));
            inputPanel.setLabel("ADDCONTACT", "Add Contact Page");
        } else if (formName.equals("CUSTOMSTATUS")) {
            inputPanel.addItem("CUSTOMSTATUS",
                    new MenuItem(inputPanel, "Custom Message",
                    100, TextField.ANY));
            inputPanel.setLabel("CUSTOMSTATUS", "Status Message");
        } else if (formName.equals("SENDSMS")) {
            inputPanel.addItem("SENDSMS",
                    new MenuItem(inputPanel, "Message",
                    500, TextField.ANY));
            inputPanel.setLabel("SENDSMS", "SMS");
        } else if (formName.equals("TXTPORTAL")) {
            inputPanel.addItem("TXTPORTAL",
                    new MenuItem(inputPanel, "Message",
                    500, TextField.ANY));
            inputPanel.setLabel("TXTPORTAL", "TEXT PORTAL");
        } else if (formName.equals("EDITCONTACT")) {
            inputPanel.addItem("EDITCONTACT",
                    new MenuItem(inputPanel, "Username",
                    100, TextField.ANY));
            inputPanel.addItem("EDITCONTACT",
                    new MenuItem(inputPanel, "Nick Name",
                    100, TextField.ANY));
            inputPanel.setLabel("EDITCONTACT", "Edit Contact Page");
        } else if (formName.equals("BCASTCONTACT")) {
            inputPanel.addItem("BCASTCONTACT",
                    new MenuItem(inputPanel, "Message",
                    500, TextField.ANY));
            inputPanel.setLabel("BCASTCONTACT", "Broadcast Message");
        } else if (formName.equals("MUC")) {
            inputPanel.addItem("MUC",
                    new MenuItem(inputPanel, "Room",
                    100, TextField.ANY));
            inputPanel.setLabel("MUC", "Join Rooms");
        } else if (formName.equals("ASKNUM")) {
            inputPanel.addItem("ASKNUM",
                    new MenuItem(inputPanel, "Mobile Number (+639xxxxxxxxx)",
                    100, TextField.PHONENUMBER));
            inputPanel.setLabel("ASKNUM", "Details");
        } else if (formName.equals("ENROLL")) {
            inputPanel.addItem("ENROLL",
                    new MenuItem(inputPanel, "Email",
                    100, TextField.EMAILADDR));
            inputPanel.addItem("ENROLL",
                    new MenuItem(inputPanel, "Password",
                    100, TextField.PASSWORD));
            inputPanel.addItem("ENROLL",
                    new MenuItem(inputPanel, "Confirm Password",
                    100, TextField.PASSWORD));
            inputPanel.setLabel("ENROLL", "Details");
        } else if (formName.equals("ALIAS")) {
            inputPanel.addItem("ALIAS",
                    new MenuItem(inputPanel, "Alias",
                    100, TextField.ANY));
            inputPanel.setLabel("ALIAS", "Details");
        } else if (formName.equals("PASSWORD")) {
            inputPanel.addItem("PASSWORD",
                    new MenuItem(inputPanel, "Old Password",
                    100, TextField.PASSWORD));
            inputPanel.addItem("PASSWORD",
                    new MenuItem(inputPanel, "New Password",
                    100, TextField.PASSWORD));
            inputPanel.addItem("PASSWORD",
                    new MenuItem(inputPanel, "Confirm",
                    100, TextField.PASSWORD));
            inputPanel.setLabel("PASSWORD", "Details");
        } else if (formName.equals("SETGROUP")) {
            inputPanel.addItem("SETGROUP",
                    new MenuItem(inputPanel, "New Group",
                    100, TextField.ANY));
            inputPanel.setLabel("SETGROUP", "Details");
        } else if (formName.equals("CONNECTIONSETTINGS")) {
            inputPanel.addItem("CONNECTIONSETTINGS",
                    new MenuItem(inputPanel, "Port",
                    100, TextField.NUMERIC));
            inputPanel.setLabel("CONNECTIONSETTINGS", "Details");
        } else if (formName.equals("IM")) {
            inputPanel.addItem("IM",
                    new MenuItem(inputPanel, "Profile Name",
                    200, TextField.ANY));
            inputPanel.addItem("IM",
                    new MenuItem(inputPanel, "Host",
                    200, TextField.ANY));
            inputPanel.addItem("IM",
                    new MenuItem(inputPanel, "Username",
                    200, TextField.EMAILADDR));
            inputPanel.addItem("IM",
                    new MenuItem(inputPanel, "Password",
                    200, TextField.PASSWORD));
            inputPanel.setLabel("IM", "Details");
        }
    }

    /**
     * Builds the form on first use and then paints it. Field values set earlier are kept.
     */
    public final void showForm(String formName) {
        if (!inputPanel.hasKey(formName)) {
            prepareForm(formName);
        }
        inputPanel.paintKey(formName, getGraphics());
    }

    public final void setUp() {
        // set up the top status bar graphics
        if (this.getHeight() > 13) {
            DialogCanvas.putSprite("statusBar",
                    MainCanvas.createSolidImage(204, 204, 204, this.getWidth(),
                    this.smallBoldFont.getHeight()));
        } else {
            DialogCanvas.putSprite("statusBar",
                    MainCanvas.createSolidImage(204, 204, 204, this.getWidth(), 13));
        }

        // set up the bottom options bar graphics
        DialogCanvas.putSprite("optionsBG", MainCanvas.createSolidImage(204, 204, 204, this.getWidth(), this.smallBoldFont.getHeight() + 4));

        // rendering of STATUS text
        DialogCanvas.putSprite("statusString", DialogCanvas.createTextImage(
                "STATUS:", this.smallBoldFont, 0, 0, 255));

        // set up the top logo
        try {
            Image topLogo = null;
            Image statusIcons = null;
            // With large fonts, the logo and status icons are scaled to the font height. The logo
            // keeps its aspect ratio; for example, a 100x20 logo with a 16-pixel font becomes
            // 80x16. The icon sheet becomes five square frames, one font height each. Smaller
            // fonts use the 12x12 artwork unscaled.
            if (this.smallBoldFont.getHeight() > 12) {
                topLogo = Image.createImage("/d3s/images/topLogo.png");
                DialogCanvas.putSprite("topLogo", DialogCanvas.scaleImage(
                        topLogo,
                        topLogo.getWidth() * this.smallBoldFont.getHeight()
                        / topLogo.getHeight(),
                        this.smallBoldFont.getHeight()));
                statusIcons = Image.createImage("/d3s/images/all_status.png");
                DialogCanvas.putFrameSprite("statusicons",
                        DialogCanvas.scaleImage(statusIcons,
                        this.smallBoldFont.getHeight(),
                        this.smallBoldFont.getHeight() * 5),
                        this.smallBoldFont.getHeight(),
                        this.smallBoldFont.getHeight());
            } else {
                DialogCanvas.loadSprite("topLogo", "/d3s/images/topLogo.png");
                statusIcons = Image.createImage("/d3s/images/all_status.png");
                DialogCanvas.putFrameSprite("statusicons",
                        statusIcons, 12, 12);
            }
            DialogCanvas.putSprite("cornerLogo",
                    DialogCanvas.scaleImage(Image.createImage(
                    "/d3s/images/gradientimage.png"),
                    0,
                    this.getHeight() / 2));
            Image connectionIcons = Image.createImage("/d3s/images/all_connection.png");
            DialogCanvas.putFrameSprite("serverconnections", connectionIcons, 20, 10);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Forms are placed below the logo and status bar. This step needs topLogo loaded, so if
        // that image failed to load above, getSprite returns null here.
        int topOffset = DialogCanvas.getSprite("topLogo").getHeight()
                + DialogCanvas.getSprite("statusBar").getHeight();
        this.inputPanel = new CommandHandler(this, 0, topOffset, this.getWidth(), this.getHeight() - topOffset);
        try {

            Image chatIcons = Image.createImage("/d3s/images/cht.png");
            DialogCanvas.putFrameSprite("statusChat", chatIcons, 10, 10);
            Image roomIcons = Image.createImage("/d3s/images/gr-cht.png");
            DialogCanvas.putFrameSprite("mucChat", roomIcons, 20, 10);
            DialogCanvas.getSprite("mucChat").setFrame(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.paintContent(this.getGraphics());

        // set up the graphical menus with their menu items and such
        ChatHistory.getInstance().font = this.smallBoldFont;
        ChatHistory.getInstance().lineWidth = this.getWidth();
        Menu rosterMenu = this.addMenu(
                menuRoster, "Options", 8, List.IMPLICIT);
        // Item order must match the action constants used in onMenuItemSelected. For example,
        // index 7 "Logout" is actionLogout.
        rosterMenu.entries = this.buildMenuItems(new String[]{"Open",
                    "My Status",
                    "Add Contact",
                    "Group Message",
                    "Select IM List",
                    "Conference Room",
                    "Settings",
                    "Logout"}, new Image[]{null, null, null, null, null, null, null, null});
        // connect menu
        Menu connectMenu = this.addMenu(
                menuConnect, "Options", 2, List.IMPLICIT);
        connectMenu.entries = this.buildMenuItems(new String[]{"Connect",
                    "Connection Settings", "Exit"},
                new Image[]{null, null, null});
        // contact menu
        Menu contactMenu = this.addMenu(
                menuContact, "Options", 2, List.IMPLICIT);
        contactMenu.entries = this.buildMenuItems(new String[]{
                    "Communicate", "Manage Contact"},
                new Image[]{null, null});
        // chat menu
        Menu chatMenu = this.addMenu(
                menuChat, "Options", 2, List.IMPLICIT);
        chatMenu.entries = this.buildMenuItems(new String[]{"New Message", "Close Chat"},
                new Image[]{null, null});
        // status menu
        Menu statusMenu = this.addMenu(
                menuStatus, "Status", 4, List.IMPLICIT);
        statusMenu.entries = this.buildMenuItems(new String[]{"Available",
                    "Chat",
                    "Away",
                    "Do not Disturb"},
                new Image[]{null, null, null, null});
        // communication menu
        Menu messageMenu = this.addMenu(
                menuMessage, "Options", 6, List.IMPLICIT);
        // This menu has five labels but only four icons. The icon array is shorter than the label
        // array.
        messageMenu.entries = this.buildMenuItems(new String[]{"CHAT",
                    "SMS",
                    "TXT PORTAL",
                    "CALL",
                    "Contacts"}, new Image[]{null, null, null, null});
        // contact management menu
        Menu rosterContactMenu = this.addMenu(menuRosterContact, "Options", 4, List.IMPLICIT);
        // The order here does not follow the constants. Index 1 "Set Group" is actionEditGroups
        // and index 3 is actionDeleteContact. Indices 0 and 4 lead to "Function not yet
        // implemented!".
        rosterContactMenu.entries = this.buildMenuItems(new String[]{"Contact Info",
                    "Set Group",
                    "Edit Contact",
                    "Delete Contact",
                    "Refresh Roster"},
                new Image[]{null, null, null, null});
        Menu conferenceMenu = this.addMenu(menuConference, "Options", 2, List.IMPLICIT);
        conferenceMenu.entries = this.buildMenuItems(new String[]{"Enter Room",
                    "Join/Create Room"}, new Image[]{null, null});
        Menu broadcastMenu = this.addMenu(menuBroadcast, "Choose", 1, List.IMPLICIT);
        broadcastMenu.entries = this.buildMenuItems(new String[]{"Create Message"},
                new Image[]{null});
        Menu roomMenu = this.addMenu(menuRoom, "Options", 1, List.IMPLICIT);
        roomMenu.entries = this.buildMenuItems(new String[]{"New Message",
                    "Invite",
                    "View Members",
                    "Leave room"},
                new Image[]{null, null, null, null});
        Menu settingsMenuOnline = this.addMenu(menuSettingsOnline, "Settings", 1, List.IMPLICIT);
        // Index 3 is the offline toggle, actionToggleOffline. This menu passes three icons for
        // four labels.
        settingsMenuOnline.entries = this.buildMenuItems(new String[]{"Change Alias",
                    "Change Password",
                    "Sound",
                    "Show offline"},
                new Image[]{null, null, null});
        Menu settingsMenuOffline = this.addMenu(menuSettingsOffline, "Settings", 1, List.IMPLICIT);
        settingsMenuOffline.entries = this.buildMenuItems(new String[]{"Change Alias",
                    "Change Password",
                    "Sound",
                    "Hide offline"},
                new Image[]{null, null, null, null});
        Menu groupMenu = this.addMenu(menuGroup, "Options", 1, List.IMPLICIT);
        groupMenu.entries = this.buildMenuItems(new String[]{"Set",
                    "Create Group"},
                new Image[]{null, null});
        Menu disableSoundMenu = this.addMenu(menuDisableSound, "Sound", 1, List.IMPLICIT);
        disableSoundMenu.entries = this.buildMenuItems(new String[]{"Disable"},
                new Image[]{null});
        Menu enableSoundMenu = this.addMenu(menuEnableSound, "Sound", 1, List.IMPLICIT);
        enableSoundMenu.entries = this.buildMenuItems(new String[]{"Enable"},
                new Image[]{null});
        Menu imProfileMenu = this.addMenu(menuImList, "Options", 1, List.IMPLICIT);
        // The indices match actionLogin through actionDeleteIm. actionDropIm (4) has no item in
        // this menu.
        imProfileMenu.entries = this.buildMenuItems(new String[]{"Login",
                    "Add", "Edit", "Delete"},
                new Image[]{null, null, null, null});

        // A collection is asked for after the images are loaded and before the first screen is
        // shown.
        System.gc();
        this.showScreen("ROSTER");
    }

    public final Sprite getStatusSprite(String status) {
        // Maps presence to frames in the five-frame status sheet. AWAY and XA share frame 0, and
        // unknown values fall back to frame 3. The single shared sprite is changed, so the caller
        // must position and paint it before asking for another status.
        if (status.trim().equals("AVAILABLE")) {
            DialogCanvas.getSprite("statusicons").setFrame(4);
        } else if (status.trim().equals("CHAT")) {
            DialogCanvas.getSprite("statusicons").setFrame(1);
        } else if (status.trim().equals("AWAY")) {
            DialogCanvas.getSprite("statusicons").setFrame(0);
        } else if (status.trim().equals("XA")) {
            DialogCanvas.getSprite("statusicons").setFrame(0);
        } else if (status.trim().equals("DND")) {
            DialogCanvas.getSprite("statusicons").setFrame(2);
        } else {
            DialogCanvas.getSprite("statusicons").setFrame(3);
        }
        return DialogCanvas.getSprite("statusicons");
    }

    private Sprite getConnectionSprite() {
        if (this.ready) {
            // Frame 1 shows connected and frame 0 disconnected. The frame follows the ready flag.
            DialogCanvas.getSprite("serverconnections").setFrame(1);
        } else {
            DialogCanvas.getSprite("serverconnections").setFrame(0);
        }
        return DialogCanvas.getSprite("serverconnections");
    }

    public final void paintForeground(Graphics g) {
        // change the color so drawing will be done in white
        g.setColor(255, 255, 255);

        // paint the background of the logo
        g.fillRect(0, 0, this.getWidth(), DialogCanvas.getSprite("topLogo").getHeight());
        DialogCanvas.getSprite("topLogo").setPosition(0, 0);
        DialogCanvas.getSprite("topLogo").paint(g);

        // "STATUS:" is right-aligned just left of the status icon and bottom-aligned with the logo
        // strip.
        DialogCanvas.getSprite("statusString").setPosition(
                this.getWidth() - DialogCanvas.getSprite("statusicons").getWidth() - DialogCanvas.getSprite("statusString").getWidth() - 2,
                DialogCanvas.getSprite("topLogo").getHeight() - DialogCanvas.getSprite("statusString").getHeight());
        DialogCanvas.getSprite("statusString").paint(g);


        // paint status dot, if there is a corresponding one
        this.getStatusSprite(
                this.connectionStatus).setPosition(this.getWidth()
                - DialogCanvas.getSprite("statusicons").getWidth(),
                0);
        this.getStatusSprite(this.connectionStatus).paint(g);

        // paint the background of the statusbar
        DialogCanvas.getSprite("statusBar").setPosition(0, DialogCanvas.getSprite("topLogo").getHeight());
        DialogCanvas.getSprite("statusBar").paint(g);

        this.getConnectionSprite().setPosition(this.getWidth()
                - 5 - DialogCanvas.getSprite("serverconnections").getWidth(),
                DialogCanvas.getSprite("statusBar").getY() + (DialogCanvas.getSprite("statusBar").getHeight()
                - DialogCanvas.getSprite("serverconnections").getHeight()) / 2);
        this.getConnectionSprite().paint(g);
        // Icons are laid out right to left starting from the connection icon, each followed by a
        // 2-pixel gap.
        int searchX = this.getConnectionSprite().getX();
        ChatHistory ch = ChatHistory.getInstance();
        if (ch.hasUnreadMessages()) {
            DialogCanvas.getSprite("statusChat").setPosition(searchX - DialogCanvas.getSprite("statusChat").getWidth() - 2,
                    DialogCanvas.getSprite("statusBar").getY() + (DialogCanvas.getSprite("statusBar").getHeight() / 2
                    - DialogCanvas.getSprite("statusChat").getHeight() / 2));
            DialogCanvas.getSprite("statusChat").setFrame(1);
            DialogCanvas.getSprite("statusChat").paint(g);
            searchX = searchX - DialogCanvas.getSprite("statusChat").getWidth() - 2;
        }
        if (ch.hasUnreadRooms()) {
            DialogCanvas.getSprite("mucChat").setPosition(searchX - DialogCanvas.getSprite("mucChat").getWidth() - 2,
                    DialogCanvas.getSprite("statusBar").getY()
                    + (DialogCanvas.getSprite("statusBar").getHeight() - DialogCanvas.getSprite("mucChat").getHeight())
                    / 2);
            DialogCanvas.getSprite("mucChat").setFrame(0);
            DialogCanvas.getSprite("mucChat").paint(g);
            searchX = searchX - DialogCanvas.getSprite("mucChat").getWidth() - 2;
        }

        // print the title of the current screen
        String title = "";

        // The screen title is left out while a form or a dialog covers the header.
        if (!this.inputPanel.active && !this.alertShowing && !this.confirmShowing) {
            if (this.currentScreen.equals("ROSTER")) {
                if (this.rosterView != null) {
                    if (this.rosterView.selectedGroup.equals("")) {
                        title = "Groups";
                    } else {
                        title = "Grp>" + this.rosterView.selectedGroup;
                    }
                }
            } else if (this.currentScreen.startsWith("CHAT")) {
                title = "CHAT w/";
            } else if (this.currentScreen.equals("CONTACTLIST")) {
                title = "Contacts";
            } else if (this.currentScreen.equals("GROUPLIST")) {
                title = "Group";
            } else if (this.currentScreen.equals("CONFLIST")) {
                title = "Rooms";
            } else if (this.currentScreen.startsWith("ROOM")) {
                title = "Chat Room";
            }
        }

        if (!title.equals("")) {
            g.setFont(this.smallFont);
            g.setColor(0, 0, 0);
            // The title is cut to fit left of the leftmost status-bar icon. searchX has already
            // moved left past the unread-chat and unread-room icons. The anchor is BOTTOM|LEFT, so
            // the title sits on the bottom edge of the status bar.
            g.drawString(truncateText(g.getFont(), title, searchX - 2, ""), 5,
                    DialogCanvas.getSprite("statusBar").getY() + DialogCanvas.getSprite("statusBar").getHeight(),
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        // flush the graphics
        this.flushGraphics(0, 0, this.getWidth(),
                DialogCanvas.getSprite("statusBar").getY() + DialogCanvas.getSprite("statusBar").getHeight() + 2);
    }

    public final void paintCornerLogo(Graphics g) {
        DialogCanvas.getSprite("cornerLogo").setPosition(this.getWidth()
                - DialogCanvas.getSprite("cornerLogo").getWidth(),
                DialogCanvas.getSprite("optionsBG").getY() - DialogCanvas.getSprite("cornerLogo").getHeight());
        DialogCanvas.getSprite("cornerLogo").paint(g);
    }

    public final void paintText(Graphics g, String leftLabel, String rightLabel) {
        // check to see if we need to dynamically create one of the two text
        // fields presented to the user
        if (leftLabel != null && leftLabel.length() > 0
                && DialogCanvas.getSprite(leftLabel) == null) {
            // Soft-key label images are created once for each distinct text and cached under the
            // text itself.
            DialogCanvas.putSprite(
                    leftLabel, DialogCanvas.createTextImageWithBackground(
                    leftLabel, this.smallBoldFont, 0, 0, 0, 204,
                    204, 204));
        }
        if (rightLabel != null && rightLabel.length() > 0
                && DialogCanvas.getSprite(rightLabel) == null) {
            DialogCanvas.putSprite(
                    rightLabel, DialogCanvas.createTextImageWithBackground(
                    rightLabel, this.smallBoldFont, 0, 0, 0, 204,
                    204, 204));
        }

        // paint the options bar background
        DialogCanvas.getSprite("optionsBG").setPosition(
                0,
                this.getHeight()
                - this.smallBoldFont.getHeight() - 4);
        DialogCanvas.getSprite("optionsBG").paint(g);

        // render the on-screen text, if there is a corresponding one
        if (leftLabel != null && leftLabel.length() > 0) {
            DialogCanvas.getSprite(
                    leftLabel).setPosition(
                    2,
                    this.getHeight()
                    - this.smallBoldFont.getHeight()
                    - 2);
            DialogCanvas.getSprite(leftLabel).paint(g);
        }
        if (rightLabel != null && rightLabel.length() > 0) {
            DialogCanvas.getSprite(
                    rightLabel).setPosition(
                    this.getWidth()
                    - DialogCanvas.getSprite(rightLabel).getWidth()
                    - 2,
                    this.getHeight()
                    - this.smallBoldFont.getHeight()
                    - 2);
            DialogCanvas.getSprite(rightLabel).paint(g);
        }

        // flush the graphics
        this.flushGraphics(
                0,
                DialogCanvas.getSprite("optionsBG").getY(),
                this.getWidth(),
                DialogCanvas.getSprite("optionsBG").getHeight());
    }

    private void paintScreen(Graphics g) {
        if (this.currentScreen.equals("MAIN")) {
            // draw nothing
        } else if (this.currentScreen.equals("ROSTER")) {
            if (this.rosterView != null) {
                this.rosterView.loadGroups();
                this.rosterView.paintGroups(g);
                return;
            } else {
                // Before rosterView exists, the roster screen shows only the header, the soft-key
                // bar and the corner logo.
                this.paintForeground(g);
                this.paintText(g, "Options", "");
                this.paintCornerLogo(g);
            }
        } else if (this.currentScreen.startsWith("CHAT")) {
            if (chatView == null) {
                chatView = new ChatView(this);
            }
            chatView.inConference = false;
            // Screen ids for chats carry the contact after a four-character prefix. For example,
            // "CHATbob@host" selects "bob@host".
            chatView.selectContact(this.currentScreen.substring(4));
            chatView.paint(g);
        } else if (this.currentScreen.equals("CONFLIST")) {
            if (conferenceView == null) {
                conferenceView = new RoomListScreen(this);
            }
            conferenceView.paintList(g);
        } else if (this.currentScreen.equals("CONTACTLIST")) {
            this.refreshContacts();
            this.contactList.paintList(g);
        } else if (this.currentScreen.equals("GROUPLIST")) {
            this.refreshGroups();
            this.groupList.paintList(g);
        } else if (this.currentScreen.startsWith("ROOM")) {
            if (chatView == null) {
                chatView = new ChatView(this);
            }
            chatView.inConference = true;
            // Room screens add "@rooms" to the room name so that rooms and contacts share a single
            // id space in ChatView.
            chatView.selectContact(this.currentScreen.substring(4) + "@rooms");
            chatView.paint(g);
        } else if (this.currentScreen.equals("SETGROUPLIST")) {
            this.refreshGroupSelector();
            this.groupSelector.paintList(g);
        } else if (this.currentScreen.equals("IMLIST")) {
            this.refreshImList();
            this.imList.paintList(g);
        } else {
            // Unknown screens draw the default chrome only before the connection is ready.
            if (!this.ready) {
                this.paintCornerLogo(g);
                this.paintForeground(g);
                this.paintText(g, "Options", "");
            }
        }
    }

    public final void paintContent(Graphics g) {
        // Paints in layers: a white background, then the current screen, then either the input
        // form or nothing when a dialog is up. One flush follows at the end.
        try {
            // change the color so drawing will be done in white
            g.setColor(255, 255, 255);
            // Fills 50 pixels past the canvas height so that no strip of an earlier frame is left
            // showing below the content.
            g.fillRect(0, 0, this.getWidth(), this.getHeight() + 50);
            this.paintScreen(g);
            if (!this.alertShowing && !this.confirmShowing) {
                if (this.inputPanel.active) {
                    this.inputPanel.paint(g);
                } else {
                    // This result is discarded, so the wait sprite is not drawn here.
                    DialogCanvas.getSprite("wait");
                }
            }
            this.flushGraphics();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // busy is always false after a paint. This re-enables the key handlers that
        // updateWait(waitShow) blocked.
        if (this.busy) {
            this.busy = false;
        }
    }

    private static Image createSolidImage(int r, int g, int b, int width,
            int height) {
        Image blank = Image.createImage(width, height);
        Graphics gr = blank.getGraphics();
        gr.setColor(r, g, b);
        gr.fillRect(0, 0, width, height);
        return blank;
    }

    public final void updateWait(int mode) {
        // The wait sprite is loaded lazily and centred once. If loading fails, the later getSprite
        // calls return null and the calls on it will throw.
        if (DialogCanvas.getSprite("wait") == null) {
            try {
                // The sheet is cut into 30x30 frames. Frame 0 is show, frame 1 is the alternate
                // frame, and frame 2 is hidden, matching waitShow, waitAlt and waitHide.
                DialogCanvas.putFrameSprite("wait", Image.createImage("/d3s/images/Wait.png"), 30, 30);
                DialogCanvas.getSprite("wait").setPosition((this.getWidth()
                        - DialogCanvas.getSprite("wait").getWidth()) / 2,
                        (this.getHeight()
                        - DialogCanvas.getSprite("wait").getHeight()) / 2);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The wait sprite is drawn only when no dialog or form is in front and this canvas is the
        // current displayable. Otherwise only waitHide still takes effect below.
        if (!this.alertShowing && !this.confirmShowing && !this.inputPanel.active) {
            if (Display.getDisplay(this.getMIDlet()).getCurrent().equals(
                    this)) {
                // A frame is drawn only when it changes. Calling waitShow twice in a row therefore
                // paints once and sets busy once.
                if (mode == waitShow && DialogCanvas.getSprite("wait").getFrame() != 0) {
                    this.busy = true;
                    DialogCanvas.getSprite("wait").setFrame(0);
                    DialogCanvas.getSprite("wait").paint(this.getGraphics());
                    this.flushGraphics();
                } else if (mode == waitAlt && DialogCanvas.getSprite("wait").getFrame() != 1) {
                    this.busy = true;
                    DialogCanvas.getSprite("wait").setFrame(1);
                    DialogCanvas.getSprite("wait").paint(this.getGraphics());
                    this.flushGraphics();
                }
            }
        }
        // waitHide runs even when a dialog is up. This ensures busy is cleared no matter where
        // waitShow was called from.
        if (mode == waitHide && DialogCanvas.getSprite("wait").getFrame() != 2) {
            DialogCanvas.getSprite("wait").setFrame(2);
            this.busy = false;
            DialogCanvas.getSprite("wait").paint(this.getGraphics());
            this.flushGraphics();
        }
    }

    public final void keyReleased(int keyCode) {
        // While a redraw or a wait indicator is active, key releases are ignored. They are not
        // queued.
        if (this.redrawing || this.busy) {
            return;
        }
        // A menu selection sets commandPending. The key release that follows belongs to the key
        // that made the choice, so it is dropped here instead of reaching the new screen.
        if (this.commandPending) {
            // the release of the key that chose a menu item is swallowed
            this.commandPending = false;
            return;
        }
        // Don't do anything if waiting for something else to complete
        if (this.connectionController.refreshing
                || this.connectionController.buddyUpdating) {
            return;
        }

        if (this.alertShowing || this.confirmShowing) {
            super.keyReleased(keyCode);
        } else {
            if (this.inputPanel.active) {
                this.inputPanel.handleKeyRelease(keyCode);
            } else {
                // Send keypresses to current handler
                if (this.currentScreen.equals("ROSTER")) {
                    if (this.rosterView != null) {
                        this.rosterView.handleKeyRelease(keyCode);
                    }
                } else if (this.currentScreen.startsWith("CHAT")
                        || this.currentScreen.startsWith("ROOM")) {
                    if (conferenceView
                            != null && (conferenceView.showingMembers
                            || conferenceView.inviteMode)) {
                        conferenceView.inviteList.handleKeyPress(keyCode);
                    } else {
                        chatView.handleKeyRelease(keyCode);
                    }
                } else if (this.currentScreen.startsWith("CONFLIST")) {
                    conferenceView.handleKeyPress(keyCode);
                } else if (this.currentScreen.equals("CONTACTLIST")) {
                    this.contactList.handleKeyPress(keyCode);
                } else if (this.currentScreen.equals("GROUPLIST")) {
                    this.groupList.handleKeyPress(keyCode);
                } else if (this.currentScreen.equals("SETGROUPLIST")) {
                    this.groupSelector.handleKeyPress(keyCode);
                } else if (this.currentScreen.equals("IMLIST")) {
                    this.imList.handleKeyPress(keyCode);
                }

                // Positive key codes are character keys that were already delivered to the screen
                // handler above. Only negative, device-specific codes go on to game-action and
                // soft-key handling.
                if (keyCode > 0) {
                    return;
                }
                int ga = this.getGameAction(keyCode);
                // Game action 0 means the key is not a directional or fire key. Soft keys are then
                // recognised through KeyMap.
                if (ga == 0) {
                    if (KeyMap.getInstance().isAltKey(keyCode)) {
                        if (this.conferenceView != null
                                && !this.conferenceView.showingMembers
                                && this.conferenceView.inviteMode) {
                            this.conferenceView.inviteSelected();
                            this.conferenceView.inviteMode = false;
                            chatView.paint(this.getGraphics());
                        }
                    } else if (KeyMap.getInstance().isBackKey(keyCode)) {
                        if (this.currentScreen.equals("CONTACTLIST")
                                || this.currentScreen.equals("GROUPLIST")
                                || this.currentScreen.equals("SETGROUPLIST")
                                || this.currentScreen.equals("IMLIST")) {
                            // On the list screens, the back key returns to the roster with the
                            // wait indicator shown around the repaint.
                            this.updateWait(waitShow);
                            this.showScreen("ROSTER");
                            this.updateWait(waitHide);
                        } else if (this.currentScreen.startsWith("ROOM")) {
                            this.updateWait(waitShow);
                            // In a room, the back key first leaves the member view or invite mode.
                            // Only one of the two is cleared per press.
                            if (this.conferenceView.showingMembers) {
                                this.conferenceView.showingMembers = false;
                                chatView.paint(this.getGraphics());
                            } else if (this.conferenceView.inviteMode) {
                                this.conferenceView.inviteMode = false;
                                chatView.paint(this.getGraphics());
                            }
                            this.updateWait(waitHide);
                        }
                    }
                }
            }
        }
    }

    public final void keyPressed(final int keyCode) {
        if (this.redrawing || this.busy) {
            return;
        }

        if (this.commandPending) {
            this.commandPending = false;
        }

        if (this.connectionController.refreshing
                || this.connectionController.buddyUpdating) {
            this.updateWait(waitShow);
            // A thread of its own waits in 500 ms sleeps until the controller is no longer
            // pending, so the event thread stays free for the refresh's painting, then replays the
            // same key through keyPressed and keyReleased; waitHide then clears busy in any case.
            new Thread() {
                public void run() {
                    while (connectionController.refreshing
                            || connectionController.buddyUpdating) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    keyPressed(keyCode);
                    keyReleased(keyCode);
                    updateWait(waitHide);
                }
            }.start();
            return;
        }

        if (this.alertShowing || this.confirmShowing) {
            super.keyPressed(keyCode);
        } else {
            if (this.inputPanel.active) {
                this.inputPanel.handleKeyPress(keyCode);
            } else {
                // Send keypresses to current handler
                if (this.currentScreen.equals("ROSTER")) {
                    if (this.rosterView != null) {
                        this.rosterView.handleNavigation(keyCode);
                    }
                } else if (this.currentScreen.startsWith("CHAT")
                        || this.currentScreen.startsWith("ROOM")) {
                    if (conferenceView == null || !this.conferenceView.showingMembers
                            && !this.conferenceView.inviteMode) {
                        chatView.handleKeyPress(keyCode);
                    }
                }

                // Positive codes are plain characters and have already been passed to the focused
                // view. Only negative codes can be soft keys or game actions.
                if (keyCode > 0) {
                    return;
                }
                int ga = this.getGameAction(keyCode);
                if (ga == 0) {
                    if (KeyMap.getInstance().isAltKey(keyCode)) {
                        // The alternate soft key always opens the menu that fits the current
                        // screen.
                        this.showDefaultMenu();
                    } else if (KeyMap.getInstance().isBackKey(keyCode)) {
                    }
                } else {
                    if (ga == Canvas.FIRE) {
                        // FIRE on the IM list logs in with the highlighted profile. The isEmpty
                        // check prevents elementAt from throwing when there are no profiles.
                        if (this.currentScreen.equals("IMLIST")) {
                            if (!imEntries.isEmpty()) {
                                ImEntry e = (ImEntry) imEntries.elementAt(imList.selected);
                                this.connectionController.login(e.host,
                                        e.username, e.password);
                                this.updateWait(waitShow);
                                this.showScreen("ROSTER");
                                this.updateWait(waitHide);
                            }
                        }
                    }
                }
            }
        }
    }

    public final void onDialogResult(String type, int result) {
        // Every dialog result comes back through here, matched by the type string given to
        // showConfirm.
        if (type.equals("EXIT")) {
            if (result == OK_RESULT) {
                this.connectionController.closeConnection();
                D3SMidlet.getD3SMidlet().destroyApp(true);
            }
        } else if (type.equals("SUBREQ")) {
            // Subscription requests are answered oldest first. The request is removed whatever the
            // result, so a result that is neither OK nor CANCEL drops the request without sending
            // an answer.
            String jid = (String) subscriptionRequests.elementAt(0);
            if (result == OK_RESULT) {
                this.connectionController.allowFriend(jid);
            } else if (result == CANCEL_RESULT) {
                this.connectionController.denyFriend(jid);
            }
            subscriptionRequests.removeElementAt(0);
        } else if (type.equals("SMS")) {
            if (result == OK_RESULT) {
                this.inputPanel.setEditing(true);
                this.inputPanel.setSoftKeyLabels("Send", "Cancel");
                this.showForm("SENDSMS");
            } else {
                this.showMenu(menuMessage).setSelectedIndex(actionSms, true);
            }
        } else if (type.equals("TXTPORTAL")) {
            if (result == OK_RESULT) {
                this.inputPanel.setEditing(true);
                this.inputPanel.setSoftKeyLabels("Send",
                        "Cancel");
                this.showForm("TXTPORTAL");
            } else {
                this.showMenu(menuMessage).setSelectedIndex(actionTextPortal, true);
            }
        } else if (type.equals("DELETE")) {
            if (result == OK_RESULT) {
                this.connectionController.deleteFriend(this.rosterView.pendingContact);
                String prevGroup = this.rosterView.selectedGroup;
                // After a delete, the group list is reloaded only if the group being viewed no
                // longer exists in the roster.
                if (Roster.getInstance().indexOfGroup(prevGroup) == -1) {
                    this.rosterView.loadGroups();
                }
            }
        } else if (type.equals("ASKNUM")) {
            if (result == OK_RESULT) {
                this.inputPanel.setEditing(false);
                paintContent(this.getGraphics());
                this.connectionController.sendSmsToken(this.connectionController.phoneNumber);
                this.connectionController.phoneNumber = "";
                this.showAlert("Please wait ...");
            }
        } else if (type.equals("MUCINVITE")) {
            if (result == OK_RESULT) {
                // Invites are handled oldest first.
                String room = (String) this.mucInvites.elementAt(0);
                if (this.conferenceView == null) {
                    this.conferenceView = new RoomListScreen(this);
                }
                this.conferenceView.addRoom((String) this.mucInvites.elementAt(0));
                this.connectionController.joinRoom(room);
                this.updateWait(waitShow);
                this.showScreen("CONFLIST");
                this.updateWait(waitHide);
            }
            // The answered invite leaves mucInvites whether it was accepted or declined.
            this.mucInvites.removeElementAt(0);
        } else if (type.equals("ASKFIRST")) {
            if (result == OK_RESULT) {
                // The stored number was confirmed. If the user declines, the number form opens
                // again instead.
                this.connectionController.onNumberConfirmed(this.connectionController.phoneNumber);
            } else {
                this.inputPanel.setEditing(true);
                this.inputPanel.setSoftKeyLabels("Ok", "Back");
                this.showForm("ASKNUM");
                Display.getDisplay(this.getMIDlet()).setCurrent(this);
            }
        } else if (type.equals("IMEXIT")) {
            if (result == OK_RESULT) {
                Roster r = Roster.getInstance();
                NamedItem selGroup = r.getGroup(r.indexOfGroup(rosterView.getSelectedGroup()));
                String jid = (String) selGroup.items.elementAt(0);
                String imName = jid.substring(jid.indexOf("@") + 1,
                        jid.indexOf(".", jid.indexOf("@") + 1));
                this.connectionController.logout(imName);
            }
            Display.getDisplay(this.getMIDlet()).setCurrent(this);
        }
    }

    private void refreshContacts() {
        if (this.contactList == null) {
            this.contactList = new CheckList(0,
                    DialogCanvas.getSprite("topLogo").getHeight()
                    + DialogCanvas.getSprite("statusBar").getHeight(),
                    DialogCanvas.getSprite("optionsBG").getY());
            this.contactList.checkable = true;
        }
        contactList.clearItems();
        Roster r = Roster.getInstance();
        int cc = r.recordCount();
        this.contactNames = new String[cc];
        // contactNames is rebuilt in the same order as the list items, so a checked index in
        // contactList maps to the jid at the same position.
        for (int i = 0; i < cc; i++) {
            this.contactNames[i] = r.getRecord(i).jid;
            // Offline contacts stay in the list with a suffix, so list positions still line up
            // with roster record indices.
            if (r.getRecord(i).isOffline()) {
                this.contactList.addItem(r.getRecord(i).getDisplayName() + " (Offline)");
            } else {
                this.contactList.addItem(r.getRecord(i).getDisplayName());
            }
        }
    }

    private void refreshGroups() {
        if (this.groupList == null) {
            this.groupList = new CheckList(0,
                    DialogCanvas.getSprite("topLogo").getHeight()
                    + DialogCanvas.getSprite("statusBar").getHeight(),
                    DialogCanvas.getSprite("optionsBG").getY());
            this.groupList.checkable = true;
        }
        groupList.clearItems();
        Roster r = Roster.getInstance();
        int gc = r.groupCount();
        for (int i = 0; i < gc; i++) {
            this.groupList.addItem(r.getGroup(i).name);
        }
    }

    private void refreshGroupSelector() {
        if (this.groupSelector == null) {
            this.groupSelector = new CheckList(
                    0, DialogCanvas.getSprite(
                    "topLogo").getHeight()
                    + DialogCanvas.getSprite("statusBar").getHeight(),
                    DialogCanvas.getSprite("optionsBG").getY());
            this.groupSelector.checkable = true;
        }
        Roster r = Roster.getInstance();
        groupSelector.clearItems();
        // Groups are matched without regard to case, so a contact in "friends" shows as checked
        // for the group "Friends".
        String[] groups = r.groupsContaining(this.rosterView.pendingContact);
        for (int i = 0; i < r.groupCount(); i++) {
            // Only groups of the "yB" network are offered, except the one named "YehBA*". Groups
            // of other IM services cannot be assigned here.
            if (r.getGroup(i).network.equals("yB") && !r.getGroup(i).name.equals("YehBA*")) {
                boolean isSet = false;
                String groupName = r.getGroup(i).name;
                for (int j = 0; j < groups.length; j++) {
                    // This is an assignment inside the condition. isSet keeps the result of the
                    // last comparison, so it is true only when the loop broke on a match.
                    if (isSet = groups[j].toLowerCase().equals(
                            groupName.toLowerCase())) {
                        break;
                    }
                }
                if (isSet) {
                    this.groupSelector.addItem(
                            groupName, "", true);
                } else {
                    this.groupSelector.addItem(
                            groupName, "", false);

                }
            }
        }
    }

    public final void addImEntry(String profile, String host, String user,
            String password) {
        ImEntry e = new ImEntry();
        e.profileName = profile;
        e.host = host;
        e.username = user;
        e.password = password;
        imEntries.addElement(e);
    }

    private void loadImList() {
        // The profile list is read from settings only once. After that, the in-memory Vector is
        // the source, and edits reach storage only through saveImList.
        if (imEntries == null) {
            imEntries = new Vector();
            String serialized = Settings.getInstance().getSetting("IMLIST", "0!");
            serialized = serialized.replace('!', '|');
            TokenReader r = new TokenReader();
            // The stored format is a count, then four fields per profile, with '!' separators
            // rewritten to '|' before tokenising. For example, "1!Work!host!bob!pw!" gives count 1
            // and one ImEntry. The default "0!" gives an empty list.
            int count = Integer.parseInt(TokenReader.nextToken(r, serialized));
            imEntries.removeAllElements();
            for (int i = 0; i < count; i++) {
                this.addImEntry(unescapeField(TokenReader.nextToken(r, serialized)),
                        unescapeField(TokenReader.nextToken(r, serialized)),
                        unescapeField(TokenReader.nextToken(r, serialized)),
                        unescapeField(TokenReader.nextToken(r, serialized)));
            }
        }
    }

    private static String escapeField(String field) {
        return field.replace('!', '\u0001').replace('|', '\u0002');
    }

    private static String unescapeField(String field) {
        return field.replace('\u0001', '!').replace('\u0002', '|');
    }

    public final void saveImList() {
        // An empty list is written as its count alone, so deleted profiles stay deleted.
        if (imEntries.size() == 0) {
            Settings.getInstance().putSetting("IMLIST", "0!");
            return;
        }
        // The count comes first so that loadImList knows how many groups of four tokens to read.
        String serialized = "" + imEntries.size() + "!";
        for (int i = 0; i < imEntries.size(); i++) {
            ImEntry e = (ImEntry) imEntries.elementAt(i);
            // Fields are joined with '!'; a '!' or '|' inside a field is kept as a control
            // character, since '!' ends a field and '|' ends the stored setting. The password is
            // stored as plain text in settings.
            serialized += escapeField(e.profileName) + "!" + escapeField(e.host) + "!"
                    + escapeField(e.username) + "!" + escapeField(e.password) + "!";
        }
        Settings.getInstance().putSetting("IMLIST", serialized);
    }

    public final void refreshImList() {
        if (this.imList == null) {
            // The IM list is created with 1 as its first argument, while the other lists use 0,
            // and it is the only one with checking off.
            this.imList = new CheckList(1,
                    DialogCanvas.getSprite("topLogo").getHeight()
                    + DialogCanvas.getSprite("statusBar").getHeight(),
                    DialogCanvas.getSprite("optionsBG").getY());
            this.imList.checkable = false;
        }
        loadImList();
        imList.clearItems();
        for (int i = 0; i < imEntries.size(); i++) {
            ImEntry entry = (ImEntry) imEntries.elementAt(i);
            this.imList.addItem(entry.profileName, entry.host);
        }
    }

    public static String truncateText(Font font, String text, int maxWidth, String suffix) {
        String result = text + suffix;
        // Cuts one character per pass until the text is narrower than maxWidth, so a very long
        // string costs one stringWidth call per character removed. After the first pass the "..."
        // and suffix are re-appended each time, so length counts down through the ellipsis and
        // suffix first.
        int length = result.length();
        // cut characters from the end until the text with "..." fits
        while (font.stringWidth(result) >= maxWidth) {
            // Nothing stops length from reaching zero. If maxWidth is smaller than the width of
            // "..." plus the suffix, the loop keeps cutting until substring is asked for index -1
            // and throws.
            result = result.substring(0, --length) + "..." + suffix;
        }
        return result;
    }
}
