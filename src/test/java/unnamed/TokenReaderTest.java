/*
 * Checks that TokenReader.nextToken reads a pipe-separated string piece by piece through the
 * reader it is given, keeps empty pieces, and gives "" for null input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TokenReaderTest {
	@Test
	public void readsTokensInOrderWithEmptyOnesAndEndsWithEmpty() {
		TokenReader r = new TokenReader();
		String s = "U|CHAT||me@x|tail";
		assertEquals("U", TokenReader.nextToken(r, s));
		assertEquals("CHAT", TokenReader.nextToken(r, s));
		assertEquals("", TokenReader.nextToken(r, s));
		assertEquals("me@x", TokenReader.nextToken(r, s));
		// The last piece, tail, has no closing pipe, and the test expects an empty token in its
		// place.
		assertEquals("", TokenReader.nextToken(r, s));
	}

	@Test
	public void nullInputGivesEmpty() {
		assertEquals("", TokenReader.nextToken(new TokenReader(), null));
	}
}
