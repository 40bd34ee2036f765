/*
 * Keeps the contact list and the named contact groups as one shared instance. Contacts are
 * ContactInfo records in a Vector, found by a linear search on jid. Groups are NamedItem entries
 * whose items Vector holds member jid strings, linked to contacts only by those strings. Removing
 * a group shifts the indexes of later groups, so removeRecord and setGroups look indexes up again
 * after each removal. The three sort methods apply the same two-ended selection sort to contacts,
 * to groups and to the members of one group.
 */
package unnamed;

import java.util.Vector;

public final class Roster {
  private static Roster rosterObject = null;
  private Vector contacts = new Vector();
  private Vector groups = new Vector();

  private Roster() {
  }

  public static Roster getInstance() {
    if (rosterObject == null) {
      rosterObject = new Roster();
    }
    return rosterObject;
  }

  public final void removeEmptyGroups() {
    int count = 0;
    // count advances only when nothing is removed, because a removal shifts the next group into
    // the same index.
    while (count < groupCount()) {
      if (getGroup(count).items.size() == 0) {
        removeGroup(count);
      } else {
        count++;
      }
    }
  }

  public final String resolveName(String jid) {
    String name = jid;

    // The default name is the text before the first "@", e.g. "ann@host" gives "ann". A non-blank
    // nickname on a record with the full jid replaces it. A null jid throws.
    int i = jid.indexOf("@");
    if (i != -1) {
      name = name.substring(0, i);
    }
    i = indexOfRecord(jid);
    if (i != -1) {
      ContactInfo tmp = getRecord(i);
      if ((tmp.nickname != null) && (tmp.nickname.trim().length() > 0)) {
        name = tmp.nickname;
      }
    }
    return name;
  }

  private void appendRecord(ContactInfo aRecord) {
    contacts.addElement(aRecord);
  }

  public final void addRecord(String jid, String nickname, String status, String subscription) {
    ContactInfo curRecord = new ContactInfo();
    curRecord.jid = jid;
    curRecord.nickname = nickname;
    curRecord.setStatus("", status);

    curRecord.subscription = subscription;

    appendRecord(curRecord);
  }

  /**
   * Does nothing if the id is already listed; missing groups are created with network "yB" before
   * the id is added.
   */
  public final void addRecordWithGroups(String jid, String nickname, String status, String subscription, String[] groups) {
    if (indexOfRecord(jid) == -1) {
      addRecord(jid, nickname, status, subscription);

      for (int i = 0; i < groups.length; i++) {
        // addToGroup skips ids already present, so a group listed twice receives the id once. A
        // null groups array throws.
        if (indexOfGroup(groups[i]) == -1) {
          setGroupNetwork(groups[i], "yB");
        }
        int index = indexOfGroup(groups[i]);
        addToGroup(index, jid);
      }
    }
  }

  public final int indexOfRecord(String jid) {
    int index = -1;
    int max = contacts.size();

    // Returns the first match, or -1 when no record has this jid.
    for (int i = 0; i < max; i++) {
      if (((ContactInfo)contacts.elementAt(i)).jid.equals(jid)) {
        index = i;
        break;
      }
    }

    return index;
  }

  public final ContactInfo getRecord(int index) {
    try {
      // An index out of range, -1 included, makes elementAt throw, and that becomes null here.
      return (ContactInfo)contacts.elementAt(index);
    }
    catch (Exception e) {
    }
    return null;
  }

  public final void removeRecord(int pos) {
    ContactInfo contact = getRecord(pos);
    contacts.removeElementAt(pos);

    // Each pass searches again from group 0, because removeFromGroup may delete an emptied group
    // and shift later indexes. The loop ends when no group holds the jid.
    for (int i = findGroupFrom(contact.jid, 0); i != -1; i = findGroupFrom(contact.jid, 0))
      removeFromGroup(findGroupFrom(contact.jid, 0), contact.jid);
  }

  public final void clearRecords()
  {
    contacts.removeAllElements();
  }

  public final int recordCount() {
    return contacts.size();
  }

  public final void sortRecords() {
    try {
      // An exception from the sort is swallowed, which can leave the contacts partly sorted.
      sortVector(contacts);
    } catch (Exception e) {
    }
  }

