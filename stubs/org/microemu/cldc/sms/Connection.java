/*
 * Stand-in for the phone's SMS network (loopback in one JVM). It replaces microemu-jsr-120's empty
 * org.microemu.cldc.sms.Connection: MicroEmulator's Connector instantiates this class and calls
 * open(url). A text message sent to sms://[+]<number>:<port> is delivered to the connection opened in
 * server mode on sms://:<port> in this JVM; its address then reads sms://+<number>:<port>, i.e. the
 * number it was sent to (the only phone here is this one, so sender and recipient are the same). A
 * message for a port nobody listens on (or with no port) is only printed to System.out as sent.
 * Binary messages are not supported.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** port -> server-mode connection listening on it; a later open of the same port takes over. */
    private static final long DELIVERY_MS = 1000; // an SMS takes its time across the network
    private static final Map<String, Connection> LISTENING = new HashMap<String, Connection>();

    private String address;     // client mode: the default destination; null in server mode
    private String port;        // server mode: the port listened on; null in client mode
    private final LinkedList<Message> inbox = new LinkedList<Message>();
    private MessageListener listener;
    private boolean closed;

    /** Called by MicroEmulator's ConnectorImpl on a throwaway instance; returns the real connection. */
    public javax.microedition.io.Connection open(String url) throws IOException {
        String[] parts = split(url);
        Connection c = new Connection();
        if (parts[0].length() > 0) {
            c.address = url;
        } else if (parts[1] == null || parts[1].length() == 0) {
            throw new IllegalArgumentException("server mode needs a port: " + url);
        } else {
            c.port = parts[1];
            synchronized (LISTENING) {
                LISTENING.put(c.port, c);
            }
        }
        return c;
    }

    /** "sms://+123:5000" -> {"123", "5000"}; "sms://:5000" -> {"", "5000"}; port null if absent. */
    private static String[] split(String url) {
        if (url == null || !url.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms:// address: " + url);
        }
        String rest = url.substring(6);
        int colon = rest.indexOf(':');
        String number = colon < 0 ? rest : rest.substring(0, colon);
        while (number.startsWith("+")) {
            number = number.substring(1);
        }
        return new String[] {number, colon < 0 ? null : rest.substring(colon + 1)};
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String addr) {
        // Binary messages throw here, unlike WMA, where BINARY_MESSAGE is a valid type as well as
        // TEXT_MESSAGE.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are supported, not " + type);
        }
        return new Text(addr, null, null);
    }

    /**
     * Always 1 in this stub, unlike WMA, where the count grows with the payload length and is 0
     * for a message that cannot be sent.
     */
    public int numberOfSegments(Message msg) { return 1; } // the loopback never splits a message

    public void send(Message msg) throws IOException {
        checkOpen();
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages are supported");
        }
        String to = msg.getAddress() != null ? msg.getAddress() : address;
        String[] parts = split(to); // {number, port}
        if (parts[0].length() == 0) {
            throw new IllegalArgumentException("no phone number in " + to);
        }
        String text = ((TextMessage) msg).getPayloadText();
        Connection target;
        synchronized (LISTENING) {
            target = parts[1] == null ? null : LISTENING.get(parts[1]);
        }
        if (target == null) {
            System.out.println("SMS sent to " + to + ": " + text);
            return;
        }
        MessageListener l;
        synchronized (target) { // queue first, then notify: receive() in the listener won't block
            target.inbox.addLast(new Text("sms://+" + parts[0] + ":" + parts[1], text, new Date()));
            target.notifyAll();
            l = target.listener;
        }
        target.notifyLater(l);
    }

    /** Calls the listener on a thread of its own after a network's delay, as a phone would. */
    private void notifyLater(final MessageListener l) {
        if (l == null) return;
        Thread t = new Thread("sms-listener:" + port) {
            public void run() {
                try {
                    Thread.sleep(DELIVERY_MS);
                } catch (InterruptedException e) {
                }
                l.notifyIncomingMessage(Connection.this);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Blocks until a message is queued; close() from another thread ends the wait. */
    public synchronized Message receive() throws IOException {
        checkOpen();
        if (port == null) {
            throw new IOException("receive() on a client-mode connection");
        }
        while (inbox.isEmpty()) {
            if (closed) {
                throw new InterruptedIOException("connection closed while receiving");
            }
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted while receiving");
            }
        }
        return inbox.removeFirst();
    }

    public void setMessageListener(MessageListener l) throws IOException {
        int pending;
        synchronized (this) {
            checkOpen();
            if (port == null && l != null) {
                throw new IOException("a listener needs a server-mode connection");
            }
            listener = l;
            pending = inbox.size();
        }
        for (int i = 0; i < pending; i++) {
            notifyLater(l); // one call per message already waiting, as WMA requires
        }
    }

    /** Idempotent; frees the port (unless a later open took it over) and wakes a blocked receive(). */
    public void close() throws IOException {
        synchronized (LISTENING) {
            if (port != null && LISTENING.get(port) == this) {
                LISTENING.remove(port);
            }
        }
        synchronized (this) {
            closed = true;
            listener = null;
            notifyAll();
        }
    }

    private synchronized void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
    }

    private static final class Text implements TextMessage {
        private String address, text;
        private final Date timestamp; // null until the message is delivered

        Text(String address, String text, Date timestamp) {
            this.address = address; this.text = text; this.timestamp = timestamp;
        }

        public String getAddress() { return address; }
        public void setAddress(String addr) { address = addr; }
        public Date getTimestamp() { return timestamp; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String data) { text = data; }
    }
}
