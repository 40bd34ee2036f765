package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ChatHistory
{
    public Hashtable contactMessages;
    public Hashtable unreadCounts;
    public Hashtable roomUnreadCounts;
    private static ChatHistory instance;
    public String myAlias;
    public Font font;
    public int lineWidth;

    public ChatHistory() {
        this.myAlias = "You";
        this.contactMessages = new Hashtable();
        this.unreadCounts = new Hashtable();
        this.roomUnreadCounts = new Hashtable();
        new Vector();
    }

    public static ChatHistory getInstance() {
        if (ChatHistory.instance == null) {
            ChatHistory.instance = new ChatHistory();
        }
        return ChatHistory.instance;
    }

    /**
     * s is the conversation id, s2 the sender, s3 the text, b whether to count it as unread, and
     * s4 an optional timestamp.
     */
    public final void addMessage(final String s, final String s2, final String s3, final boolean b, final String s4) {
        String substring = null;
        Vector vector;
        if (this.contactMessages.containsKey(s)) {
            vector = (Vector)this.contactMessages.get(s);
        }
        else {
            vector = new Vector();
        }
        String s5 = null;
        // The sender counts as the user when it matches myAlias, ignoring case and surrounding
        // spaces; then the alias is shown rather than a roster name.
        if (s2.toLowerCase().trim().equals(this.myAlias.toLowerCase().trim())) {
            s5 = "<" + this.myAlias + "> " + s3;
        }
        else {
            substring = Roster.getInstance().resolveName(s2);
            // a non-empty timestamp replaces the sender's name with its hh:mm part
            if (s4.length() > 0) {
                // The timestamp must have at least 13 characters, and characters 9-10 and 11-12
                // become hh:mm; for example "20240101T1230xx" shows as "12:30".
                substring = s4.substring(9, 11) + ":" + s4.substring(11, 13);
            }
            s5 = "<" + substring + "> " + s3;
        }
        final Vector wrapMessage;
        if ((wrapMessage = this.wrapMessage(s5)) != null) {
            if (b) {
                // The unread value is half the new wrapped lines plus the lines already held, and
                // it is set only by the first unread message; later ones leave it as it is.
                final int n = wrapMessage.size() / 2;
                if (s.indexOf("@rooms") != -1) {
                    if (!this.roomUnreadCounts.containsKey(s)) {
                        this.roomUnreadCounts.put(s, new Integer(n + vector.size()));
                    }
                }
                else if (!this.unreadCounts.containsKey(s)) {
                    this.unreadCounts.put(s, new Integer(n + vector.size()));
                }
            }
            for (int i = 0; i < wrapMessage.size(); ++i) {
                vector.addElement(wrapMessage.elementAt(i));
            }
        }
        else {
            // With no font or width set, wrapMessage returns null and the line is stored
            // unwrapped.
            vector.addElement((Object)s5);
        }
        // keep only the newest 45 lines
        final int size;
        // For example, 50 lines are cut to 45 by removing the 5 oldest from the front.
        if ((size = vector.size()) > 45) {
            for (int j = 0; j < size - 45; ++j) {
                vector.removeElementAt(0);
            }
        }
        this.contactMessages.put(s, vector);
    }

    public final int getUnreadCount(final String s) {
        Object o;
        if (s.indexOf("@rooms") != -1) {
            o = this.roomUnreadCounts.get(s);
        }
        else {
            o = this.unreadCounts.get(s);
        }
        if (o != null) {
            return (int)(Integer)o;
        }
        // -1 means nothing is recorded as unread for this id, which is different from a count of
        // zero.
        return -1;
    }

    public final boolean hasUnreadRooms() {
        return this.roomUnreadCounts.size() > 0;
    }

    public final boolean isRoomJoined(final String s) {
        if (s.indexOf("@") == -1) {
            // A bare room name is matched as "name@rooms".
            return this.roomUnreadCounts.containsKey(s + "@rooms");
        }
        return this.roomUnreadCounts.containsKey(s);
    }

    public final boolean hasUnreadMessages() {
        return this.unreadCounts.size() > 0;
    }

    /**
     * True when any contact with unread messages belongs to group s; a null s always gives false.
     */
    public final boolean hasUnreadFrom(final String s) {
        final Enumeration keys;
        for (Enumeration keys2 = (keys = this.unreadCounts.keys()); keys.hasMoreElements(); ) {
            final String[] groupsContaining = Roster.getInstance().groupsContaining((String)keys2.nextElement());
            if (s != null) {
                for (int i = 0; i < groupsContaining.length; ++i) {
                    if (s.equals(groupsContaining[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean hasHistory(final String s) {
        return this.contactMessages.containsKey(s);
    }

    public final boolean hasUnreadFor(final String s) {
        return this.unreadCounts.containsKey(s);
    }

    public final void clearUnread(final String s) {
        if (s.indexOf("@rooms") != -1) {
            this.roomUnreadCounts.remove(s);
            return;
        }
        this.unreadCounts.remove(s);
    }

    public final Vector getMessages(final String s) {
        if (this.contactMessages.containsKey(s)) {
            return (Vector)this.contactMessages.get(s);
        }
        return new Vector();
    }

    public final void removeConversation(final String s) {
        final Roster instance;
        final Roster roster = instance = Roster.getInstance();
        this.contactMessages.remove(s);
        // A contact in the "temp" group is dropped from the roster along with its history, and the
        // ungrouped members are re-sorted. A room is not in the roster.
        if (instance.indexOfRecord(s) != -1 && instance.getRecord(instance.indexOfRecord(s)).isExcluded()) {
            roster.removeRecord(roster.indexOfRecord(s));
            roster.sortRecords();
            roster.sortGroupMembers(roster.indexOfGroup(""));
        }
        this.unreadCounts.remove(s);
        this.roomUnreadCounts.remove(s);
    }

    // Splits a message into lines that fit lineWidth; smileys are measured as fixed-width icons.
    private Vector wrapMessage(final String s) {
        if (this.font == null || this.lineWidth <= 0) {
            return null;
        }
        // Width starts at 2 as a left margin; a width of exactly 2 means the current line is
        // empty.
        int stringWidth = 2;
        boolean b = false;
        String s2 = s;
        final Vector<String> vector = new Vector<String>();
        String s3 = "";
        String string = "";
        boolean b2 = false;
        while (!b) {
            if (s3 == "") {
                if (!findSmiley(s2).equals("") && s2.indexOf(findSmiley(s2)) == 0) {
                    s3 = s2.substring(0, s2.indexOf(findSmiley(s2)) + findSmiley(s2).length());
                }
                else {
                    int index;
                    if ((index = s2.indexOf(" ")) == -1) {
                        index = s2.length();
                    }
                    if (containsSmiley(s2) && s2.indexOf(findSmiley(s2)) < index) {
                        s3 = s2.substring(0, s2.indexOf(findSmiley(s2)));
                    }
                    else if (s2.indexOf(" ") != -1) {
                        s3 = s2.substring(0, s2.indexOf(" "));
                    }
                    else {
                        s3 = s2.substring(0, s2.length());
                    }
                }
            }
            int n;
            if (containsSmiley(s3)) {
                // A token holding a smiley is measured as 26 pixels wide instead of by its text.
                n = stringWidth + 26;
            }
            else {
                n = stringWidth + this.font.stringWidth(s3);
            }
            if (n >= this.lineWidth) {
                if (stringWidth == 2) {
                    // a single word wider than the line is cut where it overflows
                    for (int i = 0; i <= s3.length(); ++i) {
                        if (this.font.substringWidth(s3, 0, i) + stringWidth >= this.lineWidth) {
                            if (!b2) {
                                b2 = containsSmiley(string);
                            }
                            stringWidth = 2;
                            // i is stepped back one so the cut piece fits within the line, and the
                            // rest of the word is tried again on a new line.
                            final String substring = s3.substring(0, --i);
                            s3 = s3.substring(i);
                            vector.addElement(substring);
                            string = "";
                            break;
                        }
                    }
                    continue;
                }
                // The word does not fit on this line, so the line is emitted and the same word is
                // retried on an empty line.
                s3 = "";
                stringWidth = 2;
                vector.addElement(string);
                if (!b2) {
                    b2 = containsSmiley(string);
                }
                string = "";
            }
            else {
                string += s3;
                if (containsSmiley(s3)) {
                    stringWidth += 16;
                }
                if (containsSmiley(s2) && s2.indexOf(findSmiley(s2)) == 0) {
                    s2 = s2.substring(s2.indexOf(findSmiley(s2)) + findSmiley(s2).length());
                }
                else {
                    int n2;
                    if ((n2 = s2.indexOf(" ")) == -1) {
                        n2 = s2.length();
                    }
                    if (containsSmiley(s2) && s2.indexOf(findSmiley(s2)) < n2) {
                        s2 = s2.substring(s2.indexOf(findSmiley(s2)));
                        stringWidth += this.font.stringWidth(s3);
                    }
                    else if (s2.indexOf(" ") == -1) {
                        // The last word ends the loop and flushes the line that is being built.
                        b = true;
                        vector.addElement(string);
                        if (!b2) {
                            b2 = containsSmiley(string);
                        }
                        string = "";
                    }
                    else {
                        string += " ";
                        stringWidth += this.font.stringWidth(s3 + " ");
                        s2 = s2.substring(s2.indexOf(" ") + 1);
                    }
                }
                s3 = "";
            }
        }
        return vector;
    }

    // Returns the smiley that occurs first in the text, or "" if there is none.
    public static String findSmiley(final String s) {
        String s2 = "";
        int length = s.length();
        // Each check looks for a smiley that starts earlier than the best one found so far; length
        // holds that earliest position.
        if (s.indexOf(":)") < length) {
            int index2;
            // When ":)" first occurs at the start of ":))", the longer form is taken so one smiley
            // is not split into two.
            if ((index2 = s.indexOf(":)")) == s.indexOf(":))")) {
                if ((index2 = s.indexOf(":))")) != -1) {
                    length = index2;
                    s2 = ":))";
                }
            }
            else if (index2 != -1) {
                length = index2;
                s2 = ":)";
            }
        }
        if (s.indexOf(":(") < length) {
            int index3;
            if ((index3 = s.indexOf(":(")) == s.indexOf(":((")) {
                if ((index3 = s.indexOf(":((")) != -1) {
                    s2 = ":((";
                    length = index3;
                }
            }
            else if (index3 != -1) {
                length = index3;
                s2 = ":(";
            }
        }
        int index;
        if (s.indexOf(":-O") < length && (index = s.indexOf(":-O")) != -1) {
            length = index;
            s2 = ":-O";
        }
        if (s.indexOf(":-o") < length && (index = s.indexOf(":-o")) != -1) {
            length = index;
            s2 = ":-o";
        }
        if (s.indexOf(":-/") < length && (index = s.indexOf(":-/")) != -1) {
            length = index;
            s2 = ":-/";
        }
        if (s.indexOf(":d") < length && (index = s.indexOf(":d")) != -1) {
            length = index;
            s2 = ":d";
        }
        if (s.indexOf(":D") < length && (index = s.indexOf(":D")) != -1) {
            length = index;
            s2 = ":D";
        }
        // "X-(" is checked last, and length is not updated because no later check needs it.
        if (s.indexOf("X-(") < length && (index = s.indexOf("X-(")) != -1) {
            s2 = "X-(";
        }
        return s2;
    }

    public static boolean containsSmiley(final String s) {
        return s.indexOf(":)") != -1 || s.indexOf(":(") != -1 || s.indexOf(":-O") != -1 || s.indexOf(":-o") != -1 || s.indexOf(":-/") != -1 || s.indexOf(":((") != -1 || s.indexOf(":))") != -1 || s.indexOf(":d") != -1 || s.indexOf(":D") != -1 || s.indexOf("X-(") != -1;
    }
}