  private static void sortVector(Vector a)
    throws Exception
  {
    int r = a.size() - 1;

    // Each pass finds the smallest and largest entries in l..r, swaps the smallest to l and the
    // largest to r, then narrows both ends. Only compareTo results of exactly -1 and 1 count.
    for (int l = 0; l < r; r--) {
      int lo = l; int hi = l;

      for (int ix = l + 1; ix <= r; ix++) {
        if (((ContactInfo)a.elementAt(ix)).compareTo((ContactInfo)a.elementAt(lo)) == -1) {
          lo = ix;
        }
        if (((ContactInfo)a.elementAt(ix)).compareTo((ContactInfo)a.elementAt(hi)) == 1) {
          hi = ix;
        }
      }

      ContactInfo temp = (ContactInfo)a.elementAt(lo);
      a.setElementAt(a.elementAt(l), lo);
      a.setElementAt(temp, l);

      // If the largest entry sat at l, the first swap moved it to lo, so it is taken from lo. E.g.
      // [3,1,2]: lo=1, hi=0, the swap gives [1,3,2], then swapping lo with r gives [1,2,3].
      if (hi == l) {
        temp = (ContactInfo)a.elementAt(lo);
        a.setElementAt(a.elementAt(r), lo);
        a.setElementAt(temp, r);
      } else {
        temp = (ContactInfo)a.elementAt(hi);
        a.setElementAt(a.elementAt(r), hi);
        a.setElementAt(temp, r);
      }
      l++;
    }
  }

  /**
   * Returns the new group, or null if the name already exists, so setGroupNetwork leaves existing
   * networks as they are. A null or empty name is stored as "YehBA*", the name indexOfGroup finds.
   */
  public final NamedItem ensureGroup(String name) {
    if (indexOfGroup(name) == -1) {
      NamedItem tmp = new NamedItem();
      tmp.name = ((name == null) || name.equals("")) ? "YehBA*" : name;

      groups.addElement(tmp);
      // This returns the element just appended, which setGroupNetwork then changes in place.
      return (NamedItem)groups.elementAt(groups.size() - 1);
    }
    return null;
  }

  public final void setGroupNetwork(String name, String network) {
    NamedItem v = ensureGroup(name);
    if (v != null)
      v.network = network;
  }

  public final int indexOfGroup(String name)
  {
    int index = -1;
    int max = groups.size();

    if ((name == null) || name.equals("")) {
      name = "YehBA*";
    }
    for (int i = 0; i < max; i++) {
      if (((NamedItem)groups.elementAt(i)).name.equals(name)) {
        index = i;
        break;
      }
    }

    return index;
  }

  public final NamedItem getGroup(int index) {
    if (index != -1)
      try {
        return (NamedItem)groups.elementAt(index);
      }
      catch (Exception e) {
        return null;
      }
    return null;
  }

  private void removeGroup(int index) {
    groups.removeElementAt(index);
  }

  public final int groupCount()
  {
    return groups.size();
  }

  /**
   * Walks every group holding the name and stops at the first with network "yB".
   */
  public final boolean hasFlaggedGroup(String name) {
    int index = 0;
    do {
      // findGroupFrom returns -1 once no group from index onward holds the name, and that ends the
      // loop. Each checked index is printed.
      index = findGroupFrom(name, index);
      System.out.println("Check:" + index);
      if (index != -1)
      {
        if (getGroup(index).network.equals("yB")) {
          return true;
        }
        // Resuming one past the matched group keeps the same group from being found again.
        index++;
      }
    }while (index != -1);
    return false;
  }

  public final int findGroupFrom(String jid, int offset) {
    int index = -1;
    int max = groupCount();

    // An offset at or past the group count returns -1 at once.
    for (int i = offset; i < max; i++) {
      if (indexInGroup(i, jid) != -1) {
        index = i; break;
      }
    }
    return index;
  }

  public final void addToGroup(int groupIndex, String name) {
    // Member lists hold no duplicates. Adding an id that is already present does nothing.
    if (!getGroup(groupIndex).items.contains(name))
      getGroup(groupIndex).items.addElement(name);
  }

  private int indexInGroup(int groupIndex, String name)
  {
    NamedItem g = getGroup(groupIndex);

    int index = -1;
    int max = g.items.size();

    for (int i = 0; i < max; i++) {
      if (((String)g.items.elementAt(i)).equals(name)) {
        index = i;
        break;
      }
    }

    return index;
  }

  public final String[] groupsContaining(String name) {
    Vector tmp = new Vector();
    int max = groupCount();
    for (int i = 0; i < max; i++) {
      if (indexInGroup(i, name) != -1) {
        tmp.addElement(getGroup(i).name);
      }
    }
    String[] array = new String[tmp.size()];

    for (int i = 0; i < array.length; i++) {
      array[i] = ((String)tmp.elementAt(i));
    }
    // A name in no group gives null, not an empty array, so callers must test for null, as
    // setGroups does.
    if (array.length > 0) {
      return array;
    }
    return null;
  }

