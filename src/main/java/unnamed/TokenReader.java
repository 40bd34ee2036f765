package unnamed;

public final class TokenReader {
    public int readPos = 0;
    public int tokenEnd = 0;

    /**
     * Returns text up to the next '|'. With no '|' left, or null input, gives "".
     */
    public static String nextToken(TokenReader r, String s) {
        String t = "";

        try {
            r.tokenEnd = s.indexOf("|", r.readPos);

            for (int cntr = r.readPos; cntr < r.tokenEnd; cntr++) {
                t = t + s.charAt(cntr);
            }

            // With no '|' left the reader stays at the end, so later calls give "" as well.
            r.readPos = (r.tokenEnd == -1) ? s.length() : r.tokenEnd + 1;

            return(t);
        } catch (Exception ex) {
            return("");
        }
    }
}
