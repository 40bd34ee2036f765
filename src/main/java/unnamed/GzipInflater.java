package unnamed;

import java.io.IOException;

/**
 * All decoder state is static, so calls must not overlap. The finally block resets it after every
 * call, success or failure.
 */
public final class GzipInflater {
private static byte[] input;
private static int pos;
private static int bitBuf;
private static int bitCount;
private static byte[] output;
private static int outPos;

private static byte[] lengthExtraBits;
private static short[] lengthBase;

private static byte[] distExtraBits;
private static short[] distBase;

private static byte[] codeLengthOrder;

public static byte[] inflate(byte[] data) throws IOException {
	try {
		input = data;

		// 35615 is the gzip magic bytes 1F 8B read least-significant first. 8 is the deflate
		// method.
		if (readBits(16) != 35615 || readBits(8) != 8)
			throw new IOException("Invalid GZIP format");

		int i = readBits(8);

		// Skips MTIME (4 bytes), XFL and OS.
		pos += 6;

		// Flag bits are FEXTRA (length-prefixed), FNAME and FCOMMENT (zero-terminated), and FHCRC
		// (2 bytes).
		if ((i & 0x4) != 0)
			pos += readBits(16);

		if ((i & 0x8) != 0)
			while (input[pos++] != 0)
				;

		if ((i & 0x10) != 0)
			while (input[pos++] != 0)
				;

		if ((i & 0x2) != 0)
			pos += 2;

		int j = pos;

		// the uncompressed size is stored in the last four bytes
		pos = input.length - 4;
		// ISIZE is little-endian and masked to unsigned, e.g. bytes 00 00 01 00 give 65536.
		long size = (readBits(16) | readBits(16) << 16) & 0xFFFFFFFFL;

		// deflate cannot expand more than 258 bytes per two bits, i.e. 1032 times the input size
		if (size > Integer.MAX_VALUE || size > (long) input.length * 1032L)
			throw new IOException("Invalid GZIP size");

		// Output is sized exactly from ISIZE. Writing past it raises IndexOutOfBoundsException,
		// reported as invalid data.
		output = new byte[(int) size];

		pos = j;

		lengthExtraBits = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };

		lengthBase = new short[]{ 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0 };

		distExtraBits = new byte[]{ 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

		distBase = new short[]{ 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };

		codeLengthOrder = new byte[]{ 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

		int k;
		do {
			// The first header bit marks the final block. Blocks are decoded until one carries it.
			k = readBits(1);
			int m;
			switch (m = readBits(2)) {
				case 0:
					storedBlock();
					break;

				case 1:
					fixedBlock();
					break;

				case 2:
					dynamicBlock();
					break;

				default:
					throw new IOException("Invalid GZIP block");
			}
		} while (k == 0);

		return output;
	} catch (IndexOutOfBoundsException e) {
		throw new IOException("Invalid GZIP data");
	} finally {
		pos = bitCount = bitBuf = outPos = 0;
		input = output = codeLengthOrder = lengthExtraBits = distExtraBits = null;
		lengthBase = distBase = null;
	}
}

private static void storedBlock() {
	// Drops the rest of the current byte so LEN starts on a byte boundary. The following NLEN is
	// read and ignored.
	bitCount = 0;

	int i = readBits(16);
	readBits(16);

	System.arraycopy(input, pos, output, outPos, i);
	pos += i;
	outPos += i;
}

private static void fixedBlock() {
	// Fixed code lengths from the deflate format: 288 literal/length codes and 32 five-bit
	// distance codes.
	byte[] litLengths = new byte[288];

	int j;

	for (j = 0; j < 144; j++) {
		litLengths[j] = 8;
	}
	for (j = 144; j < 256; j++) {
		litLengths[j] = 9;
	}
	for (j = 256; j < 280; j++) {
		litLengths[j] = 7;
	}
	for (j = 280; j < 288; j++) {
		litLengths[j] = 8;
	}

	int[] tbl1 = buildHuffman(litLengths, 287);

	byte[] distLengths = new byte[32];

	for (j = 0; j < distLengths.length; j++) {
		distLengths[j] = 5;
	}

	int[] tbl2 = buildHuffman(distLengths, 31);

	decodeBlock(tbl1, tbl2);
}

private static void dynamicBlock() {
	// HLIT + 257 literal/length codes, HDIST + 1 distance codes, HCLEN + 4 code-length codes.
	int i = readBits(5) + 257;

	int j = readBits(5) + 1;

	int k = readBits(4) + 4;

	byte[] lengths = new byte[19];
	for (int m = 0; m < k; m++) {
		// Code-length lengths arrive in codeLengthOrder. Unsent entries stay 0.
		lengths[codeLengthOrder[m]] = (byte) readBits(3);
	}

	int[] tbl = buildHuffman(lengths, 18);

	// The literal/length and distance code lengths are one sequence: a repeat run may cross from
	// the first part into the second.
	byte[] all = readCodeLengths(tbl, i + j);
	lengths = new byte[i];
	System.arraycopy(all, 0, lengths, 0, i);
	int[] tbl1 = buildHuffman(lengths, i - 1);

	lengths = new byte[j];
	System.arraycopy(all, i, lengths, 0, j);
	int[] tbl2 = buildHuffman(lengths, j - 1);

	decodeBlock(tbl1, tbl2);
}

private static void decodeBlock(int[] litTable, int[] distTable) {
	int k = 0;
	int m = 0;
	int n = 0;

	// Below 256 is a literal, 256 ends the block, above is a length code.
	while ((k = decodeSymbol(litTable)) != 256)
		if (k > 256) {
			m = k - 257;
			n = lengthBase[m];
			byte b1;
			if ((b1 = lengthExtraBits[m]) > 0) {
				n += readBits(b1);
			}
			m = decodeSymbol(distTable);
			int dist = distBase[m];
			if ((b1 = distExtraBits[m]) > 0)
				dist += readBits(b1);
			int j = outPos - dist;
			// Copies byte by byte so overlapping matches work: distance 1 with length 5 repeats
			// the last byte five times.
			for (int jj = 0; jj < n; jj++)
				output[outPos++] = output[j + jj];
		} else {
			output[outPos++] = (byte) k;
		}
}

/**
 * Reads n bits, least-significant first. bitCount is the number of bits already used from bitBuf.
 * E.g. readBits(3) at bitCount 6 takes 2 bits, loads a byte, then sets bitCount to 1.
 */
private static int readBits(int n) {
	int i = n;
	int j = bitCount == 0 ? (bitBuf = input[pos++] & 0xFF) : bitBuf >> bitCount;

	for (int k = 8 - bitCount; k < i; k += 8) {
		bitBuf = input[pos++] & 0xFF;

		j |= bitBuf << k;
	}

	bitCount = (i + bitCount & 0x7);

	return j & (1 << i) - 1;
}

/**
 * Walks from node 0 one bit at a time until a leaf (negative entry). Returns its symbol.
 */
private static int decodeSymbol(int[] tbl) {
	int j = tbl[0];
	while (j >= 0) {
		if (bitCount == 0) {
			bitBuf = input[pos++] & 0xFF;
		}
		j = ((bitBuf & 1 << bitCount) == 0) ? tbl[j >> 16] : tbl[j & 0xFFFF];
		bitCount = (bitCount + 1 & 0x7);
	}

	return j & 0xFFFF;
}

// Builds a binary decoding tree: each node holds its 0-child in the high and its 1-child in the low 16 bits,
// leaves carry the symbol with the sign bit set.
private static int[] buildHuffman(byte[] codeLengths, int maxSymbol) {
	int[] lengthCounts = new int[17];
	for (int i = 0; i < codeLengths.length; i++) {
		lengthCounts[codeLengths[i]] += 1;
	}

	int j = 0;

	// Zero-length symbols get no code.
	lengthCounts[0] = 0;

	int[] nextCode = new int[17];
	int i;
	for (i = 1; i <= 16; i++) {
		// Canonical first code per length. Lengths {2,1,3,3} give nextCode 0, 2, 6: codes 10, 0,
		// 110, 111.
		j = j + lengthCounts[(i - 1)] << 1;
		nextCode[i] = j;
	}

	// Node 0 is the root and never a child, so a child index of 0 means "not yet created".
	int[] tree = new int[(maxSymbol << 1) + 16];

	int k = 1;

	for (i = 0; i <= maxSymbol; i++) {
		byte b = codeLengths[i];
		if (b != 0) {
			j = nextCode[b]++;
			int m = 0;

			// Code bits are followed from most significant down.
			for (int n = b - 1; n >= 0; n--) {
				if ((j & 1 << n) == 0) {
					int child = tree[m] >> 16;
					if (child == 0) {
						tree[m] |= k << 16;

						m = k++;
					} else {
						m = child;
					}
				} else {
					int child = tree[m] & 0xFFFF;
					if (child == 0) {
						tree[m] |= k;

						m = k++;
					} else {
						m = child;
					}
				}
			}
			tree[m] = (i | 0x80000000);
		}
	}

	return tree;
}

private static byte[] readCodeLengths(int[] tbl, int count) {
	byte[] lengths = new byte[count];

	int j = 0;

	int k = 0;

	int m = 0;
	while (j < count) {
		int n = decodeSymbol(tbl);
		if (n >= 16) {
			// 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, 18 writes 11-138
			// zeros. Zeros need only j to advance.
			if (n == 16) {
				k = 3 + readBits(2);

				n = m;
			} else {
				if (n == 17)
					k = 3 + readBits(3);
				else
					k = 11 + readBits(7);

				n = 0;
			}

			while (k-- > 0)
				lengths[(j++)] = (byte) n;
		} else if (n != 0)
			lengths[(j++)] = (byte) n;
		else {
			j++;
		}
		m = n;
	}
	return lengths;
}
}
