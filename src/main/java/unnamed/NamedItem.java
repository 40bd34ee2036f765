/*
 * Pairs a name with a Vector of items and a network tag; compareTo orders by name ignoring case
 * and returns only -1, 0 or 1.
 */
package unnamed;

import java.util.Vector;

public final class NamedItem {

	public String name;
	public Vector items;
    public String network = "yB";
    
    public NamedItem() {
        name = "";
        items = new Vector();
    }

	public final int compareTo(NamedItem c2) {
		int result = 0;

		if (this.name.toLowerCase().compareTo(c2.name.toLowerCase()) > 0) {
			result = 1;
		}
		else if (this.name.toLowerCase().compareTo(c2.name.toLowerCase()) < 0) {
			result = -1;
		}

		return result;
	}

}
