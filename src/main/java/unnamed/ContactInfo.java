/*
 * Holds one contact's address, nickname, subscription and a table of presence per resource, where
 * each status string is a state, optionally followed by "(message)". setStatus fills and empties
 * the table, and a contact with no entries counts as offline. getStatus and getActiveStatus read
 * the active resource, and getStatus first switches to another resource when the active one has no
 * usable state. compareTo puts online contacts before offline ones, then orders by display name
 * ignoring case.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ContactInfo {

    public String jid;
    public String nickname;
    /**
     * Resource ID ("" when none is given) mapped to the raw status string.
     */
    private Hashtable resourceStatuses;
    /**
     * Last resource reported online; it can still name an entry that has since been removed.
     */
    private String activeResource;
    public String subscription;

    public ContactInfo() {
            activeResource = "";
            jid = "";
            nickname = "";

            resourceStatuses = new Hashtable();
            subscription = "";
    }

    public final boolean isOffline() {
            return resourceStatuses.size() == 0;
    }

    /**
     * A sender added only because it wrote to us carries the subscription "temp" and is not a roster
     * member.
     */
    public final boolean isExcluded() {
            return subscription.toLowerCase().equals("temp");
    }

    /**
     * The replacement is the first key of the Hashtable enumeration, whose order is unspecified;
     * because this call changes activeResource, a later getActiveStatus reads the new resource.
     */
    public final String getStatus() {
            // check if valid for the active one
            if (parseStatus(activeResource).equals("OFFLINE")) {
                    Enumeration keys = resourceKeys();

                    // switch to another resource
                    if (keys.hasMoreElements()) {
                            activeResource = (String)keys.nextElement();
                    }
            }

            return parseStatus(activeResource);
    }

    public final String getActiveStatus() {
        return extractMessage(activeResource);
    }

    /**
     * Cuts the text at the first "(" and accepts only the five known states; an unknown state or a
     * missing entry gives "OFFLINE", so "AWAY(lunch)" gives "AWAY".
     */
    private String parseStatus(Object id) {
            String status = (String)resourceStatuses.get(id);

            if (status == null) {
                    return "OFFLINE";
            }

            String shortStatus = status;
            if (status.indexOf("(") != -1) {
                    shortStatus = status.substring(0, status.indexOf("("));
            }

            if (shortStatus.equals("AVAILABLE")) {
                    return "AVAILABLE";
            }
            if (shortStatus.equals("CHAT")) {
                    return "CHAT";
            }
            if (shortStatus.equals("DND")) {
                    return "DND";
            }
            if (shortStatus.equals("AWAY")) {
                    return "AWAY";
            }
            if (shortStatus.equals("XA")) {
                    return "XA";
            }

            return "OFFLINE";
    }

    private Enumeration resourceKeys() {
            return resourceStatuses.keys();
    }

    /**
     * A null status is ignored. A status containing "OFFLINE" removes that resource's entry but
     * leaves activeResource unchanged. Any other status makes the resource active, with a null ID
     * stored as "".
     */
    public final void setStatus(String resID, String newStatus) {
            if (newStatus == null) return;

            if (newStatus.indexOf("OFFLINE") != -1) {
                    resourceStatuses.remove(resID == null ? "" : resID);
            }
            else {
                    if (resID == null) resID = "";
                    activeResource = resID;
                    resourceStatuses.put(resID, newStatus);
            }
    }

    /**
     * Returns the text between the first "(" and the last character, so "AWAY(lunch)" gives
     * "lunch"; a status without "(" or a missing entry gives "".
     */
    private String extractMessage(String resID) {
        String status = (String)resourceStatuses.get(resID);

        if (status != null) {
            if (status.indexOf("(") != -1) {
                String details = status.substring(status.indexOf("(") + 1,
                    status.length() - 1);
                return details;
            }
        }

        return "";
    }

    /**
     * A blank or null nickname requires jid to contain "@"; "ann@host" then gives "ann".
     */
    public final String getDisplayName() {
        if (nickname == null || nickname.trim().equals("")) {
            return jid.substring(0, jid.indexOf("@"));
        }
        else {
            return nickname;
        }
    }

    /**
     * Equal online state and equal names, ignoring case, give 0.
     */
    public final int compareTo(ContactInfo c2) {
        int result = 0;

        if (this.isOffline() && !c2.isOffline()) {
            result = 1;
        }
        else if (!this.isOffline() && c2.isOffline()) {
            result = -1;
        }
        else if (this.getDisplayName().toLowerCase().compareTo(c2.getDisplayName().toLowerCase()) > 0) {
            result = 1;
        }
        else if (this.getDisplayName().toLowerCase().compareTo(c2.getDisplayName().toLowerCase()) < 0) {
            result = -1;
        }

        return result;
    }

}
