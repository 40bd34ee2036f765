/*
 * A group-chat room screen built on CheckList with three views in the same band: the room list,
 * the members of currentRoom, and a picker of contacts to invite. The member and invite views are
 * drawn through the separate inviteList. Presence events arrive through memberJoined and
 * memberLeft, which keep joinedRooms, roomMembers and roomNames in step and post notices to
 * ChatHistory. paintList rebuilds the chosen list on every call, and inviteSelected maps checked
 * rows back to JIDs through inviteCandidates, so it depends on the last invite-mode paint.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class RoomListScreen extends CheckList {

	public MainCanvas owner;
	public Vector roomNames;
	/**
	 * roomMembers maps a room to a sorted Vector of other members' handles, since our own handle
	 * only marks joinedRooms; joinedRooms uses empty-string values and only key presence matters.
	 */
	public Hashtable roomMembers, joinedRooms;
    /**
     * These flags choose what paintList draws, and inviteMode is checked first.
     */
    public boolean showingMembers, inviteMode;
    public String currentRoom;
    /**
     * JIDs in the same order as the rows of inviteList while in invite mode.
     */
    public Vector inviteCandidates;
    public CheckList inviteList;

	/**
	 * Two-line rows for rooms, placed between the logo plus status bar and the top of the options
	 * background; inviteList uses one-line rows in the same band.
	 */
	public RoomListScreen(MainCanvas mainCanvas) {
		super(1, DialogCanvas.getSprite("topLogo").getHeight() +
					DialogCanvas.getSprite("statusBar").getHeight(),
					DialogCanvas.getSprite("optionsBG").getY());
        showingMembers = false;
        inviteMode = false;
		owner = mainCanvas;
		roomNames = new Vector();
		roomMembers = new Hashtable();
		joinedRooms = new Hashtable();

        inviteList = new CheckList(0, DialogCanvas.getSprite("topLogo").getHeight() +
                                      DialogCanvas.getSprite("statusBar").getHeight(),
                                      DialogCanvas.getSprite("optionsBG").getY());
        inviteList.checkable = false;
        inviteList.leftLabel = "";
        inviteList.rightLabel = "Back";
	}

	public final boolean isJoined(String roomName) {
		return joinedRooms.containsKey(roomName);
	}

	/**
	 * Names are lowercased before the duplicate check and storage, so "Lobby" and "lobby" share
	 * one entry, and the Vector is re-sorted after each insertion.
	 */
	public final void addRoom(String roomName) {

		// add it to the list
		if (!roomNames.contains(roomName.toLowerCase())) {
			roomNames.addElement(roomName.toLowerCase());

			// sort names
			sortNames(roomNames);
		}
	}

	/** Invoked when a group member leaves a group/room. */
	public final void memberLeft(String roomJID, String handle) {
		SmsChatClient client = owner.connectionController;

		// When our own handle leaves, the room is dropped from all three tables, along with its
		// conversation stored under roomJID+"@rooms".
		if (handle.equals(client.jid)) {
			// we have left the room
			joinedRooms.remove(roomJID);
			roomNames.removeElement(roomJID);
			roomMembers.remove(roomJID);

			ChatHistory history = ChatHistory.getInstance();
			history.removeConversation(roomJID + "@rooms");

			// update canvas
			if (owner.currentScreen.startsWith("ROOM")) {
				if (currentRoom.equals(roomJID)) {
					owner.updateWait(MainCanvas.waitShow);
					owner.showScreen("CONFLIST");
					owner.updateWait(MainCanvas.waitHide);

					// message
					owner.showMessage("You have left " + roomJID + " room", 5000);
				}
			}
		}
		else {
			Vector v = null;

			if (roomMembers.containsKey(roomJID)) {
				v = (Vector)roomMembers.get(roomJID);
				v.removeElement(handle);

				sortNames(v);

				roomMembers.put(roomJID, v);
			}
			// The room list is repainted only while it is the current screen.
			if (owner.currentScreen.equals("CONFLIST"))
				paintList(owner.getGraphics());

			ChatHistory history = ChatHistory.getInstance();
			history.addMessage(roomJID + "@rooms", "", Roster.getInstance().resolveName(handle) + " has left!", true, "");

			// update chat view
			if (owner.currentScreen.startsWith("ROOM")) {
				if (owner.chatView.currentContact.equals(roomJID + "@rooms")) {
					owner.chatView.selectContact(roomJID + "@rooms");
					owner.chatView.paint(owner.getGraphics());
				}
			}
		}
	}

	/** Invoked when a group member joins a group/room. */
	public final void memberJoined(String roomJID, String handle) {
		Vector v = null;
		SmsChatClient client = owner.connectionController;

		// Our own join only marks the room as joined; other members are appended and the Vector is
		// re-sorted.
		if (handle.equals(client.jid)) {
			joinedRooms.put(roomJID, "");
		}
		else {
			// add the member to the group
			if (roomMembers.containsKey(roomJID)) {
				v = (Vector) roomMembers.get(roomJID);
			}
			else {
				v = new Vector();
			}
			v.addElement(handle);

			sortNames(v);

			roomMembers.put(roomJID, v);

			ChatHistory history = ChatHistory.getInstance();
			history.addMessage(roomJID + "@rooms", "", Roster.getInstance().resolveName(handle) + " has joined!", true, "");

			// update chat view
			if (owner.currentScreen.startsWith("ROOM")) {
				if (owner.chatView.currentContact.equals(roomJID + "@rooms")) {
					owner.chatView.selectContact(roomJID + "@rooms");
					owner.chatView.paint(owner.getGraphics());
				}
			}
		}
	}

	/**
	 * Double-ended selection sort: each pass finds the smallest and largest resolved display names
	 * in the unsorted range and swaps them to its two ends, shrinking the range by one on each
	 * side. The Vector keeps handles, but the comparison uses String.compareTo, which is case
	 * sensitive, on the resolved names. With ["b","c","a"], the min at 2 swaps to the front,
	 * giving ["a","c","b"], and the max at 1 swaps to the end, giving ["a","b","c"].
	 */
	private static void sortNames(Vector v) {
		int min, max, firstUnsorted, lastUnsorted, i;
		String minName, maxName;

        Roster roster = Roster.getInstance();
		firstUnsorted = 0;
		lastUnsorted = v.size() - 1;

		while (firstUnsorted < lastUnsorted) {
			min = max = firstUnsorted;

			for (i = firstUnsorted+1; i <= lastUnsorted; i++) {
				minName = roster.resolveName((String)v.elementAt(min));
				maxName = roster.resolveName((String)v.elementAt(max));
				String tempName = roster.resolveName((String)v.elementAt(i));
				if (tempName.compareTo(minName) < 0) {
					min = i;
				}
				if (tempName.compareTo(maxName) > 0) {
					max = i;
				}
			}

			minName = (String)v.elementAt(min);
			v.setElementAt(v.elementAt(firstUnsorted), min);
			v.setElementAt(minName, firstUnsorted);

			// If the largest was at firstUnsorted, the min swap has just moved it to index min;
			// with ["c","a","b"], the min swap gives ["a","c","b"], and "c" is taken from index 1
			// to give ["a","b","c"].
			if (max == firstUnsorted) {
				maxName = (String)v.elementAt(min);
				v.setElementAt(v.elementAt(lastUnsorted), min);
				v.setElementAt(maxName, lastUnsorted);
			} else {
				maxName = (String)v.elementAt(max);
				v.setElementAt(v.elementAt(lastUnsorted), max);
				v.setElementAt(maxName, lastUnsorted);
			}

			firstUnsorted++;
			lastUnsorted--;
		}
		return;
	}

	/**
	 * Back leaves the member view for the room list, otherwise it returns to the roster. Keys with
	 * a game action go to CheckList first for scrolling, and then FIRE is handled here.
	 */
	public final void handleKeyPress(int keyCode) {
        int gameKey = owner.getGameAction(keyCode);

        //	special keys
		if (gameKey == 0) {
            boolean consumed = KeyMap.getInstance().isAltKey(keyCode);
            if (consumed) {
                    return;
            }

            consumed = KeyMap.getInstance().isBackKey(keyCode);
            if (consumed) {
                	if (showingMembers) {
                        showingMembers = false;
                        paintList(owner.getGraphics());
                    }
                    else {
                        owner.updateWait(MainCanvas.waitShow);
                        owner.showScreen("ROSTER");
                        owner.updateWait(MainCanvas.waitHide);
                    }
                    return;
            }
		} else {
            super.handleKeyPress(keyCode);
            
            if (gameKey == DialogCanvas.FIRE) {
                if (showingMembers) return;
                // With no rooms, FIRE opens the "MUC" form in edit mode instead of entering a
                // room.
                if (roomNames.size() == 0) {
                    owner.inputPanel.setEditing(true);
                    owner.inputPanel.setSoftKeyLabels("Ok", "Cancel");

                    owner.showForm("MUC");

                    Display.getDisplay(owner.getMIDlet()).setCurrent(owner);
                    owner.paintContent(owner.getGraphics());
                } else {
                    enterSelectedRoom();
                }
            }
		}
	}

    /**
     * Room rows are added one per name in roomNames order, so selected indexes roomNames directly.
     */
    public final void enterSelectedRoom() {
        if (!roomNames.isEmpty()) {
            currentRoom = (String)roomNames.elementAt(selected);
            owner.updateWait(MainCanvas.waitShow);
            owner.showScreen("ROOM" + currentRoom);
            owner.updateWait(MainCanvas.waitHide);
        } else {
            Display.getDisplay(owner.getMIDlet()).setCurrent(owner);
            owner.showMessage("Sorry no room is created!", 5000);
        }
    }

	public final void paintList(Graphics g) {
        // Rows and inviteCandidates are rebuilt together on each paint, so row i always names
        // candidate i.
        if (inviteMode) {
            // re-create the list
            inviteList.clearItems();

            // conf details
            inviteList.checkable = true;
            inviteList.leftLabel = "Invite";
            inviteList.rightLabel = "Back";

            // add online contacts
            Roster roster = Roster.getInstance();
            if (inviteCandidates == null) {
                inviteCandidates = new Vector();
            }
            else {
                inviteCandidates.removeAllElements();
            }

            // Candidates already in the room are left out, so checked indices match candidates.
            Vector v = (Vector)roomMembers.get(currentRoom);
            for (int i = 0; i < roster.recordCount(); i++) {
                // Keeps only contacts that are online and for which hasFlaggedGroup returns true.
                if (roster.getRecord(i).isOffline() || !roster.hasFlaggedGroup(roster.getRecord(i).jid)) continue;
                if ((v != null) && v.contains(roster.getRecord(i).jid)) continue;
                inviteCandidates.addElement(roster.getRecord(i).jid);
            }

            for (int i = 0; i < inviteCandidates.size(); i++) {
                inviteList.addItem(roster.resolveName((String)inviteCandidates.elementAt(i)));
            }

            inviteList.paintList(g);
        }
        else if (showingMembers) {
            // re-create the list
            inviteList.clearItems();

            // conf details
            inviteList.checkable = false;
            inviteList.leftLabel = "";
            inviteList.rightLabel = "Back";

            // add room members
            Vector v = (Vector)roomMembers.get(currentRoom);
            // A room no other member has joined yet has no member vector and shows an empty list.
            for (int i = 0; v != null && i < v.size(); i++) {
                String jid = (String)v.elementAt(i);
                inviteList.addItem(Roster.getInstance().resolveName(jid));
            }

            inviteList.paintList(g);
        }
        else {
            // use base class
            clearItems();

            // paint room list
            for (int i = 0; i < roomNames.size(); i++) {
                    String roomJID = (String)roomNames.elementAt(i);
                    int members = 0;

                    // get count from jid
                    Vector v = (Vector)roomMembers.get(roomJID);
                    if (v != null) members = v.size();

                    if (isJoined(roomJID)) {
						// The " *" marker changes only the row label; entering a room reads the
						// plain name from roomNames.
						if (ChatHistory.getInstance().isRoomJoined(roomJID)) {
							roomJID = roomJID + " *";
						}

                        // Picks singular or plural, so 1 gives "1 member" and 0 gives "0 members".
                        if (members == 1) {
                            addItem(roomJID, members + " member");
                        }
                        else {
                            addItem(roomJID, members + " members");
                        }
                    }
                    else addItem(roomJID, "Not yet ready");
            }
            // A placeholder row is added when there are no rooms; FIRE checks that roomNames is
            // empty rather than relying on this row.
            if (getCount() == 0) {
                addItem("No room created!", "");
            }

            super.paintList(g);
        }
	}

	/**
	 * A join request is sent only for rooms not yet marked as joined.
	 */
	public final void requestJoin(String roomJID) {
		SmsChatClient client = owner.connectionController;

		// request for joining in...
		if (!isJoined(roomJID)) {
			client.joinRoom(roomJID);
		}
	}

    /**
     * Each checked row index is looked up in inviteCandidates; nothing is sent when no row is
     * checked.
     */
    public final void inviteSelected() {
        int[] checked = inviteList.getCheckedIndices();
        SmsChatClient client = owner.connectionController;
        
        if (checked.length > 0) {
            Vector invitees = new Vector();

            for (int i = 0; i < checked.length; i++) {
                invitees.addElement(inviteCandidates.elementAt(checked[i]));
            }

            client.inviteToRoom(currentRoom, invitees);
        }
    }

}
