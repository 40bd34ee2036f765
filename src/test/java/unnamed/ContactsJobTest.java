/*
 * End-to-end contact management. It adds a new contact, which sends ADDFRIEND and a subscription
 * request, creates and assigns a group, renames and deletes a contact, and checks that a contact
 * of another IM network cannot be deleted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContactsJobTest {
	@Test
	public void addEditGroupDeleteAndRefuseForeignContacts() throws Exception {
		Phone.loginPaid();
		Peer ann = Phone.friend("639170000002");
		Peer bob = new Peer(Phone.gateway, "639170000003");

		Phone.menu("Add Contact");
		Phone.fill(bob.number, "Bob");
		Phone.waitFor("add", () -> Phone.gateway.received(Phone.NUMBER).contains("ADDFRIEND|" + bob.jid + "|Bob|"));
		bob.waitFor("SUBREQ|" + Phone.JID + "|");

		// Set Group: create "Work", check it, set
		Phone.highlightContact(ann.jid);
		Phone.menu("Manage Contact", "Set Group");
		assertEquals("SETGROUPLIST", Phone.canvas.currentScreen);
		Phone.menu("Create Group");
		Phone.fill("Work");
		// The group just created is offered as the only row.
		Phone.waitFor("group offered", () -> Phone.canvas.groupSelector.getCount() == 1);
		// FIRE checks the new group before Set sends it.
		Phone.game(Canvas.FIRE);
		Phone.menu("Set");
		// The update names the contact, a count of 1 and the group name.
		Phone.waitFor("groups", () -> Phone.gateway.received(Phone.NUMBER).contains("ROSTERGROUP|UPDCONTACT|" + ann.jid + "|1|Work|"));
		Phone.waitFor("roster answer", () -> Phone.shownMessage().equals("Roster updated!"));
		Phone.waitFor("in Work", () -> "Work".equals(Roster.getInstance().groupsContaining(ann.jid)[0]));

		Phone.highlightContact(ann.jid);
		Phone.menu("Manage Contact", "Edit Contact");
		Phone.fill(ann.number, "Annie");
		Phone.waitFor("edit", () -> Phone.gateway.received(Phone.NUMBER).contains("EDITFRIEND|" + ann.jid + "|Annie|"));

		Phone.highlightContact(ann.jid);
		Phone.menu("Manage Contact", "Delete Contact");
		Phone.waitFor("confirm", () -> Phone.canvas.confirmShowing);
		Phone.confirm(true);
		Phone.waitFor("delete", () -> Phone.gateway.received(Phone.NUMBER).contains("DELETEFRIEND|" + ann.jid + "|"));
		// Once confirmed, the record is gone from the local roster as well.
		assertEquals(-1, Roster.getInstance().indexOfRecord(ann.jid));

		// a contact of another IM service is in no "yB" group
		Phone.gateway.push(Phone.NUMBER, "ROSTERGROUP|MSN|M|1|bob@msn.example|bob|OFFLINE|both|");
		Phone.highlightContact("bob@msn.example");
		Phone.menu("Manage Contact", "Delete Contact");
		Phone.waitFor("refused", () -> Phone.shownMessage().equals("You can't delete this contact!"));
		// The refusal leaves the record in place.
		assertTrue(Roster.getInstance().indexOfRecord("bob@msn.example") != -1);
	}
}
