/*
 * Stand-in for the chat gateway server, which can't be had here. A small working server for the
 * client's protocol: accounts, rosters, presence, chat, rooms, IM-network groups and the billing
 * check are kept in memory and relayed between live connections (a thread per connection).
 *
 * Framing, as ServerConnection reads and writes it:
 *   client -> gateway: six decimal digits giving the byte count of the rest, then "G|" + payload
 *                      (the payload is plain text, not compressed);
 *   gateway -> client: six decimal digits giving the byte count of the rest, then either
 *                      "U|" + packet (plain) or "G|" + gzip(packet). The client always drops the
 *                      first token of a plain packet, so a plain packet needs that "U|" in front.
 *
 * Run: java -cp target/test-classes gateway.Gateway [port]   (default port 110)
 * IM-network accounts come from stubs/gateway/networks.txt, read from the working directory.
 */
package gateway;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Gateway {
    public static final String DOMAIN = "chat.server.example";
    public static final String INFOBOT = "infobot@infobot." + DOMAIN;
    public static final String NETWORKS_FILE = "stubs/gateway/networks.txt";
    static final String DEFAULT_GROUP = "YehBA*";
    static final String RESOURCE = "mobile";
    static final long PAID_PERIOD = 30L * 24 * 3600 * 1000;

    static final class Entry {
        String nick, sub;
        List<String> groups = new ArrayList<String>();
        Entry(String nick, String sub) { this.nick = nick; this.sub = sub; groups.add(DEFAULT_GROUP); }
    }

    static final class Account {
        final String number;
        String password, email, status = "AVAILABLE()";
        long paidUntil;                 // 0 = never paid; set only by markPaid
        final Map<String, Entry> roster = new LinkedHashMap<String, Entry>();
        final List<String> pending = new ArrayList<String>();  // packets held while offline
        Session session;
        Account(String number, String password) { this.number = number; this.password = password; }
        String jid() { return number + "@" + DOMAIN; }
    }

    final class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        String key = "";                // number used for received(): from CHECKID/ENROLL/XLOGIN
        Account account;
        Session(Socket socket) throws IOException { this.socket = socket; this.out = socket.getOutputStream(); }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[6];
                while (true) {
                    in.readFully(head);
                    byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII))];
                    in.readFully(body);
                    try {
                        handle(this, decode(body));
                    } catch (RuntimeException e) {
                        e.printStackTrace();  // a malformed packet is dropped, the session goes on
                    }
                }
            } catch (Exception e) {
                // end of stream, bad frame or socket closed: the session ends
            } finally {
                closed(this);
            }
        }
    }

    private final ServerSocket server;
    private final Thread acceptThread;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, List<String>> received = new HashMap<String, List<String>>();
    private final Map<String, Set<String>> rooms = new HashMap<String, Set<String>>(); // room -> numbers
    private final List<Session> sessions = new ArrayList<Session>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    private boolean verbose;

    private Gateway(int port) throws IOException {
        server = new ServerSocket(port);
        acceptThread = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Session s = new Session(server.accept());
                        synchronized (Gateway.this) { sessions.add(s); }
                        Thread t = new Thread(s, "gateway-session");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "gateway-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    // ---------------------------------------------------------------- public API for tests

    /** Starts listening on port (0 = any free port) and returns once the socket is bound. */
    public static Gateway start(int port) throws IOException { return new Gateway(port); }

    public int getPort() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException e) { /* ignore */ }
        List<Session> all;
        synchronized (this) { all = new ArrayList<Session>(sessions); }
        for (Session s : all) { try { s.socket.close(); } catch (IOException e) { /* ignore */ } }
    }

    public synchronized void addAccount(String number, String password) {
        number = number.toLowerCase();
        if (!accounts.containsKey(number)) accounts.put(number, new Account(number, password));
    }

    /** The only way to make an account paid: active for 30 days from now. */
    public synchronized void markPaid(String number) {
        Account a = accounts.get(number.toLowerCase());
        if (a == null) throw new IllegalArgumentException("no account " + number);
        a.paidUntil = System.currentTimeMillis() + PAID_PERIOD;
        if (a.session != null) send(a.session, radiusAnswer(a));
    }

    /** Sends a packet (e.g. "CHANGEHOST|host|") to that account's live connection, if any. */
    public synchronized boolean push(String number, String packet) {
        Account a = accounts.get(number.toLowerCase());
        if (a == null || a.session == null) return false;
        send(a.session, packet);
        return true;
    }

    /**
     * Payloads received from the connection that named this number (in CHECKID, ENROLL or
     * XLOGIN), in order; packets sent before any number was named are under "".
     */
    public synchronized List<String> received(String number) {
        List<String> l = received.get(number.toLowerCase());
        return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
    }

    /** Waits until a payload starting with prefix has been received from that number. */
    public synchronized boolean waitFor(String number, String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (String p : received(number)) if (p.startsWith(prefix)) return true;
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
    }

    public synchronized boolean isOnline(String number) {
        Account a = accounts.get(number.toLowerCase());
        return a != null && a.session != null;
    }

    public static void main(String[] args) throws Exception {
        Gateway g = start(args.length > 0 ? Integer.parseInt(args[0]) : 110);
        g.verbose = true;
        System.out.println("gateway for " + DOMAIN + " listening on port " + g.getPort());
        g.acceptThread.join();
    }

    // ---------------------------------------------------------------- framing

    private static String decode(byte[] body) throws IOException {
        int start = (body.length >= 2 && body[0] == 'G' && body[1] == '|') ? 2 : 0;
        if (body.length >= start + 2 && body[start] == 0x1f && (body[start + 1] & 0xff) == 0x8b) {
            InputStream z = new GZIPInputStream(new ByteArrayInputStream(body, start, body.length - start));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = z.read(b)) > 0; ) o.write(b, 0, n);
            return new String(o.toByteArray(), StandardCharsets.UTF_8);
        }
        return new String(body, start, body.length - start, StandardCharsets.UTF_8);
    }

    /** Frames and writes one packet; rosters (and anything big) go gzip'd, D3S never does. */
    private void send(Session s, String packet) {
        try {
            byte[] plain = packet.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (packet.startsWith("ROSTER|") || (plain.length > 4096 && !packet.startsWith("D3S|"))) {
                body.write("G|".getBytes(StandardCharsets.US_ASCII));
                GZIPOutputStream z = new GZIPOutputStream(body);
                z.write(plain);
                z.close();
            } else {
                body.write("U|".getBytes(StandardCharsets.US_ASCII));
                body.write(plain);
            }
            if (body.size() > 999999) throw new IOException("packet too long for a six-digit header");
            if (verbose) System.out.println("-> " + s.key + ": " + packet);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(String.format("%06d", body.size()).getBytes(StandardCharsets.US_ASCII));
            body.writeTo(frame);
            frame.writeTo(s.out);  // one write per frame
            s.out.flush();
        } catch (IOException e) {
            try { s.socket.close(); } catch (IOException e2) { /* ignore */ }
        }
    }

    private void info(Session s, String text) { send(s, "SENDMSG|INFO|" + text + "|"); }

    /** Sends to the account's live connection, or holds the packet for its next login. */
    private void deliver(Account a, String packet) {
        if (a.session != null) send(a.session, packet); else a.pending.add(packet);
    }

    // ---------------------------------------------------------------- packets

    private static String tok(String[] t, int i) { return i < t.length ? t[i] : ""; }

    private String now() { return timeFormat.format(new Date()); }

    private Account byJid(String jid) {
        jid = bare(jid);
        return jid.endsWith("@" + DOMAIN) ? accounts.get(jid.substring(0, jid.indexOf('@'))) : null;
    }

    private static String bare(String jid) {
        jid = jid.trim().toLowerCase();
        return jid.indexOf('/') >= 0 ? jid.substring(0, jid.indexOf('/')) : jid;
    }

    private static boolean paid(Account a) { return a.paidUntil > System.currentTimeMillis(); }

    private synchronized void handle(Session s, String p) {
        String[] t = p.split("\\|", -1);
        String c = t[0];
        if ((c.equals("D3S") && (tok(t, 1).equals("CHECKID") || tok(t, 1).equals("ENROLL")))
                || (c.equals("XLOGIN") && tok(t, 1).equalsIgnoreCase("yb"))) {
            s.key = tok(t, 2).toLowerCase();
        }
        if (verbose) System.out.println("<- " + s.key + ": " + p);
        List<String> l = received.get(s.key);
        if (l == null) received.put(s.key, l = new ArrayList<String>());
        l.add(p);
        notifyAll();

        if (c.equals("CHECKCON")) {
            send(s, "CONNECTSUCCESS|" + DOMAIN + "|");
        } else if (c.equals("D3S") && tok(t, 1).equals("CHECKID")) {
            send(s, "D3S|CHECKID|" + (accounts.containsKey(s.key) ? "O" : "N") + "|");
        } else if (c.equals("D3S") && tok(t, 1).equals("ENROLL")) {
            // D3S|ENROLL|<number>|<password>|<ccnumber>|<exp>|<name>|<address>|<email>||
            if (s.key.length() == 0 || tok(t, 3).length() == 0) {
                info(s, "Enrollment failed: number and password are required.");
            } else if (accounts.containsKey(s.key)) {
                info(s, "Enrollment failed: " + s.key + " is already enrolled.");
            } else {
                Account a = new Account(s.key, tok(t, 3));
                a.email = tok(t, 8);
                accounts.put(s.key, a);
                send(s, "D3S|CHECKID|O|");  // the client then logs in with the password it saved
            }
        } else if (c.equals("XLOGIN")) {
            if (tok(t, 1).equalsIgnoreCase("yb")) login(s, tok(t, 3)); else networkLogin(s, t);
        } else if (c.equals("LOGOUT")) {
            String net = tok(t, 1).trim().toLowerCase();
            if (net.length() == 0 || net.equals("yb")) {
                try { s.socket.close(); } catch (IOException e) { /* ignore */ }
            } else {
                send(s, "ROSTERGROUP|" + networkGroup(net) + "|0|");
            }
        } else if (c.equals("IMALIVE")) {
            // keep-alive, nothing to answer
        } else if (s.account == null) {
            info(s, "Please log in first.");
        } else {
            loggedIn(s, s.account, c, t);
        }
    }

    private void login(Session s, String password) {
        Account a = accounts.get(s.key);
        if (a == null || !a.password.equals(password)) {
            info(s, "Login Failed!");
            return;
        }
        if (a.session != null && a.session != s) {  // a second login replaces the older one
            Session old = a.session;
            send(old, "LOGOUT|");
            old.account = null;
            leaveRooms(a);
            try { old.socket.close(); } catch (IOException e) { /* ignore */ }
        }
        a.session = s;
        s.account = a;
        a.status = "AVAILABLE()";
        send(s, roster(a));
        for (String packet : a.pending) send(s, packet);
        a.pending.clear();
        announce(a);
    }

    private void loggedIn(Session s, Account a, String c, String[] t) {
        String sub = tok(t, 1);
        if (c.equals("SENDMSG") && sub.equals("CHAT") && bare(tok(t, 2)).equals(INFOBOT)) {
            infobot(s, a, tok(t, 3));
        } else if (c.equals("ALLOWFRIEND")) {
            Account b = byJid(sub);
            Entry theirs = b == null ? null : b.roster.get(a.jid());
            if (theirs != null) theirs.sub = "both";
            Entry mine = a.roster.get(bare(sub));
            if (mine == null) a.roster.put(bare(sub), mine = new Entry("", "none"));
            if (theirs != null) mine.sub = "both";
            sendRoster(a);
            if (theirs != null) sendRoster(b);
        } else if (c.equals("DENYFRIEND")) {
            Account b = byJid(sub);
            Entry mine = a.roster.get(bare(sub));
            if (mine != null && !mine.sub.equals("both")) a.roster.remove(bare(sub));
            Entry theirs = b == null ? null : b.roster.get(a.jid());
            if (theirs != null && !theirs.sub.equals("both")) {
                b.roster.remove(a.jid());
                sendRoster(b);
            }
            sendRoster(a);
        } else if (c.equals("CHANGEPASS")) {
            if (a.password.equals(sub) && tok(t, 2).length() > 0) {
                a.password = tok(t, 2);
                info(s, "Password changed.");
            } else {
                info(s, "Password not changed: the old password is wrong.");
            }
        } else if (!paid(a)) {
            info(s, "Sorry, account not active");
        } else if (c.equals("SENDMSG") && sub.equals("CHAT")) {
            chat(s, a, tok(t, 2), tok(t, 3));
        } else if (c.equals("BROADCAST") && sub.equals("CHAT")) {
            int n = parseInt(tok(t, 3));
            for (int i = 0; i < n; i++) chat(s, a, tok(t, 4 + i), tok(t, 2));
        } else if (c.equals("PRESENCE")) {
            a.status = sub;
            announce(a);
        } else if (c.equals("ADDFRIEND")) {
            String jid = bare(sub);
            if (jid.equals(a.jid())) { info(s, "You cannot add yourself."); return; }
            Entry e = a.roster.get(jid);
            if (e == null) a.roster.put(jid, e = new Entry(tok(t, 2), "none")); else e.nick = tok(t, 2);
            Account b = byJid(jid);
            if (b != null && !e.sub.equals("both")) deliver(b, "SUBREQ|" + a.jid() + "|" + a.number + "|");
            sendRoster(a);
        } else if (c.equals("DELETEFRIEND")) {
            a.roster.remove(bare(sub));
            Account b = byJid(sub);
            Entry theirs = b == null ? null : b.roster.get(a.jid());
            if (theirs != null && theirs.sub.equals("both")) {
                theirs.sub = "none";
                sendRoster(b);
            }
            sendRoster(a);
        } else if (c.equals("EDITFRIEND") || (c.equals("ROSTERGROUP") && sub.equals("UPDCONTACT"))) {
            String jid = bare(c.equals("EDITFRIEND") ? sub : tok(t, 2));
            Entry e = a.roster.get(jid);
            if (e == null) { info(s, jid + " is not in your roster."); return; }
            if (c.equals("EDITFRIEND")) {
                e.nick = tok(t, 2);
            } else {
                e.groups.clear();
                int n = parseInt(tok(t, 3));
                for (int i = 0; i < n; i++) {
                    String g = tok(t, 4 + i);
                    if (g.length() > 0 && !g.equals("null") && !e.groups.contains(g)) e.groups.add(g);
                }
                if (e.groups.isEmpty()) e.groups.add(DEFAULT_GROUP);
            }
            sendRoster(a);
        } else if (c.equals("MUC")) {
            muc(s, a, sub, tok(t, 2), t);
        } else {
            info(s, "Unknown request " + c + ".");
        }
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private void chat(Session s, Account from, String to, String body) {
        Account b = byJid(to);
        if (b == null) { info(s, "Message not delivered: no such user " + bare(to) + "."); return; }
        Entry e = b.roster.get(from.jid());
        deliver(b, "RETMSG|CHAT|" + now() + "|" + from.jid() + "|" + body + "|" + from.number + "|"
                + (e == null ? "" : e.nick) + "|");
    }

    private void infobot(Session s, Account a, String body) {
        String cmd = body.trim();
        if (cmd.equals("RADIUSCHECKUSER")) {
            send(s, radiusAnswer(a));
        } else if (cmd.equals("RADIUSSIGNUP")) {
            info(s, paid(a) ? "Your subscription is already active."
                    : "Sign-up request for " + a.number + " recorded. The account stays inactive until payment is received.");
        } else if (cmd.startsWith("SMS ")) {
            String rest = cmd.substring(4).trim();
            int sp = rest.indexOf(' ');
            String number = (sp < 0 ? rest : rest.substring(0, sp)).replace("+", "").toLowerCase();
            String text = sp < 0 ? "" : rest.substring(sp + 1);
            Account b = accounts.get(number);
            if (!paid(a)) {
                info(s, "Sorry, account not active");
            } else if (b == null) {
                info(s, "SMS to +" + number + " not sent: no such subscriber.");
            } else {
                deliver(b, "RETMSG|CHAT|" + now() + "|" + a.jid() + "|" + text + "|" + a.number + "||");
                info(s, "SMS sent to +" + number + ".");
            }
        } else {
            info(s, "infobot: unknown command " + cmd);
        }
    }

    private String radiusAnswer(Account a) {
        if (paid(a)) {
            return "RADIUS|CHECKUSER|A|" + timeFormat.format(new Date(a.paidUntil)) + "|Account active.|";
        } else if (a.paidUntil > 0) {
            return "RADIUS|CHECKUSER|E|" + timeFormat.format(new Date(a.paidUntil)) + "|Account expired.|";
        }
        return "RADIUS|CHECKUSER|N|" + now() + "|Account not subscribed.|";
    }

    // ---------------------------------------------------------------- roster and presence

    /** ROSTER|<nGroups>|{<group>|<n>|{<jid>|<nick>|<STATUS(msg)>|<subscription>|}}... */
    private String roster(Account a) {
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        groups.put(DEFAULT_GROUP, new ArrayList<String>(Arrays.asList(INFOBOT + "|infobot|AVAILABLE()|both|")));
        for (Map.Entry<String, Entry> me : a.roster.entrySet()) {
            Account b = byJid(me.getKey());
            Entry e = me.getValue();
            String status = b != null && b.session != null && e.sub.equals("both") ? b.status : "OFFLINE";
            for (String g : e.groups) {
                if (!groups.containsKey(g)) groups.put(g, new ArrayList<String>());
                groups.get(g).add(me.getKey() + "|" + e.nick + "|" + status + "|" + e.sub + "|");
            }
        }
        StringBuilder sb = new StringBuilder("ROSTER|" + groups.size() + "|");
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
            sb.append(g.getKey()).append('|').append(g.getValue().size()).append('|');
            for (String line : g.getValue()) sb.append(line);
        }
        return sb.toString();
    }

    private void sendRoster(Account a) { if (a.session != null) send(a.session, roster(a)); }

    /** Tells every online account that holds a in its roster (subscription both) a's presence. */
    private void announce(Account a) {
        String status = a.session == null ? "OFFLINE" : a.status;
        for (Account w : accounts.values()) {
            Entry e = w.roster.get(a.jid());
            if (w != a && w.session != null && e != null && e.sub.equals("both")) {
                send(w.session, "ONLINEFRIENDS|1|" + a.jid() + "/" + RESOURCE + "|" + status + "|both|");
            }
        }
    }

    private synchronized void closed(Session s) {
        sessions.remove(s);
        Account a = s.account;
        if (a != null && a.session == s) {
            a.session = null;
            leaveRooms(a);
            announce(a);
        }
        try { s.socket.close(); } catch (IOException e) { /* ignore */ }
    }

    // ---------------------------------------------------------------- rooms

    private void toRoom(Set<String> members, String packet) {
        for (String n : members) {
            Account m = accounts.get(n);
            if (m != null && m.session != null) send(m.session, packet);
        }
    }

    private void muc(Session s, Account a, String op, String room, String[] t) {
        Set<String> members = rooms.get(room);
        if (op.equals("JOIN")) {
            if (members == null) rooms.put(room, members = new LinkedHashSet<String>());
            for (String n : members) {
                if (!n.equals(a.number)) send(s, "MUC|JOIN|" + room + "|" + n + "@" + DOMAIN + "|" + n + "|");
            }
            members.add(a.number);
            toRoom(members, "MUC|JOIN|" + room + "|" + a.jid() + "|" + a.number + "|");
        } else if (op.equals("INVITE")) {
            int n = parseInt(tok(t, 3));
            for (int i = 0; i < n; i++) {
                Account b = byJid(tok(t, 4 + i));
                if (b != null) deliver(b, "MUC|INVITE|" + room + "|" + a.jid() + "|");
            }
        } else if (members == null || !members.contains(a.number)) {
            info(s, "You are not in room " + room + ".");
        } else if (op.equals("SENDMSG")) {
            toRoom(members, "MUC|RETMSG|" + room + "|" + a.jid() + "|" + tok(t, 3) + "|" + a.number + "|");
        } else if (op.equals("LEAVE")) {
            toRoom(members, "MUC|LEAVE|" + room + "|" + a.jid() + "|");
            members.remove(a.number);
            if (members.isEmpty()) rooms.remove(room);
        }
    }

    private void leaveRooms(Account a) {
        for (String room : new ArrayList<String>(rooms.keySet())) {
            Set<String> members = rooms.get(room);
            if (members.remove(a.number)) {
                toRoom(members, "MUC|LEAVE|" + room + "|" + a.jid() + "|");
                if (members.isEmpty()) rooms.remove(room);
            }
        }
    }

    // ---------------------------------------------------------------- IM networks

    /** Group name the client knows for a network, and its one-letter code. */
    private static String networkGroup(String net) {
        net = net.toLowerCase();
        if (net.equals("yahoo")) return "YAHOO!";
        if (net.equals("google") || net.equals("gtalk")) return "GOOGLE";
        return net.toUpperCase();
    }

    /** XLOGIN|<network>|<user>|<password>|| against lines "network user password contact..." */
    private void networkLogin(Session s, String[] t) {
        String net = tok(t, 1).trim().toLowerCase(), user = tok(t, 2), password = tok(t, 3);
        if (s.account == null) { info(s, "Please log in first."); return; }
        List<String> contacts = null;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(NETWORKS_FILE), StandardCharsets.UTF_8));
            try {
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length >= 3 && !f[0].startsWith("#") && f[0].equalsIgnoreCase(net)
                            && f[1].equalsIgnoreCase(user) && f[2].equals(password)) {
                        contacts = Arrays.asList(f).subList(3, f.length);
                    }
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            // no file: every network login fails
        }
        String group = networkGroup(net);
        if (contacts == null) {
            info(s, group + " Login Failed for " + user + ".");  // not exactly "Login Failed!"
            return;
        }
        // ROSTERGROUP|<group>|<code>|<n>|{<jid>|<nick>|<status>|<subscription>|}
        StringBuilder sb = new StringBuilder("ROSTERGROUP|" + group + "|" + group.substring(0, 1) + "|" + contacts.size() + "|");
        for (String c : contacts) {
            String jid = c.toLowerCase();
            sb.append(jid).append('|').append(jid.indexOf('@') > 0 ? jid.substring(0, jid.indexOf('@')) : jid).append("|OFFLINE|both|");
        }
        send(s, sb.toString());
    }
}
