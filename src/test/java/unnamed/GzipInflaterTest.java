/*
 * Checks GzipInflater against data written by java.util.zip at different levels. It covers stored
 * blocks, fixed-Huffman blocks and dynamic-Huffman blocks, and asserts the first block's type and
 * final bit so each test really exercises that case. It also covers optional header fields and
 * three malformed inputs that must throw IOException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GzipInflaterTest {
	private static final String[] WORDS = { "roster", "chat", "hello", "|", "AVAILABLE", "me@x.example", "away", "OFFLINE", ":)", "room", "12", "the", "a" };

	private static byte[] text(int size) {
		// The fixed seed makes the generated text the same on every run.
		Random r = new Random(7);
		StringBuilder b = new StringBuilder();
		while (b.length() < size) {
			b.append(WORDS[r.nextInt(WORDS.length)]).append(r.nextInt(4) == 0 ? "\n" : " ");
		}
		// Text is cut to exactly size bytes.
		return b.substring(0, size).getBytes();
	}

	private static byte[] gzip(byte[] data, int level, int strategy) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes) {
			{
				// Runs in the subclass initializer because the Deflater field is protected inside
				// GZIPOutputStream.
				def.setLevel(level);
				def.setStrategy(strategy);
			}
		};
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	/** BTYPE of the first block: the two bits after BFINAL in the first byte after the 10-byte header. */
	private static int firstBlockType(byte[] gz) {
		// Byte 10 is the first deflate byte. Bit 0 is BFINAL, and bits 1 and 2 are BTYPE: 0
		// stored, 1 fixed, 2 dynamic.
		return gz[10] >> 1 & 3;
	}

	/** Inflates what java.util.zip wrote at that level, whose first block has that BTYPE. */
	private static void assertInflates(byte[] data, int level, int blockType, boolean oneBlock) throws IOException {
		byte[] gz = gzip(data, level, Deflater.DEFAULT_STRATEGY);
		assertEquals(blockType, firstBlockType(gz));
		assertEquals("first block is the last", oneBlock ? 1 : 0, gz[10] & 1);
		assertArrayEquals(data, GzipInflater.inflate(gz));
	}

	@Test
	public void storedBlocksUpToTheFinalOne() throws Exception {
		// Level 0 stores the data, and 70000 bytes exceed the 65535-byte limit of one stored
		// block.
		assertInflates(text(70000), 0, 0, false);
	}

	@Test
	public void fixedHuffmanWithOverlappingMatches() throws Exception {
		// The runs of "a" and repeated "hello" give matches that overlap their own output. The
		// ISO-8859-1 bytes include values above 0x7f.
		assertInflates("U|CHAT|aaaaaaaaaaaaaaaaaaaaaaaa|hello hello hello|\u00e9\u00ff|".getBytes("ISO-8859-1"), 9, 1, true);
	}

	@Test
	public void dynamicHuffmanOverSeveralBlocks() throws Exception {
		// 300000 bytes at level 9 span several dynamic blocks.
		assertInflates(text(300000), 9, 2, false);
	}

	@Test
	public void optionalHeaderFieldsAreSkipped() throws Exception {
		byte[] data = "ROSTER|0|".getBytes();
		byte[] gz = gzip(data, 6, Deflater.DEFAULT_STRATEGY);
		// The bytes are: an extra-field length of 3 as little-endian plus its 3 bytes, a
		// zero-terminated file name, a zero-terminated comment, and a 2-byte header CRC.
		byte[] extra = { 3, 0, 'x', 'y', 'z', 'f', '.', 't', 'x', 't', 0, 'h', 'i', 0, 0x12, 0x34 };
		byte[] withFields = new byte[gz.length + extra.length];
		// The fields are spliced in right after the 10-byte fixed header.
		System.arraycopy(gz, 0, withFields, 0, 10);
		System.arraycopy(extra, 0, withFields, 10, extra.length);
		System.arraycopy(gz, 10, withFields, 10 + extra.length, gz.length - 10);
		// FHCRC, FEXTRA, FNAME, FCOMMENT
		withFields[3] = 0x2 | 0x4 | 0x8 | 0x10;
		assertArrayEquals(data, GzipInflater.inflate(withFields));
	}

	@Test
	public void badInputThrowsIOExceptionAndTheNextCallStillWorks() throws Exception {
		byte[] data = text(2000);
		byte[] gz = gzip(data, 9, Deflater.DEFAULT_STRATEGY);
		byte[] badMagic = gz.clone();
		// Changes the second magic byte.
		badMagic[1] = (byte) 0x8c;
		byte[] badMethod = gz.clone();
		// Byte 2 is CM, and only 8, deflate, is valid.
		badMethod[2] = 7;
		byte[] truncated = Arrays.copyOf(gz, gz.length / 2);
		for (byte[] bad : new byte[][] { badMagic, badMethod, truncated }) {
			try {
				GzipInflater.inflate(bad);
				fail("no IOException");
			}
			catch (IOException expected) {
			}
		}
		// A good stream still inflates after the failures, so no state is left over from them.
		assertArrayEquals(data, GzipInflater.inflate(gz));
	}
}
