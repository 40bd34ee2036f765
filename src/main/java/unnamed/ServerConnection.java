/*
 * Runs one socket session to the server on its own thread and exchanges length-prefixed text
 * frames with it. connect stores the host and port and starts the thread. run opens the socket and
 * passes each incoming frame's payload to the SmsChatClient listener. Meanwhile a keep-alive timer
 * pings the server when the line is quiet and calls the garbage collector when memory runs short.
 * send frames outgoing payloads and writes them on a separate Timer thread. When the session ends,
 * the streams are closed and the shared instance is cleared, so getInstance builds a new thread
 * for the next session.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ServerConnection extends Thread
{
    private SocketConnection socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private static ServerConnection instance;
    /**
     * Set after the streams open and cleared by shutdown; both the read loop and the final
     * onLogout check test it.
     */
    public boolean running;
    /**
     * Time in milliseconds of the last frame sent or received; the keep-alive task measures quiet
     * time from it.
     */
    public long lastActivity;
    public long keepAliveMinutes;
    private String host;
    private int port;
    /**
     * The heap size at construction, used as the base of the memory-use percentage.
     */
    public long initialMemory;
    public SmsChatClient listener;
    public ByteArrayOutputStream readBuffer;
    /**
     * Created by connect; the finally block of run appends a logout packet to it, so connect must
     * run first.
     */
    public Vector outQueue;
    public Timer timer;

    private ServerConnection() {
        this.running = false;
        this.lastActivity = 0L;
        this.keepAliveMinutes = 20L;
        this.initialMemory = Runtime.getRuntime().totalMemory();
    }

    public final void run() {
        final Timer keepAliveTimer = new Timer();
        try {
            try {
                this.socket = (SocketConnection)Connector.open("socket://" + this.host + ":" + this.port);
                System.out.println("Connected to server");
                this.inputStream = this.socket.openInputStream();
                this.outputStream = this.socket.openOutputStream();
                this.running = true;
                this.listener.checkConnection();
            }
            catch (Exception ex) {
                // On failure inputStream stays null, so the read loop is skipped and the finally
                // block still runs.
                this.listener.disconnect();
            }
            if (this.inputStream != null) {
                keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                    public final void run() {
                        // keep-alive once the line has been quiet for keepAliveMinutes
                        if (System.currentTimeMillis() - lastActivity >= 60000L * keepAliveMinutes) {
                            send("IMALIVE|".getBytes());
                        }
                        // The used share of initialMemory decides whether to collect: with
                        // 2,000,000 bytes at the start and 900,000 free, (2,000,000 − 900,000) ×
                        // 100 / 2,000,000 = 55, so gc runs. The task repeats every 500 ms,
                        // starting at once.
                        if ((initialMemory - Runtime.getRuntime().freeMemory()) * 100L / initialMemory >= 50L) {
                            System.out.println("garbage collecting");
                            System.gc();
                        }
                    }
                }, 0L, 500L);

                // each incoming message starts with its length as six decimal digits
                while (this.running) {
                    final byte[] header = new byte[6];
                    int got = 0;
                    // read may return fewer bytes than asked for, so this loops until all six
                    // header bytes are in.
                    while (got < header.length) {
                        final int count = this.inputStream.read(header, got, header.length - got);
                        if (count == -1) {
                            throw new IOException("connection closed");
                        }
                        got += count;
                    }
                    // "000012" gives 12; a header that is not a number throws
                    // NumberFormatException, which the general catch turns into the end of the
                    // session.
                    final int length = Integer.parseInt(new String(header));
                    if (length < 0) {
                        throw new IOException("invalid message length");
                    }
                    this.readBuffer = new ByteArrayOutputStream();
                    for (int j = 0; j < length; ++j) {
                        final int next = this.inputStream.read();
                        if (next == -1) {
                            throw new IOException("connection closed");
                        }
                        this.readBuffer.write(next);
                    }
                    // The listener gets only the payload, and lastActivity is updated after the
                    // listener returns.
                    this.listener.handleIncoming(this.readBuffer.toByteArray());
                    this.lastActivity = System.currentTimeMillis();
                }
            }
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        catch (Exception ex3) {
            // any other failure ends the session below
        }
        finally {
            keepAliveTimer.cancel();
            // The send timer ends with the session too.
            if (this.timer != null) {
                this.timer.cancel();
            }
            this.outQueue.addElement("U|LOGOUT|".getBytes());
            this.closeStreams();
            // A session that ends without shutdown (dropped, or a broken message) is reported to
            // the listener as a logout.
            if (this.running) {
                this.listener.onLogout();
            }
        }
    }

    private void closeStreams() {
        System.out.println("closing connection");
        try {
            this.inputStream.close();
            this.outputStream.close();
            this.socket.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex2) {
        }
        finally {
            this.socket = null;
            this.inputStream = null;
            this.outputStream = null;
            // A started Thread cannot be started again, so clearing the instance lets getInstance
            // build a new one for the next connect.
            ServerConnection.instance = null;
        }
    }

    /**
     * Synchronized with send, so it waits for any send in progress before cancelling the timer.
     * The read loop stops only after its current read returns, and since running is then false, no
     * onLogout is reported.
     */
    public final synchronized void shutdown() {
        // A cancelled timer can't take new tasks, so a later send starts a fresh one.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.running = false;
    }

    public static ServerConnection getInstance() {
        if (ServerConnection.instance == null) {
            ServerConnection.instance = new ServerConnection();
        }
        return ServerConnection.instance;
    }

    public final void connect(final String host, final int port) {
        this.host = host;
        this.port = port;
        this.outQueue = new Vector();
        System.out.println("Connection Manager running");
        // Priority 2 is below Thread.NORM_PRIORITY (5); connect can run only once per instance,
        // because start throws on a second call.
        this.setPriority(2);
        this.start();
    }

    // Frame: six-digit length (payload plus the "G|" prefix), "G|", payload.
    public final synchronized void send(final byte[] payload) {
        if (this.timer == null) {
            this.timer = new Timer();
            System.out.println("OUT: " + new String(payload));
        }
        // For "IMALIVE|" (8 bytes) the length is 10, padded to "000010", giving the frame
        // "000010G|IMALIVE|".
        final int length = payload.length + 2;
        String header = Integer.toString(length);
        boolean fits = true;
        if (length < 10) {
            header = "00000" + header;
        }
        else if (length < 100) {
            header = "0000" + header;
        }
        else if (length < 1000) {
            header = "000" + header;
        }
        else if (length < 10000) {
            header = "00" + header;
        }
        else if (length < 100000) {
            header = "0" + header;
        }
        else {
            // Lengths of 100000 or more do not fit in six digits, and the payload is not sent.
            fits = false;
        }
        if (fits) {
            try {
                final ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(header.getBytes());
                frame.write("G|".getBytes());
                frame.write(payload);
                final byte[] packet = frame.toByteArray();
                // The write runs on the timer's single background thread, so callers do not wait
                // on the socket.
                this.timer.schedule(new TimerTask() {
                    public final void run() {
                        try {
                            outputStream.write(packet);
                            outputStream.flush();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 0L);
                // Set when the frame is queued, before it is written.
                this.lastActivity = System.currentTimeMillis();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * True from the moment the socket opens until closeStreams clears it.
     */
    public final boolean isConnected() {
        return this.socket != null;
    }
}
