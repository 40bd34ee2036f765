/*
 * Keeps each conversation's display lines in memory, keyed by conversation id, and tracks unread
 * state in two tables: one for ids containing "@rooms" and one for all other ids. addMessage
 * formats a line and wraps it to lineWidth pixels with wrapMessage when font and lineWidth are
 * set. It then records an unread count, appends the lines and trims the history to 45. wrapMessage
 * relies on findSmiley and containsSmiley so that smileys are measured as fixed-width icons rather
 * than as text. One shared instance is reached through getInstance, and callers read the stored
 * Vectors through getMessages.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ChatHistory
{
    /**
     * Maps a conversation id to the Vector of its line Strings; addMessage keeps each Vector at 45
     * entries or fewer.
     */
    public Hashtable contactMessages;
    /**
     * Maps a contact id to an Integer count; hasUnreadMessages, hasUnreadFor and hasUnreadFrom
     * test only whether a key is present.
     */
    public Hashtable unreadCounts;
    public Hashtable roomUnreadCounts;
    private static ChatHistory instance;
    /**
     * Matched against senders case-insensitively and after trimming, so lines from "you " are
     * treated as own lines.
     */
    public String myAlias;
    /**
     * wrapMessage needs this to be non-null and lineWidth to be above zero; until both are set,
     * lines are stored unwrapped.
     */
    public Font font;
    public int lineWidth;

    public ChatHistory() {
        this.myAlias = "You";
        this.contactMessages = new Hashtable();
        this.unreadCounts = new Hashtable();
        this.roomUnreadCounts = new Hashtable();
    }

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static ChatHistory getInstance() {
        if (ChatHistory.instance == null) {
            ChatHistory.instance = new ChatHistory();
        }
        return ChatHistory.instance;
    }

    /**
     * Adds a line from sender to the conversation with the given id; unread tells whether to count it
     * as unread, and timestamp is optional.
     */
    public final void addMessage(final String id, final String sender, final String text, final boolean unread, final String timestamp) {
        Vector lines;
        // An existing Vector is appended to in place, so a Vector obtained earlier from
        // getMessages shows the new lines too.
        if (this.contactMessages.containsKey(id)) {
            lines = (Vector)this.contactMessages.get(id);
        }
        else {
            lines = new Vector();
        }
        String line = null;
        // Own lines always use myAlias and ignore the timestamp; other senders get their name from
        // Roster's resolveName.
        if (sender.toLowerCase().trim().equals(this.myAlias.toLowerCase().trim())) {
            line = "<" + this.myAlias + "> " + text;
        }
        else {
            String senderName = Roster.getInstance().resolveName(sender);
            // a non-empty timestamp replaces the sender's name with its hh:mm part
            if (timestamp.length() > 0) {
                // The timestamp must then have at least 13 characters; characters 9–10 and 11–12
                // are joined with a colon, so one holding "1430" there shows "<14:30>".
                senderName = timestamp.substring(9, 11) + ":" + timestamp.substring(11, 13);
            }
            line = "<" + senderName + "> " + text;
        }
        // A null result means there is no font or width yet; the whole line is then stored as one
        // entry and no unread count is recorded.
        final Vector wrapped = this.wrapMessage(line);
        if (wrapped != null) {
            if (unread) {
                // The count is half the wrapped lines, rounded down, plus the lines already
                // stored: 10 stored lines and a message that wraps to 3 give 1 + 10 = 11.
                final int unreadLines = wrapped.size() / 2;
                if (id.indexOf("@rooms") != -1) {
                    // Only the first unread message sets the count; later unread messages leave it
                    // alone until clearUnread or removeConversation drops the entry.
                    if (!this.roomUnreadCounts.containsKey(id)) {
                        this.roomUnreadCounts.put(id, new Integer(unreadLines + lines.size()));
                    }
                }
                else if (!this.unreadCounts.containsKey(id)) {
                    this.unreadCounts.put(id, new Integer(unreadLines + lines.size()));
                }
            }
            for (int i = 0; i < wrapped.size(); ++i) {
                lines.addElement(wrapped.elementAt(i));
            }
        }
        else {
            lines.addElement(line);
        }
        // keep only the newest 45 lines
        final int size = lines.size();
        // Oldest lines go first: 43 stored lines plus 5 new ones make 48, so the loop removes 3
        // from the front.
        if (size > 45) {
            for (int j = 0; j < size - 45; ++j) {
                lines.removeElementAt(0);
            }
        }
        // Needed for a new Vector; for an existing one it stores the same object again.
        this.contactMessages.put(id, lines);
    }

    /**
     * Returns -1 when there is no entry, which differs from a stored 0: an unread one-line message
     * into an empty history stores 1 / 2 + 0 = 0.
     */
    public final int getUnreadCount(final String id) {
        Object count;
        if (id.indexOf("@rooms") != -1) {
            count = this.roomUnreadCounts.get(id);
        }
        else {
            count = this.unreadCounts.get(id);
        }
        if (count != null) {
            return ((Integer)count).intValue();
        }
        return -1;
    }

    public final boolean hasUnreadRooms() {
        return this.roomUnreadCounts.size() > 0;
    }

    public final boolean isRoomJoined(final String room) {
        if (room.indexOf("@") == -1) {
            return this.roomUnreadCounts.containsKey(room + "@rooms");
        }
        return this.roomUnreadCounts.containsKey(room);
    }

    public final boolean hasUnreadMessages() {
        return this.unreadCounts.size() > 0;
    }

    /**
     * True when any contact with unread messages belongs to the given group; a null group always gives false.
     */
    public final boolean hasUnreadFrom(final String group) {
        // Asks Roster for the groups of each contact with unread messages and stops at the first
        // group that matches.
        for (Enumeration keys = this.unreadCounts.keys(); keys.hasMoreElements(); ) {
            final String[] groupsContaining = Roster.getInstance().groupsContaining((String)keys.nextElement());
            if (group != null) {
                for (int i = 0; i < groupsContaining.length; ++i) {
                    if (group.equals(groupsContaining[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean hasHistory(final String id) {
        return this.contactMessages.containsKey(id);
    }

    /**
     * Reads only the contact table, and addMessage never puts a room id there, so a room id always
     * gives false here.
     */
    public final boolean hasUnreadFor(final String id) {
        return this.unreadCounts.containsKey(id);
    }

    public final void clearUnread(final String id) {
        if (id.indexOf("@rooms") != -1) {
            this.roomUnreadCounts.remove(id);
            return;
        }
        this.unreadCounts.remove(id);
    }

    /**
     * An unknown id gets a new empty Vector that is not stored, so adding to it creates no
     * history; a known id gets the stored Vector itself.
     */
    public final Vector getMessages(final String id) {
        if (this.contactMessages.containsKey(id)) {
            return (Vector)this.contactMessages.get(id);
        }
        return new Vector();
    }

    /**
     * Both unread tables are cleared for the id, whichever kind of id it is.
     */
    public final void removeConversation(final String id) {
        final Roster roster = Roster.getInstance();
        this.contactMessages.remove(id);
        // A contact with the "temp" subscription is dropped from the roster along with its history, and the
        // ungrouped members are re-sorted. A room is not in the roster.
        if (roster.indexOfRecord(id) != -1 && roster.getRecord(roster.indexOfRecord(id)).isExcluded()) {
            roster.removeRecord(roster.indexOfRecord(id));
            roster.sortRecords();
            roster.sortGroupMembers(roster.indexOfGroup(""));
        }
        this.unreadCounts.remove(id);
        this.roomUnreadCounts.remove(id);
    }

    // Splits a message into lines that fit lineWidth; smileys are measured as fixed-width icons.
    private Vector wrapMessage(final String message) {
        // null tells addMessage to store the line as it is.
        if (this.font == null || this.lineWidth <= 0) {
            return null;
        }
        // Pixels already used on the current line; the count restarts at 2 for each new line.
        int width = 2;
        boolean done = false;
        String rest = message;
        final Vector lines = new Vector();
        String word = "";
        String line = "";
        while (!done) {
            // A new token is read only after the previous one was placed or its line flushed;
            // after a cut, the rest of a long word stays in word and is measured again.
            if (word == "") {
                // A token is a smiley at the start of rest, or else the text up to the first space
                // or up to an earlier smiley. For example, "hi:)there" gives "hi", then ":)", then
                // "there", all on one line if they fit.
                if (!findSmiley(rest).equals("") && rest.indexOf(findSmiley(rest)) == 0) {
                    word = rest.substring(0, rest.indexOf(findSmiley(rest)) + findSmiley(rest).length());
                }
                else {
                    int wordEnd;
                    if ((wordEnd = rest.indexOf(" ")) == -1) {
                        wordEnd = rest.length();
                    }
                    if (containsSmiley(rest) && rest.indexOf(findSmiley(rest)) < wordEnd) {
                        word = rest.substring(0, rest.indexOf(findSmiley(rest)));
                    }
                    else if (rest.indexOf(" ") != -1) {
                        word = rest.substring(0, rest.indexOf(" "));
                    }
                    else {
                        word = rest.substring(0, rest.length());
                    }
                }
            }
            int newWidth;
            // A token holding a smiley is measured as 26 pixels; text is measured with the font.
            if (containsSmiley(word)) {
                newWidth = width + 26;
            }
            else {
                newWidth = width + this.font.stringWidth(word);
            }
            // With nothing on the line yet, the token is cut. Otherwise the line is flushed and,
            // since rest has not moved, the same token is read again onto a fresh line.
            if (newWidth >= this.lineWidth) {
                if (width == 2) {
                    // a single word wider than the line is cut where it overflows
                    for (int i = 0; i <= word.length(); ++i) {
                        if (this.font.substringWidth(word, 0, i) + width >= this.lineWidth) {
                            width = 2;
                            final String piece = word.substring(0, --i);
                            word = word.substring(i);
                            lines.addElement(piece);
                            line = "";
                            break;
                        }
                    }
                    // Skips clearing word so the remainder is measured next; rest still holds the
                    // whole word and is moved past it once the remainder fits.
                    continue;
                }
                word = "";
                width = 2;
                lines.addElement(line);
                line = "";
            }
            else {
                line += word;
                if (containsSmiley(word)) {
                    width += 16;
                }
                // Moves rest past the placed token in one of three ways. It skips a leading
                // smiley, stops at a smiley that follows text (adding no space), or moves past the
                // next space, which also adds a space to the line.
                if (containsSmiley(rest) && rest.indexOf(findSmiley(rest)) == 0) {
                    rest = rest.substring(rest.indexOf(findSmiley(rest)) + findSmiley(rest).length());
                }
                else {
                    int wordEnd;
                    if ((wordEnd = rest.indexOf(" ")) == -1) {
                        wordEnd = rest.length();
                    }
                    if (containsSmiley(rest) && rest.indexOf(findSmiley(rest)) < wordEnd) {
                        rest = rest.substring(rest.indexOf(findSmiley(rest)));
                        width += this.font.stringWidth(word);
                    }
                    else if (rest.indexOf(" ") == -1) {
                        // Reached only for the final token, so this is the only place the loop
                        // ends; the last line is flushed here.
                        done = true;
                        lines.addElement(line);
                        line = "";
                    }
                    else {
                        line += " ";
                        width += this.font.stringWidth(word + " ");
                        rest = rest.substring(rest.indexOf(" ") + 1);
                    }
                }
                word = "";
            }
        }
        return lines;
    }

    // Returns the smiley that occurs first in the text, or "" if there is none.
    public static String findSmiley(final String text) {
        String smiley = "";
        int earliest = text.length();
        // Each check looks for a smiley that starts earlier than the best one found so far; earliest
        // holds that position.
        if (text.indexOf(":)") < earliest) {
            int at;
            // When the first ":)" starts a ":))", the longer smiley wins: "a:))" gives ":))",
            // while "a:) b:))" gives ":)" at index 1. Both indexes are -1 when absent, which the
            // inner check rejects.
            if ((at = text.indexOf(":)")) == text.indexOf(":))")) {
                if ((at = text.indexOf(":))")) != -1) {
                    earliest = at;
                    smiley = ":))";
                }
            }
            else if (at != -1) {
                earliest = at;
                smiley = ":)";
            }
        }
        if (text.indexOf(":(") < earliest) {
            int at;
            if ((at = text.indexOf(":(")) == text.indexOf(":((")) {
                if ((at = text.indexOf(":((")) != -1) {
                    smiley = ":((";
                    earliest = at;
                }
            }
            else if (at != -1) {
                earliest = at;
                smiley = ":(";
            }
        }
        int at;
        // The -1 of a missing smiley also passes the "<" test, so each check also needs at != -1.
        if (text.indexOf(":-O") < earliest && (at = text.indexOf(":-O")) != -1) {
            earliest = at;
            smiley = ":-O";
        }
        if (text.indexOf(":-o") < earliest && (at = text.indexOf(":-o")) != -1) {
            earliest = at;
            smiley = ":-o";
        }
        if (text.indexOf(":-/") < earliest && (at = text.indexOf(":-/")) != -1) {
            earliest = at;
            smiley = ":-/";
        }
        if (text.indexOf(":d") < earliest && (at = text.indexOf(":d")) != -1) {
            earliest = at;
            smiley = ":d";
        }
        if (text.indexOf(":D") < earliest && (at = text.indexOf(":D")) != -1) {
            earliest = at;
            smiley = ":D";
        }
        // "X-(" is checked last, and earliest is not updated because no later check needs it.
        if (text.indexOf("X-(") < earliest && (at = text.indexOf("X-(")) != -1) {
            smiley = "X-(";
        }
        return smiley;
    }

    /**
     * True exactly when findSmiley returns a non-empty string, since it tests for the same
     * smileys.
     */
    public static boolean containsSmiley(final String text) {
        return text.indexOf(":)") != -1 || text.indexOf(":(") != -1 || text.indexOf(":-O") != -1 || text.indexOf(":-o") != -1 || text.indexOf(":-/") != -1 || text.indexOf(":((") != -1 || text.indexOf(":))") != -1 || text.indexOf(":d") != -1 || text.indexOf(":D") != -1 || text.indexOf("X-(") != -1;
    }
}
