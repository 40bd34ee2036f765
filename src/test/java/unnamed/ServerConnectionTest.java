package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerConnectionTest {
	@BeforeClass
	public static void emulator() {
		// A headless emulator with an in-memory record store, so Settings can be read and written.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory" });
	}

	private static String read(DataInputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	private static byte[] payload(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) ('a' + i % 26);
		}
		return b;
	}

	/**
	 * java.util.Timer threads are named "Timer-" followed by a number by default.
	 */
	private static int timerThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			n += t.getName().startsWith("Timer-") ? 1 : 0;
		}
		return n;
	}

	private static String frame(String message) {
		// The six-digit length prefix: a 28-character message gets "000028". Length here is in
		// characters, which matches bytes for ASCII.
		return String.format("%06d", message.length()) + message;
	}

	@Test(timeout = 30000)
	public void framesGoOutLengthPrefixedAndEachIncomingFrameIsHandled() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			int timers = timerThreads();
			boolean[] loggedOut = new boolean[1];
			// Every callback is a no-op except onLogout, which records that the session ended.
			SmsChatClient client = new SmsChatClient() {
				public void onParsed(TokenReader tr, String packet) {}
				public void onLogout() { loggedOut[0] = true; }
				public void onConnectionClosed() {}
				public void showAlert(String message, boolean untilDismissed) {}
				public void onRosterChanged() {}
				public void onLoginFailed() {}
				public void onChatMessage(String from) {}
				public void onPresenceChanged(String jid) {}
				public void onSubscriptionRequest(String jid, String name) {}
				public void onRoomJoin(String roomJID, String jid) {}
				public void onRoomMessage(String roomJID) {}
				public void onRoomLeave(String roomJID, String jid) {}
				public void onNumberConfirmed(String number) {}
				public void onRosterLoaded() {}
				public void onInvite(String room, String from) {}
			};
			ServerConnection connection = ServerConnection.getInstance();
			connection.listener = client;
			connection.connect("127.0.0.1", server.getLocalPort());
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// the listener's connection check is the first frame
				assertEquals("000015G|CHECKCON|3.1|", read(in, 21));

				// one frame at a time: frames sent in the same millisecond may leave out of order
				// (99998 bytes frame to 100000, which does not fit six digits: dropped)
				for (int size : new int[] { 5, 50, 500, 5000, 50000, 99998, 3 }) {
					connection.send(payload(size));
					if (size != 99998) {
						// The length counts the "G|" prefix too: a 5-byte payload gives
						// "000007G|".
						assertEquals(String.format("%06d", size + 2) + "G|", read(in, 8));
						byte[] got = new byte[size];
						in.readFully(got);
						assertArrayEquals(payload(size), got);
					}
				}

				OutputStream out = socket.getOutputStream();
				// Two frames in one write must each be handled on their own.
				out.write((frame("U|CONNECTSUCCESS|dom.example|") + frame("U|CHANGEHOST|h.example|")).getBytes());
				out.flush();
				// Settings are read only once the session has ended: MicroEmulator's record store
				// closes on the first closeRecordStore, so a read here could close it under the
				// session thread's write.
				socket.shutdownOutput();
				// After EOF the session thread ends. join waits up to 10 seconds.
				connection.join(10000);
				assertFalse(connection.isAlive());
				assertEquals("h.example", Settings.getInstance().getSetting("host", ""));
				assertEquals("dom.example", client.domain);
				// the dropped session is reported, and its timers end with it
				assertTrue(loggedOut[0]);
				// Counted against the number taken before connect, so only the session's own
				// timers are checked.
				Phone.waitFor("timer threads end", () -> timerThreads() == timers);
			}

			// a send after shutdown still goes out
			ServerConnection next = ServerConnection.getInstance();
			next.listener = client;
			next.connect("127.0.0.1", server.getLocalPort());
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// Discards the CHECKCON frame.
				read(in, 21);
				// shutdown ends the read loop only between messages: it must have begun its first read
				Phone.waitFor("read loop", () -> Arrays.stream(next.getStackTrace()).anyMatch(f -> f.getMethodName().equals("read")));
				next.shutdown();
				next.send(payload(3));
				// A 3-byte payload frames to "000005G|abc".
				assertEquals("000005G|abc", read(in, 11));
			}
		}
	}
}