  public final void removeFromGroup(int groupIndex, String contact) {
    NamedItem group = getGroup(groupIndex);

    group.items.removeElement(contact);

    // An emptied group is deleted here, which shifts the indexes of all later groups.
    if (group.items.size() == 0)
      removeGroup(groupIndex);
  }

  public final void deleteGroup(int index)
  {
    // An index out of range gives null from getGroup, and the method then does nothing.
    NamedItem g = getGroup(index);
    if (g != null) {
      int memberCount = g.items.size();

      for (int i = 0; i < memberCount; i++) {
        if (1 == groupsContaining((String)g.items.elementAt(i)).length)
          continue;
        if (groupsContaining((String)g.items.elementAt(i)).length == 1) {
          removeRecord(indexOfRecord((String)g.items.elementAt(i)));
        }
      }
      // The member list is emptied before the group is removed, and later group indexes then drop
      // by one.
      g.items.removeAllElements();
      removeGroup(index);
    }
  }

  /**
   * A user in no group (groupsContaining gives null) is only added to the new groups.
   */
  public final void setGroups(String user, String[] groups) {
    String[] currentGroups = groupsContaining(user);

    for (int i = 0; (currentGroups != null) && (i < currentGroups.length); i++) {
      // The index is looked up by name on each pass, because an earlier removal may have deleted a
      // group and shifted the rest.
      removeFromGroup(indexOfGroup(currentGroups[i]), user);
    }
    for (int i = 0; i < groups.length; i++) {
      int index;
      // A missing group is created with network "yB" and then looked up again, because
      // setGroupNetwork does not return its index.
      if ((index = indexOfGroup(groups[i])) == -1) {
        setGroupNetwork(groups[i], "yB");
        index = indexOfGroup(groups[i]);
      }
      addToGroup(index, user);

      // Each group the user joins is sorted again right after the add.
      sortGroupMembers(index);
    }
    removeEmptyGroups();
  }

  public final void sortGroupMembers(int index) {
    try {
      // sortNames throws when a member has no contact record, because the lookup yields null. That
      // exception is swallowed and leaves the members partly sorted.
      if (getGroup(index) != null) {
        sortNames(getGroup(index).items);
      }
    }
    catch (Exception e)
    {
    }
  }

  public final void sortGroups()
  {
    // This is the same two-ended selection sort, run on NamedItem.compareTo and applied directly
    // to groups, so group indexes change.
    int r = groupCount() - 1;

    for (int l = 0; l < r; r--) {
      int lo = l; int hi = l;

      for (int ix = l + 1; ix <= r; ix++) {
        NamedItem lowCheckItem = getGroup(lo);
        NamedItem highCheckItem = getGroup(hi);

        NamedItem checkItem = getGroup(ix);
        if (checkItem.compareTo(lowCheckItem) == -1) {
          lo = ix;
        }
        if (checkItem.compareTo(highCheckItem) == 1) {
          hi = ix;
        }
      }

      NamedItem temp = getGroup(lo);
      groups.setElementAt(getGroup(l), lo);
      groups.setElementAt(temp, l);

      if (hi == l) {
        temp = getGroup(lo);
        groups.setElementAt(getGroup(r), lo);
        groups.setElementAt(temp, r);
      } else {
        temp = getGroup(hi);
        groups.setElementAt(getGroup(r), hi);
        groups.setElementAt(temp, r);
      }
      l++;
    }
  }

  private void sortNames(Vector a)
    throws Exception
  {
    int r = a.size() - 1;

    for (int l = 0; l < r; r--) {
      int lo = l; int hi = l;

      for (int ix = l + 1; ix <= r; ix++) {
        // Member ids are compared through their ContactInfo records. Each comparison repeats
        // linear searches of the contacts, so the cost grows with the contact count as well as the
        // group size.
        int loIndex = indexOfRecord((String)a.elementAt(lo));
        int hiIndex = indexOfRecord((String)a.elementAt(hi));

        ContactInfo low = getRecord(loIndex);
        ContactInfo high = getRecord(hiIndex);

        ContactInfo check = getRecord(indexOfRecord((String)a.elementAt(ix)));

        if (check.compareTo(low) == -1) {
          lo = ix;
        }
        if (check.compareTo(high) == 1) {
          hi = ix;
        }
      }
      String temp = (String)a.elementAt(lo);

      a.setElementAt(a.elementAt(l), lo);
      a.setElementAt(temp, l);
      if (hi == l) {
        temp = (String)a.elementAt(lo);
        a.setElementAt(a.elementAt(r), lo);
        a.setElementAt(temp, r);
      } else {
        temp = (String)a.elementAt(hi);
        a.setElementAt(a.elementAt(r), hi);
        a.setElementAt(temp, r);
      }
      l++;
    }
  }
}
