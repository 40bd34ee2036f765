/*
 * Runs the client side of a pipe-separated text protocol. Outgoing requests go out as text through
 * the shared ServerConnection; incoming packets are fed to handleIncoming, which decodes them,
 * updates the Roster and ChatHistory singletons and then calls the abstract on... hooks that a
 * subclass implements. connectAndWait has to succeed before login, because the CONNECTSUCCESS
 * reply supplies the domain that login, addFriend and the other id builders append. The first
 * ROSTER reply triggers an account check whose RADIUS answer sets accountStatus, and most senders
 * refuse to send until it is "A". A second, static channel sends and receives text messages on
 * smsPort to confirm a phone number with a random token.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public abstract class SmsChatClient
    implements MessageListener {
    /**
     * Filled from the CONNECTSUCCESS reply. It is appended to bare ids, so "bob" becomes "bob@"
     * plus this value, and it is used to address the infobot.
     */
    public String domain;
    /**
     * Set by login only for the "yb" network; MUC handling compares sender ids against it to tell
     * the user's own room messages apart.
     */
    public String jid = "";
    public String phoneNumber;
    /**
     * Shared by startListening, sendSmsToken and handleSms: the token is sent to this port, and
     * handleSms cuts the sender number at ":" followed by it.
     */
    public static int smsPort = 33033;
    /**
     * False until the first ROSTER reply; closeConnection resets it so the next roster after
     * reconnecting runs the first-load steps again.
     */
    public boolean rosterLoaded = false;
    /**
     * Start time of the 60-second connect timeout checked by the wait thread in connectAndWait.
     */
    public long lastActivityTime;
    /**
     * Starts at "E", so until a RADIUS CHECKUSER reply sets "A", only messages to the infobot go
     * out and every other gated sender shows "Sorry, account not active".
     */
    public String accountStatus = "E";
    // Read by the connect wait thread in a tight loop, so it must be seen across threads.
    private volatile boolean waiting = false;
    /**
     * Opened by startListening; sendSms's worker, disconnect and closeConnection all use it, so
     * startListening has to run first.
     */
    public static MessageConnection smsConnection = null;
    /**
     * Holds pairs in order: an address, then its message text; the worker always removes two
     * elements at a time.
     */
    public static Vector pendingSms;
    // Static like smsConnection: the controller listening on it checks the token that the current
    // controller sent.
    public static String expectedPayload = "";

    /**
     * @description  Creates a new SmsChatClient instance
     */
    public SmsChatClient() {
        // No instance receives packets until connectAndWait installs itself as the listener.
        ServerConnection.getInstance().listener = null;
    }

    /**
     * Decodes one packet and dispatches on its type. The first token is a marker: for "G" the
     * bytes after it are gzip-inflated and the type is the first token of the inflated text;
     * otherwise the type is the next token of the original string. Each branch reads its fields in
     * a fixed order, so a changed server format shifts every later field. Types not listed go to
     * onParsed, and a non-numeric count in ROSTER surfaces as an exception to the caller.
     */
    public final void handleIncoming(byte[] data)
        throws Exception {
        ServerConnection connection = ServerConnection.getInstance();
        String packetString = new String(data);
        TokenReader tr = new TokenReader();
        String type = TokenReader.nextToken(tr, packetString);
        if (type.equals("G")) {
            // the rest of the packet after the first token is compressed
            ByteArrayInputStream instream = new
                ByteArrayInputStream(data, tr.readPos, data.length - tr.readPos);
            // Copies the compressed tail byte by byte, from the reader's position to the end of
            // data, so the inflater gets only the payload without the marker.
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            for (int i = 0; i < data.length - tr.readPos; i++) {
                outstream.write(instream.read());
            }
            byte[] output = GzipInflater.inflate(outstream.
                                                            toByteArray());
            packetString = new String(output);
            // A fresh reader is needed because the inflated text is a new string starting at
            // offset zero.
            tr = new TokenReader();
        }
        type = TokenReader.nextToken(tr, packetString);
        System.out.println("Response:" + packetString);
        if (type.equals("CONNECTSUCCESS")) {
            domain = TokenReader.nextToken(tr, packetString);
            // Ends both wait loops in connectAndWait, which then returns according to
            // connection.isConnected().
            waiting = false;
            return;
        }
        else if (type.equals("CREATESUCCESS")) {
            return;
        }
        else if (type.equals("CREATEFAILED")) {
            return;
        }
        else if (type.equals("ROSTER")) {
            ContactInfo ci;
            // The packet carries the whole roster, so old records are dropped before it is
            // rebuilt.
            Roster.getInstance().clearRecords();
            // Layout: group count, then per group a name and a contact count, then per contact
            // four tokens: id, nickname, status, subscription.
            int nGroups = Integer.
                parseInt(TokenReader.nextToken(tr, packetString));
            for (int i = 0; i < nGroups; i++) {
                String groupName = TokenReader.nextToken(tr, packetString);
                int nContacts = Integer.
                    parseInt(TokenReader.nextToken(tr, packetString));
                for (int j = 0; j < nContacts; j++) {
                    String jid = TokenReader.nextToken(tr, packetString);
                    String nickname = TokenReader.
                        nextToken(tr, packetString);
                    String status = TokenReader.
                        nextToken(tr, packetString);
                    String subscription = TokenReader.
                        nextToken(tr, packetString);
                    // Drops the resource part, e.g. "a@b/phone" becomes "a@b", so one record
                    // exists per bare id.
                    if (jid.indexOf("/") != -1) {
                        jid = jid.substring(0, jid.indexOf("/"));
                    }
                    String custom = "";
                    String shortStatus;
                    // A status such as "AWAY(at lunch)" splits into shortStatus "AWAY" and custom
                    // "at lunch"; custom runs up to but not including the last character, which is
                    // taken to be ")".
                    if (status.indexOf("(") != -1) {
                        custom = status.substring(status.indexOf("(") +
                            1, status.length() - 1);
                        shortStatus = status.substring(0,
                            status.indexOf("("));
                    }
                    else {
                        shortStatus = status;
                    }
                    // Goes through updateContact, so each contact here is tagged with network
                    // "yB".
                    updateContact(jid, nickname,
                        status, subscription, groupName);
                    ci = Roster.getInstance().getRecord(Roster.getInstance().indexOfRecord(jid));
                    // If the server says the contact is on but the record still reports OFFLINE,
                    // the default resource gets the status rebuilt as "SHORT(custom)"; a plain
                    // "ONLINE" becomes "ONLINE()".
                    if (!shortStatus.equals("OFFLINE") &&
                        ci.getStatus().equals("OFFLINE")) {
                        ci.setStatus("", shortStatus + "(" +
                            custom +
                            ")");
                    }
                }
            }
            // Every group is re-sorted once after all contacts are in, rather than after each
            // insert.
            for (int i = 0; i < Roster.getInstance().groupCount(); i++) {
                Roster.getInstance().sortGroupMembers(i);
            }
            // Only the first roster asks the infobot for the account check, whose RADIUS reply
            // sets accountStatus; later rosters just show an alert.
            if (!rosterLoaded) {
                rosterLoaded = true;
                sendChat("infobot@infobot." + domain,
                    "RADIUSCHECKUSER");
                onRosterLoaded();
            }
            else {
                showAlert("Roster updated!", false);
            }
            onRosterChanged();
            return;
        }
        else if (type.equals("ONLINEFRIENDS")) {
            String jid;
            // Fields: an ignored token, the id with optional resource, the status, and another
            // ignored token.
            String toss = TokenReader.nextToken(tr, packetString);
            jid = TokenReader.nextToken(tr, packetString);
            String status = TokenReader.
                nextToken(tr, packetString);
            toss = TokenReader.nextToken(tr, packetString);
            String custom = "";
            String resource = "";
            if (jid.indexOf("/") != -1) {
                resource = jid.substring(jid.indexOf("/") + 1);
                jid = jid.substring(0, jid.indexOf("/"));
            }
            if (status.indexOf("(") != -1) {
                custom = status.substring(status.indexOf("(") + 1,
                    status.length() - 1);
                status = status.substring(0, status.indexOf("("));
            }
            if (Roster.getInstance().indexOfRecord(jid) != -1) {
                ContactInfo ci =
                    Roster.getInstance().getRecord(Roster.getInstance().indexOfRecord(jid));
                // With a resource, the default slot is set OFFLINE and the status is stored under
                // that resource, so presence is tracked per resource.
                if ( (resource != null) && !resource.equals("")) {
                    ci.setStatus("", "OFFLINE");
                    ci.setStatus(resource, status + "(" +
                        custom + ")");
                }
                else {
                    // Without a resource, an online status always overwrites; OFFLINE is only
                    // written when the record does not already report OFFLINE.
                    if (!status.equals("OFFLINE")) {
                        ci.setStatus("", status + "(" +
                            custom + ")");
                    }
                    else if (status.equals("OFFLINE") &&
                        !ci.getStatus().equals("OFFLINE")) {
                        ci.setStatus("", "OFFLINE");
                    }
                }
                if ( (jid.indexOf("/") != -1) &&
                    ci.getStatus().equals("OFFLINE")) {
                    Roster.getInstance().removeFromGroup(Roster.getInstance().indexOfGroup("My Resources"), jid);
                    Roster.getInstance().removeRecord(Roster.getInstance().indexOfRecord(jid));
                }
                // Re-sorts all records and then only the groups containing this id; a null from
                // groupsContaining skips the loop.
                Roster.getInstance().sortRecords();
                String[] groupList;
                if ( (groupList = Roster.getInstance().groupsContaining(jid)) != null) {
                    for (int i = 0; i < groupList.length; i++) {
                        Roster.getInstance().sortGroupMembers( Roster.getInstance().indexOfGroup(groupList[i]));
                    }
                }
            }
            // Called even when the id is not in the roster.
            onPresenceChanged(jid);
            return;
        }
        else if (type.equals("SUBREQ")) {
            String sender;
            String senderLower;
            sender = TokenReader.nextToken(tr, packetString);
            // The id is lowercased and stripped of its resource before the hook sees it; the
            // second token is passed as the name argument.
            senderLower = sender.toLowerCase();
            if (senderLower.indexOf("/") != -1) {
                senderLower = senderLower.substring(0,
                    senderLower.indexOf("/"));
            }
            String body = TokenReader.nextToken(tr, packetString);
            onSubscriptionRequest(senderLower, body);
        }
        else if (type.equals("SENDMSG")) {
            String subtype = TokenReader.nextToken(tr, packetString);
            if (subtype.equals("INFO")) {
                String info = TokenReader.nextToken(tr, packetString);
                // Only the exact text "Login Failed!" goes to onLoginFailed; any other info text,
                // including other login failure wording, is shown as a non-blocking alert.
                if (info.equals("Login Failed!")) {
                    onLoginFailed();
                }
                else if (info.indexOf("Login Failed") == -1) {
                    showAlert(info, false);
                }
                else {
                    showAlert(info, false);
                }
            }
            return;
        }
        else if (type.equals("RETMSG")) {
            String subtype;
            subtype = TokenReader.nextToken(tr, packetString);
            if (subtype.equals("CHAT")) {
                String jid = null;
                String realname = null;
                // Fields in order: time, sender id, body, nickname, real name; the nickname token
                // is read only to move past it.
                String time = TokenReader.
                    nextToken(tr, packetString);
                jid = TokenReader.nextToken(tr, packetString);
                String body = TokenReader.nextToken(tr, packetString);
                String nickname = TokenReader.
                    nextToken(tr, packetString).trim();
                realname = TokenReader.nextToken(tr, packetString);
                if (jid.indexOf("/") != -1) {
                    jid = jid.substring(0, jid.indexOf("/"));
                }
                // An empty real name is replaced from the roster before the message is stored, so
                // the history shows a display name.
                if (realname.equals("")) {
                    realname = Roster.getInstance().resolveName(jid);
                }
                // Stored as an incoming message (true) with the server-supplied time.
                ChatHistory.getInstance().addMessage(jid, realname, body, true, time);
                if (realname.equals("")) {
                    realname = Roster.getInstance().resolveName(jid);
                }
                onChatMessage(jid);
                SoundPlayer.getInstance().playMusic();
            }
            else if (subtype.equals("SMS")) {}
            return;
        }
        else if (type.equals("CHANGEHOST")) {
            String host = TokenReader.nextToken(tr, packetString);
            // Persisted so a later connection can use the new host; CHANGEPORT below only consumes
            // its token.
            Settings.getInstance().putSetting("host", host);
            return;
        }
        else if (type.equals("CHANGEPORT")) {
            String port = TokenReader.nextToken(tr, packetString);
            return;
        }
        else if (type.equals("ROSTERGROUP")) {
            int contactCount;
            String groupName = TokenReader.nextToken(tr, packetString);
            String network = TokenReader.nextToken(tr, packetString);
            // Two layouts are accepted: name, network, count; or name, count. If the third token
            // is not a number, the second token is taken as the count and the network is derived
            // from the group name, e.g. "MSN" gives "M"; other names keep the count text as the
            // network.
            try {
                contactCount = Integer.parseInt(TokenReader.
                    nextToken(tr, packetString));
            }
            catch (NumberFormatException nfe) {
                contactCount = Integer.parseInt(network);
                if (groupName.equals("YAHOO!")) {
                    network = "Y";
                }
                else if (groupName.equals("MSN")) {
                    network = "M";
                }
                else if (groupName.equals("GOOGLE")) {
                    network = "G";
                }
            }
            // A non-empty group without a name is stored under "YehBA*", the same default group
            // addOrUpdateContact uses.
            if ( (contactCount > 0) && (groupName.equals(""))) {
                groupName = "YehBA*";
            }
            for (int i = 0; i < contactCount; i++) {
                String jid = TokenReader.nextToken(tr, packetString);
                String nickname = TokenReader.
                    nextToken(tr, packetString);
                String status = TokenReader.
                    nextToken(tr, packetString);
                String subscription = TokenReader.
                    nextToken(tr, packetString);
                if (jid.indexOf("/") != -1) {
                    jid = jid.substring(0, jid.indexOf("/"));
                }
                // Unlike ROSTER, contacts are merged into existing records instead of clearing the
                // roster first.
                addOrUpdateContact(jid, nickname,
                    status, subscription, groupName, network);
                String custom = "";
                String shortStatus;
                if (status.indexOf("(") != -1) {
                    custom = status.substring(status.indexOf("(") +
                        1, status.length() - 1);
                    shortStatus = status.substring(0,
                        status.indexOf("("));
                }
                else {
                    shortStatus = status;
                }
                ContactInfo ci = Roster.getInstance().getRecord(Roster.getInstance().indexOfRecord(jid));
                if (!shortStatus.equals("OFFLINE") &&
                    ci.getStatus().equals("OFFLINE")) {
                    ci.setStatus("", shortStatus + "(" +
                        custom +
                        ")");
                }
            }
            // A count of zero deletes the group locally; otherwise its network is recorded and its
            // members re-sorted.
            if (contactCount == 0) {
                Roster.getInstance().deleteGroup(Roster.getInstance().indexOfGroup(groupName));
            }
            else {
                Roster.getInstance().getGroup(Roster.getInstance().indexOfGroup(groupName)).network = network;
                Roster.getInstance().sortRecords();
                Roster.getInstance().sortGroupMembers(Roster.getInstance().indexOfGroup(groupName));
            }
            onRosterChanged();
            showAlert("Roster updated!", false);
            return;
        }
        else if (type.equals("MUC")) {
            String mucType = TokenReader.nextToken(tr, packetString);
            // Fields: room, sender id, body, nickname; a sender of "null" becomes empty, and an
            // empty nickname falls back to the sender id.
            if (mucType.equals("RETMSG")) {
                String room = TokenReader.nextToken(tr, packetString);
                String fromId = TokenReader.nextToken(tr, packetString);
                String body = TokenReader.nextToken(tr, packetString);
                if (fromId.equals("null")) {
                    fromId = "";
                }
                String nickname = TokenReader.
                    nextToken(tr, packetString);
                if (nickname.equals("")) {
                    nickname = fromId;
                }
                ChatHistory history = ChatHistory.getInstance();
                // When the sender matches jid, the message is stored as outgoing under the user's
                // alias and no sound plays.
                if (fromId.equals(jid)) {
                    // Room histories are keyed by the room name plus "@rooms" so they stay apart
                    // from one-to-one chats.
                    history.addMessage(room + "@rooms", history.myAlias, body, false, "");
                }
                else {
                    history.addMessage(room + "@rooms", nickname, body, true, "");
                    SoundPlayer.getInstance().playMusic();
                }
                onRoomMessage(room);
            }
            else if (mucType.equals("INVITE")) {
                String room = TokenReader.nextToken(tr, packetString);
                String from = TokenReader.
                    nextToken(tr, packetString);
                String nickname;
                // A "null" inviter (any case, surrounding spaces ignored) is passed through as is;
                // otherwise the roster resolves it to a display name.
                if (from.trim().toLowerCase().equals("null")) {
                    nickname = from;
                }
                else {
                    nickname = Roster.getInstance().resolveName(from);
                }
                onInvite(room, nickname);
            }
            else if (mucType.equals("JOIN")) {
                String room = TokenReader.nextToken(tr, packetString);
                String jid = TokenReader.nextToken(tr, packetString);
                // The nickname is read only to consume the field.
                String nickname = TokenReader.
                    nextToken(tr, packetString);
                onRoomJoin(room, jid);
            }
            else if (mucType.equals("LEAVE")) {
                String room = TokenReader.nextToken(tr,
                    packetString);
                String jid = TokenReader.nextToken(tr, packetString);
                onRoomLeave(room, jid);
            }
            else if (mucType.equals("ROOM")) {}
            return;
        }
        else if (type.equals("LOGOUT")) {
            // The socket is shut down before the subclass is told about the logout.
            connection.shutdown();
            onLogout();
            return;
        }
        else if (type.equals("RADIUS")) {
            String radiusType = TokenReader.
                nextToken(tr, packetString);
            if (radiusType.equals("CHECKUSER")) {
                // Fields: status letter, timestamp, extra text. Characters 0-3 of the timestamp
                // are the year, 4-5 the month, 6-7 the day, 9-10 the hour and 11-12 the minute;
                // character 8 is skipped.
                accountStatus = TokenReader.
                    nextToken(tr, packetString);
                String timestamp = TokenReader.
                    nextToken(tr, packetString);
                String more = TokenReader.
                    nextToken(tr, packetString);
                if (accountStatus.equals("E")) {
                    String year = timestamp.substring(0, 4);
                    String month = timestamp.substring(4, 6);
                    String day = timestamp.substring(6, 8);
                    String hour = timestamp.substring(9, 11);
                    String min = timestamp.substring(11, 13);
                    showAlert("Your account has expired last " +
                        month +
                        "/" + day + "/" +
                        year + "/ " + hour +
                        ":" + min, true);
                }
                else if (accountStatus.equals("A")) {
                    // "FREELOAD" in place of a timestamp means no expiry is shown; the extra text
                    // is shown only if non-empty.
                    if (timestamp.equals("FREELOAD")) {
                        if (more.length() > 0) {
                            showAlert(more, true);
                        }
                    }
                    else {
                        String year = timestamp.substring(0, 4);
                        String month = timestamp.substring(4, 6);
                        String day = timestamp.substring(6, 8);
                        String hour = timestamp.substring(9, 11);
                        String min = timestamp.substring(11, 13);
                        showAlert("Your account will expire on " +
                            month + "/" + day +
                            "/" + year + "/ " + hour +
                            ":" + min, true);
                    }
                }
                // Status "N" asks the infobot to sign the account up; sendChat lets infobot
                // messages through whatever the status.
                if (accountStatus.equals("N")) {
                    sendChat("infobot@infobot." + domain,
                        "RADIUSSIGNUP");
                }
            }
            return;
        }
        else {
            // Hands the subclass a fresh reader that has consumed one token of packetString, plus
            // the text itself.
            TokenReader.nextToken(tr = new TokenReader(), packetString);
            onParsed(tr, packetString);
            return;
        }
    }

    /**
     * Encodes with the platform default charset; every outgoing request goes through here.
     */
    public static void sendRaw(String packet) {
        ServerConnection.getInstance().send(packet.getBytes());
    }

    /**
     * Blocks the calling thread until CONNECTSUCCESS arrives, disconnect is called, or 60 seconds
     * pass since lastActivityTime, then reports whether the connection is up. A watcher thread
     * checks the timeout continuously while the caller polls the flag once a second. Because the
     * timeout is measured from lastActivityTime, updating that field while waiting extends it.
     */
    public final boolean connectAndWait(String host, int port) {
        final ServerConnection connection = ServerConnection.getInstance();
        waiting = true;
        lastActivityTime = System.currentTimeMillis();
        // The listener is set before connect so that the CONNECTSUCCESS reply reaches
        // handleIncoming.
        connection.listener = this;
        connection.connect(host, port);
        (new Thread() {
            public final void run() {
                ServerConnection connection = ServerConnection.getInstance();
                // Loops without sleeping until the flag clears; on timeout it clears the flag
                // itself, which also releases the caller's loop.
                while (waiting) {
                    if (System.currentTimeMillis() - lastActivityTime >=
                        60000) {
                        waiting = false;
                    }
                }
                System.out.println("Finish waiting");
                // If the wait ended without a connection, disconnect closes the SMS channel and
                // fires onConnectionClosed.
                if (!connection.isConnected()) {
                    disconnect();
                }
            }
        }).start();
        while (waiting) {
            try {
                Thread.sleep(1000);
                System.out.print(".");
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        if (connection.isConnected()) {
            return true;
        }
        else {
            return false;
        }
    }

    public final void checkConnection() {
        sendRaw("CHECKCON|3.1|");
    }

    public final void disconnect() {
        // Clearing the flag stops any connectAndWait in progress from waiting further.
        waiting = false;
        try {
            smsConnection.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        onConnectionClosed();
    }

    /**
     * Only the "yb" network (case-insensitive, trimmed) sends the extra trailing field, sets jid
     * from id and domain, and stores the password in Settings; other networks send just the
     * credentials. domain has to be set by CONNECTSUCCESS first.
     */
    public final void login(String network, String id, String pw) {
        if (network.toLowerCase().trim().equals("yb")) {
            sendRaw("XLOGIN|" + network + "|" + id + "|" + pw +
                "||j.0.0.1|");
            jid = (id + "@" + domain).toLowerCase();
            Settings.getInstance().putSetting("password", pw);
        }
        else {
            sendRaw("XLOGIN|" + network + "|" + id + "|" +
                pw + "||");
        }
    }

    /**
     * Unlike disconnect, this does not fire onConnectionClosed.
     */
    public void closeConnection() {
        ServerConnection connection = ServerConnection.getInstance();
        rosterLoaded = false;
        if (connection != null) {
            connection.shutdown();
        }
        try {
            smsConnection.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public abstract void onParsed(TokenReader tr, String packet);

    public abstract void onLogout();

    public abstract void onConnectionClosed();

    public abstract void showAlert(String message, boolean untilDismissed);

    /**
     * Roster-wide updates always tag contacts with network "yB".
     */
    public final void updateContact(String jid, String nickname, String status,
                                    String subscription, String group) {
        addOrUpdateContact(jid, nickname, status, subscription, group, "yB");
    }

    /**
     * Creates the record if the id is new; otherwise it overwrites only the non-null fields,
     * storing status under the default (empty) resource. A non-null group, with "" mapped to
     * "YehBA*", gets its network set and the id added to it.
     */
    private static void addOrUpdateContact(String jid, String nickname,
                                           String status,
                                           String subscription, String group,
                                           String network) {
        ContactInfo ci;
        Roster r = Roster.getInstance();
        if (r.indexOfRecord(jid) == -1) {
            r.addRecord(jid, nickname, status, subscription);
        }
        else {
            ci = r.getRecord(r.indexOfRecord(jid));
            if (nickname != null) {
                ci.nickname = nickname;
            }
            if (status != null) {
                ci.setStatus("", status);
            }
            if (subscription != null) {
                ci.subscription = subscription;
            }
        }
        if (group != null) {
            if (group.equals("")) {
                group = "YehBA*";
            }
            r.setGroupNetwork(group, network);
            r.addToGroup(r.indexOfGroup(group), jid);
        }
    }

    public abstract void onRosterChanged();

    public abstract void onLoginFailed();

    public abstract void onChatMessage(String from);

    /**
     * Messages to an id starting with "infobot@infobot" (any case) pass even when the account is
     * not active, so the account check and signup can run before accountStatus is "A".
     */
    public final void sendChat(String to, String body) {
        if ( (accountStatus.equals("A")) ||
            (to.toLowerCase().startsWith("infobot@infobot"))) {
            sendRaw("SENDMSG|CHAT|" + to + "|" + body + "|");
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public abstract void onPresenceChanged(String jid);

    public final void sendPresence(String status, String message) {
        if (accountStatus.equals("A")) {
            // Sent as e.g. "PRESENCE|AWAY(at lunch)|", the same status(custom) form the parser
            // splits.
            sendRaw("PRESENCE|" + status + "(" + message + ")" + "|");
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public abstract void onSubscriptionRequest(String jid, String name);

    public final void addFriend(String jid, String nickname) {
        if (accountStatus.equals("A")) {
            // A null or empty id is silently ignored.
            if ( (jid == null) || (jid.length() <= 0)) {
                return;
            }
            // A bare id gets "@" plus domain; either way the id is lowercased before sending.
            if (jid.indexOf("@") == -1) {
                jid = jid.toLowerCase() + "@" + domain;
            }
            else {
                jid = jid.toLowerCase();
            }
            sendRaw("ADDFRIEND|" + jid + "|" + nickname + "|");
            // The record is added locally as OFFLINE with subscription "to" in the default group,
            // without waiting for a server reply.
            Roster.getInstance().addRecordWithGroups(jid, nickname, "OFFLINE", "to", new String[]{"YehBA*"});
            onRosterChanged();
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public final void allowFriend(String jid) {
        sendRaw("ALLOWFRIEND|" + jid + "|");
        // Adds a placeholder with subscription "from" only if the id is new; an existing record is
        // left unchanged.
        if (Roster.getInstance().indexOfRecord(jid) == -1) {
            Roster.getInstance().addRecord(jid, "", "OFFLINE", "from");
        }
        onRosterChanged();
    }

    public final void denyFriend(String jid) {
        sendRaw("DENYFRIEND|" + jid + "|");
        // Removes the record only if present, and only then notifies the subclass.
        if (Roster.getInstance().indexOfRecord(jid) != -1) {
            Roster.getInstance().removeRecord(Roster.getInstance().indexOfRecord(jid));
            onRosterChanged();
        }
    }

    /**
     * Queues a text message and, if no worker is running, starts one that sends queued messages
     * over smsConnection. Throws when the wireless.messaging.sms.smsc property is absent. Send
     * failures in the worker are discarded, so the caller gets no delivery result.
     */
    public static void sendSms(final String msg,
                               String phoneNumber) throws Exception {
        String address = "sms://" + phoneNumber;
        if (pendingSms == null) {
            pendingSms = new Vector();
        }
        if (System.getProperty("wireless.messaging.sms.smsc") !=
            null) {
            // The queue's lock makes the check and the adds one step, as the worker's check and
            // take are: a message is queued for a running worker or starts a new one.
            synchronized (pendingSms) {
                // An empty queue means no worker is running, since a worker exits only after
                // finding the queue empty under this same lock.
                if (pendingSms.isEmpty()) {
                    pendingSms.addElement(address);
                    pendingSms.addElement(msg);
                    (new Thread() {
                        public final void run() {
                            // Sends until the queue is empty, so messages queued meanwhile go
                            // out too.
                            while (true) {
                                String addr;
                                String phrase;
                                synchronized (pendingSms) {
                                    if (pendingSms.isEmpty()) {
                                        return;
                                    }
                                    // Removes the address and then its message, keeping the pairs
                                    // aligned.
                                    addr = (String) pendingSms.elementAt(0);
                                    pendingSms.removeElementAt(0);
                                    phrase = (String) pendingSms.
                                                     elementAt(0);
                                    pendingSms.removeElementAt(0);
                                }
                                try {
                                    TextMessage txtmsg = (TextMessage) smsConnection.newMessage(MessageConnection.
                                        TEXT_MESSAGE, addr);
                                    txtmsg.setPayloadText(phrase);
                                    smsConnection.send(txtmsg);
                                }
                                catch (Exception ex) {
                                }
                            }
                        }
                    }).start();
                }
                else {
                    pendingSms.addElement(address);
                    pendingSms.addElement(msg);
                }
            }
        }
        else {
            throw new Exception("Feature not supported");
        }
    }

    public final void deleteFriend(String jid) {
        if (accountStatus.equals("A")) {
            // A bare id gets "@" plus domain before being sent and looked up.
            if (jid.indexOf("@") == -1) {
                jid = jid + "@" + domain;
            }
            sendRaw("DELETEFRIEND|" + jid + "|");
            Roster.getInstance().removeRecord(Roster.getInstance().indexOfRecord(jid));
            onRosterChanged();
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public final void editFriend(String jid, String nickname) {
        if (accountStatus.equals("A")) {
            if (jid.indexOf("@") == -1) {
                jid = jid + "@" + domain;
            }
            sendRaw("EDITFRIEND|" + jid + "|" + nickname +
                "|");
            Roster r = Roster.getInstance();
            ContactInfo ci = r.getRecord(r.indexOfRecord(jid));
            ci.nickname = nickname;
            r.sortRecords();
            // Calls findGroupFrom with i = 0, 1, 2, ... and re-sorts each group it returns,
            // stopping at the first -1.
            int i = 0;
            while (r.findGroupFrom(jid, i) != -1) {
                r.sortGroupMembers(r.findGroupFrom(jid, i++));
            }
            onRosterChanged();
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public final void broadcast(String[] who, String body) {
        if (accountStatus.equals("A")) {
            // E.g. who = {"a","b"} and body "hi" gives "BROADCAST|CHAT|hi|2|a|b|".
            String packet = "BROADCAST|CHAT|" + body + "|" +
                who.length + "|";
            for (int i = 0; i < who.length; i++) {
                packet += (who[i] + "|");
            }
            sendRaw(packet);
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public abstract void onRoomJoin(String roomJID, String jid);

    public abstract void onRoomMessage(String roomJID);

    public final void sendMucMessage(String roomJID, String body) {
        if (accountStatus.equals("A")) {
            sendRaw("MUC|SENDMSG|" + roomJID + "|" + body +
                "|");
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public final void leaveRoom(String roomJID) {
        if (accountStatus.equals("A")) {
            sendRaw("MUC|LEAVE|" + roomJID + "|");
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public abstract void onRoomLeave(String roomJID, String jid);

    public final void checkId(String id) {
        sendRaw("D3S|CHECKID|" + id + "|");
    }

    public final void enrollAccount(String id, String creditcardType,
                                    String creditcardNumber,
                                    String exp,
                                    String name,
                                    String address, String zipCode) {
        sendRaw("D3S|ENROLL|" + id + "|" + creditcardType +
            "|" + creditcardNumber + "|" + exp + "|" +
            name + "|" + address + "|" + zipCode + "||");
    }

    /**
     * Generates a random long and retries until its decimal text has no minus sign. It stores that
     * text as the expected token and texts it to the given number on smsPort, so handleSms can
     * confirm the number when this exact text arrives. Errors are only printed.
     */
    public final void sendSmsToken(String phoneNumber) {
        Random rand = new Random();
        String payload;
        do {
            payload = "" + rand.nextLong();
        }
        while (payload.startsWith("-"));
        expectedPayload = payload;
        try {
            sendSms(payload, phoneNumber + ":" + smsPort);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void notifyIncomingMessage(MessageConnection msgconn) {
        System.out.println("received Message");
        // Only messages on the listening connection are read; non-text messages are received and
        // dropped.
        if (smsConnection == msgconn) {
            try {
                Message msg = msgconn.receive();
                if (msg instanceof TextMessage) {
                    handleSms( (TextMessage) msg);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void startListening() {
        // An address with no host opens a server connection that receives on smsPort.
        String url = "sms://:" + smsPort;
        try {
            System.out.println("listening");
            smsConnection = (MessageConnection) Connector.open(url);
            // Incoming texts then arrive via notifyIncomingMessage on this object.
            smsConnection.setMessageListener(this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleSms(TextMessage msg) {
        String addr = msg.getAddress();
        String text = msg.getPayloadText();
        // Texts that do not match the latest token are ignored.
        if (text.equals(expectedPayload)) {
            int inPort = addr.indexOf(":" + smsPort);
            String number = addr.substring(6, inPort);
            while (number.startsWith("+")) {
                number = number.substring(1);
            }
            System.out.println("parsed:" + number);
            onNumberConfirmed(number);
        }
    }

    public abstract void onNumberConfirmed(String number);

    public final void changePassword(String username, String password) {
        sendRaw("CHANGEPASS|" + username + "|" + password + "|");
    }

    /**
     * Sends the id's new group list with its count; an empty list goes out with count 0 while the
     * local roster puts the id in "YehBA*".
     */
    public final void updateGroup(String jid, String[] groups) {
        if (accountStatus.equals("A")) {
            String packet = "ROSTERGROUP|UPDCONTACT|" + jid + "|" +
                groups.length + "|";
            for (int i = 0; i < groups.length; i++) {
                packet += (groups[i] + "|");
            }
            if (groups.length > 0) {
                Roster.getInstance().setGroups(jid, groups);
            }
            else {
                Roster.getInstance().setGroups(jid, new String[] {
                                              "YehBA*"});
            }
            sendRaw(packet);
            onRosterChanged();
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public abstract void onRosterLoaded();

    public final void joinRoom(String room) {
        if (accountStatus.equals("A")) {
            sendRaw("MUC|JOIN|" + room + "|");
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    /**
     * Elements must be Strings; nothing is sent when the list is empty, though the account check
     * still runs first.
     */
    public final void inviteToRoom(String room, Vector friends) {
        if (accountStatus.equals("A")) {
            int nc = friends.size();
            String packet = "MUC|INVITE|" + room + "|" + nc + "|";
            for (int i = 0; i < nc; i++) {
                packet += ( (String) friends.elementAt(i)) + "|";
            }
            if (nc > 0) {
                sendRaw(packet);
            }
        }
        else {
            showAlert("Sorry, account not active", false);
        }
    }

    public abstract void onInvite(String room, String from);

    /**
     * Only sends the request; the socket is shut down by the LOGOUT branch of handleIncoming if
     * such a packet arrives.
     */
    public final void logout(String reason) {
        sendRaw("LOGOUT|" + reason + "|");
    }
}
