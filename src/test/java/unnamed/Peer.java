package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import gateway.Gateway;

/**
 * A second user for the tests: a plain socket client of the gateway stand-in, framed as the
 * MIDlet frames its packets.
 */
public final class Peer {
	public final String number;
	public final String jid;
	/**
	 * Filled by the reader thread and scanned by waitFor on the test thread; Vector's synchronised
	 * methods let both use it.
	 */
	public final Vector packets = new Vector();
	private final OutputStream out;
	private final Socket socket;

	public Peer(Gateway gateway, String number) throws Exception {
		this(gateway, number, "pw");
	}

	/**
	 * Returns only after a packet starting with ROSTER| arrives, so a constructed Peer is logged
	 * in; otherwise the test fails after 15 seconds.
	 */
	public Peer(Gateway gateway, String number, String password) throws Exception {
		this.number = number;
		this.jid = number + "@" + Gateway.DOMAIN;
		gateway.addAccount(number, password);
		gateway.markPaid(number);
		socket = new Socket("127.0.0.1", gateway.getPort());
		out = socket.getOutputStream();
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread() {
			public void run() {
				try {
					while (true) {
						byte[] header = new byte[6];
						in.readFully(header);
						// The six-byte header is the body length in decimal, so "000015" reads 15
						// body bytes.
						byte[] body = new byte[Integer.parseInt(new String(header))];
						in.readFully(body);
						// The first two body bytes are a marker and a separator; a body whose
						// marker is 'G' is gunzipped from byte 2 instead.
						String packet = new String(body, 2, body.length - 2, "UTF-8");
						if (body[0] == 'G') {
							InputStream zip = new GZIPInputStream(new ByteArrayInputStream(body, 2, body.length - 2));
							ByteArrayOutputStream plain = new ByteArrayOutputStream();
							for (int b = zip.read(); b != -1; b = zip.read()) {
								plain.write(b);
							}
							packet = plain.toString("UTF-8");
						}
						packets.addElement(packet);
					}
				}
				catch (Exception closed) {
				}
			}
		};
		// A daemon thread cannot keep the test JVM running after the tests end.
		reader.setDaemon(true);
		reader.start();
		send("CHECKCON|3.1|");
		send("XLOGIN|yb|" + number + "|" + password + "||j.0.0.1|");
		waitFor("ROSTER|");
	}

	public void close() throws Exception {
		socket.close();
	}

	public void send(String payload) throws Exception {
		byte[] data = ("G|" + payload).getBytes("UTF-8");
		// Pads the length to six digits: a 13-byte body gets the header "000013".
		String length = "00000" + data.length;
		out.write(length.substring(length.length() - 6).getBytes());
		out.write(data);
		out.flush();
	}

	/** The first packet received that starts with prefix. */
	public String waitFor(String prefix) throws Exception {
		// Each pass scans from the first packet, so a packet matched before is returned again;
		// polls every 50 ms and fails the test after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			for (int i = 0; i < packets.size(); i++) {
				if (((String) packets.elementAt(i)).startsWith(prefix)) {
					return (String) packets.elementAt(i);
				}
			}
			assertTrue("peer timed out waiting for " + prefix, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
