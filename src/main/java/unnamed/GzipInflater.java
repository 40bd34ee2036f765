/*
 * Unpacks a gzip byte array into a newly allocated output array. inflate checks the header
 * signature, skips the optional header fields, and sizes the output from the four-byte trailer. It
 * then decodes stored, fixed-Huffman and dynamic-Huffman deflate blocks until the final one. Every
 * block type reads bits through readBits and decodeSymbol, which share static cursor and
 * bit-buffer fields. Because of that shared state, calls to inflate must not overlap; the finally
 * block resets the fields for the next call.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {
private static byte[] input;
private static int pos;
/**
 * Current input byte; bits are taken from its least significant end first.
 */
private static int bitBuf;
/**
 * Number of bits of bitBuf already used; 0 means the next read loads a fresh byte.
 */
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

		// Rejects data whose first two bytes or method byte differ from the expected values. Those
		// reads start byte-aligned, so readBits returns whole bytes.
		if (readBits(16) != 35615 || readBits(8) != 8)
			throw new IOException("Invalid GZIP format");

		int flags = readBits(8);

		// Skips the four-byte modification time plus the extra-flags and OS bytes.
		pos += 6;

		// Each set flag bit adds one optional field to skip: the length-prefixed extra field, the
		// zero-terminated name and comment, and the two-byte header checksum.
		if ((flags & 0x4) != 0)
			pos += readBits(16);

		if ((flags & 0x8) != 0)
			while (input[pos++] != 0)
				;

		if ((flags & 0x10) != 0)
			while (input[pos++] != 0)
				;

		if ((flags & 0x2) != 0)
			pos += 2;

		int dataStart = pos;

		// the uncompressed size is stored in the last four bytes
		pos = input.length - 4;
		// The trailer size is little-endian, assembled as two 16-bit reads.
		long size = (readBits(16) | readBits(16) << 16) & 0xFFFFFFFFL;

		// deflate cannot expand more than 258 bytes per two bits, i.e. 1032 times the input size
		if (size > Integer.MAX_VALUE || size > (long) input.length * 1032L)
			throw new IOException("Invalid GZIP size");

		output = new byte[(int) size];

		// Returns to the start of the compressed data once the trailer has been read.
		pos = dataStart;

		lengthExtraBits = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };

		lengthBase = new short[]{ 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0 };

		distExtraBits = new byte[]{ 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

		distBase = new short[]{ 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };

		codeLengthOrder = new byte[]{ 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

		int lastBlock;
		// Each block starts with a 1-bit last-block flag and then a 2-bit type.
		do {
			lastBlock = readBits(1);
			switch (readBits(2)) {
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
		} while (lastBlock == 0);

		return output;
	} catch (IndexOutOfBoundsException e) {
		// Truncated input or codes that index past any array surface as IOException.
		throw new IOException("Invalid GZIP data");
	} finally {
		pos = bitCount = bitBuf = outPos = 0;
		input = output = codeLengthOrder = lengthExtraBits = distExtraBits = null;
		lengthBase = distBase = null;
	}
}

private static void storedBlock() {
	// Drops the unused bits of the current byte, because stored data begins on a byte boundary.
	bitCount = 0;

	int length = readBits(16);
	// The one's-complement copy of the length is read but not checked.
	readBits(16);

	System.arraycopy(input, pos, output, outPos, length);
	pos += length;
	outPos += length;
}

private static void fixedBlock() {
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

	int[] litTable = buildHuffman(litLengths, 287);

	byte[] distLengths = new byte[32];

	for (j = 0; j < distLengths.length; j++) {
		distLengths[j] = 5;
	}

	int[] distTable = buildHuffman(distLengths, 31);

	decodeBlock(litTable, distTable);
}

private static void dynamicBlock() {
	// The counts are read as biased fields: 5 bits plus 257, 5 bits plus 1, and 4 bits plus 4.
	int litCount = readBits(5) + 257;

	int distCount = readBits(5) + 1;

	int codeLengthCount = readBits(4) + 4;

	byte[] lengths = new byte[19];
	for (int i = 0; i < codeLengthCount; i++) {
		// The code-length code lengths come in the fixed order of codeLengthOrder; those not sent
		// stay 0.
		lengths[codeLengthOrder[i]] = (byte) readBits(3);
	}

	int[] codeLengthTable = buildHuffman(lengths, 18);

	// The literal/length and distance code lengths are one sequence: a repeat run may cross from
	// the first part into the second.
	byte[] all = readCodeLengths(codeLengthTable, litCount + distCount);
	lengths = new byte[litCount];
	System.arraycopy(all, 0, lengths, 0, litCount);
	int[] litTable = buildHuffman(lengths, litCount - 1);

	lengths = new byte[distCount];
	System.arraycopy(all, litCount, lengths, 0, distCount);
	int[] distTable = buildHuffman(lengths, distCount - 1);

	decodeBlock(litTable, distTable);
}

private static void decodeBlock(int[] litTable, int[] distTable) {
	int symbol = 0;
	int index = 0;
	int length = 0;

	while ((symbol = decodeSymbol(litTable)) != 256)
		if (symbol > 256) {
			// Example: symbol 266 gives index 9, base 13 and 1 extra bit, so a length of 13 or 14.
			index = symbol - 257;
			length = lengthBase[index];
			byte extraBits;
			if ((extraBits = lengthExtraBits[index]) > 0) {
				length += readBits(extraBits);
			}
			index = decodeSymbol(distTable);
			int dist = distBase[index];
			if ((extraBits = distExtraBits[index]) > 0)
				dist += readBits(extraBits);
			int from = outPos - dist;
			// The copy goes byte by byte so a source overlapping the output repeats it: with dist
			// 1 and length 5, one byte appears five times.
			for (int i = 0; i < length; i++)
				output[outPos++] = output[from + i];
		} else {
			output[outPos++] = (byte) symbol;
		}
}

private static int readBits(int n) {
	// Example: with bitCount 3, bitBuf 0b10110101 and n 4, value is 0b10110 and no byte is loaded;
	// bitCount becomes 7 and the result is 0b0110.
	int value = bitCount == 0 ? (bitBuf = input[pos++] & 0xFF) : bitBuf >> bitCount;

	for (int k = 8 - bitCount; k < n; k += 8) {
		bitBuf = input[pos++] & 0xFF;

		value |= bitBuf << k;
	}

	bitCount = (n + bitCount & 0x7);

	return value & (1 << n) - 1;
}

private static int decodeSymbol(int[] tree) {
	// Starts at the root and follows one bit per step until it reaches a leaf, marked by a
	// negative value.
	int node = tree[0];
	while (node >= 0) {
		if (bitCount == 0) {
			bitBuf = input[pos++] & 0xFF;
		}
		node = ((bitBuf & 1 << bitCount) == 0) ? tree[node >> 16] : tree[node & 0xFFFF];
		bitCount = (bitCount + 1 & 0x7);
	}

	return node & 0xFFFF;
}

// Builds a binary decoding tree: each node holds its 0-child in the high and its 1-child in the low 16 bits,
// leaves carry the symbol with the sign bit set.
private static int[] buildHuffman(byte[] codeLengths, int maxSymbol) {
	int[] lengthCounts = new int[17];
	for (int i = 0; i < codeLengths.length; i++) {
		lengthCounts[codeLengths[i]] += 1;
	}

	int code = 0;

	// Unused symbols (length 0) must not shift the codes of the others.
	lengthCounts[0] = 0;

	int[] nextCode = new int[17];
	int i;
	for (i = 1; i <= 16; i++) {
		// Gives the canonical first code per length, (code + count) << 1. With lengths {2,1,3,3}
		// the codes are 10, 0, 110 and 111.
		code = code + lengthCounts[(i - 1)] << 1;
		nextCode[i] = code;
	}

	int[] tree = new int[(maxSymbol << 1) + 16];

	// Node 0 is the root, so a child index of 0 can mean "no child yet".
	int nextNode = 1;

	for (i = 0; i <= maxSymbol; i++) {
		byte length = codeLengths[i];
		if (length != 0) {
			code = nextCode[length]++;
			int node = 0;

			for (int bit = length - 1; bit >= 0; bit--) {
				if ((code & 1 << bit) == 0) {
					int child = tree[node] >> 16;
					if (child == 0) {
						tree[node] |= nextNode << 16;

						node = nextNode++;
					} else {
						node = child;
					}
				} else {
					int child = tree[node] & 0xFFFF;
					if (child == 0) {
						tree[node] |= nextNode;

						node = nextNode++;
					} else {
						node = child;
					}
				}
			}
			tree[node] = (i | 0x80000000);
		}
	}

	return tree;
}

private static byte[] readCodeLengths(int[] codeLengthTable, int count) {
	byte[] lengths = new byte[count];

	int filled = 0;

	int repeat = 0;

	int previous = 0;
	while (filled < count) {
		int symbol = decodeSymbol(codeLengthTable);
		if (symbol >= 16) {
			// 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, 18 writes 11-138
			// zeros. Zeros need only filled to advance.
			if (symbol == 16) {
				repeat = 3 + readBits(2);

				symbol = previous;
			} else {
				if (symbol == 17)
					repeat = 3 + readBits(3);
				else
					repeat = 11 + readBits(7);

				symbol = 0;
			}

			while (repeat-- > 0)
				lengths[(filled++)] = (byte) symbol;
		} else if (symbol != 0)
			lengths[(filled++)] = (byte) symbol;
		else {
			// A literal zero only advances filled, since the array starts zeroed.
			filled++;
		}
		// After a 17 or 18 run, previous becomes 0, so a following 16 repeats zeros.
		previous = symbol;
	}
	return lengths;
}
}
