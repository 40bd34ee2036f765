/*
 * End-to-end conference room run. It joins a room after a blank-name refusal, exchanges MUC
 * messages with a peer, invites and lists members, and leaves the room. It then accepts one of two
 * invites that queue up behind an open message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ConferenceRoomJobTest {
	@Test
	public void joinTalkInviteListLeaveAndAcceptInvites() throws Exception {
		Phone.loginPaid();
		Peer ann = Phone.friend("639170000002");
		Peer bob = Phone.friend("639170000003");

		Phone.menu("Conference Room");
		assertEquals("CONFLIST", Phone.canvas.currentScreen);
		RoomListScreen rooms = Phone.canvas.conferenceView;
		Phone.menu("Join/Create Room");
		Phone.fill("");
		assertEquals("Room must not be blank", Phone.shownMessage());
		Phone.dismiss();
		Phone.fill("lounge");
		Phone.waitFor("joined", () -> rooms.isJoined("lounge"));
		// ann joins the room so that it has a member.
		ann.send("MUC|JOIN|lounge|");
		Phone.waitFor("member", () -> rooms.roomMembers.get("lounge") != null);

		Phone.menu("Enter Room");
		assertEquals("ROOMlounge", Phone.canvas.currentScreen);
		Phone.menu("New Message");
		Phone.type("hi room", "Send", Phone.canvas.chatView);
		ann.waitFor("MUC|RETMSG|lounge|" + Phone.JID + "|hi room|");
		ann.send("MUC|SENDMSG|lounge|hello you|");
		ChatHistory history = ChatHistory.getInstance();
		Phone.waitFor("room line", () -> ((String) history.getMessages("lounge@rooms").lastElement()).endsWith("> hello you"));

		Phone.menu("Invite");
		assertTrue(rooms.inviteMode);
		// online contacts not in the room: the infobot and bob
		assertEquals(2, rooms.inviteList.getCount());
		Phone.game(Canvas.DOWN);
		assertEquals(bob.number, rooms.inviteList.getItem(rooms.inviteList.selected).label);
		// FIRE checks bob, and the left soft key sends the invite.
		Phone.game(Canvas.FIRE);
		Phone.left();
		bob.waitFor("MUC|INVITE|lounge|" + Phone.JID + "|");

		Phone.menu("View Members");
		assertEquals(ann.number, rooms.inviteList.getItem(0).label);
		// The right soft key closes the members view.
		Phone.right();
		assertFalse(rooms.showingMembers);

		Phone.menu("Leave room");
		Phone.waitFor("left", () -> !rooms.isJoined("lounge"));
		Phone.waitFor("left message", () -> Phone.shownMessage().equals("You have left lounge room"));
		// invites that come while a message is up wait behind it, then show in turn
		ann.send("MUC|INVITE|attic|1|" + Phone.JID + "|");
		ann.send("MUC|INVITE|lobby|1|" + Phone.JID + "|");
		// Both invites wait in confirmTexts while the leave message is still shown.
		Phone.waitFor("invites queued", () -> Phone.canvas.confirmTexts != null && Phone.canvas.confirmTexts.size() == 2);
		assertTrue(Phone.canvas.alertShowing);
		assertEquals("You have left lounge room", Phone.shownMessage());
		Phone.dismiss();
		// Declining attic and then accepting lobby must send a join only for lobby.
		Phone.confirm(false);
		Phone.confirm(true);
		Phone.waitFor("join", () -> Phone.gateway.received(Phone.NUMBER).contains("MUC|JOIN|lobby|"));
		Phone.waitFor("joined", () -> rooms.isJoined("lobby"));
		assertFalse(Phone.gateway.received(Phone.NUMBER).contains("MUC|JOIN|attic|"));
		// no other member has joined lobby yet
		Phone.menu("Enter Room");
		Phone.menu("View Members");
		assertEquals(0, rooms.inviteList.getCount());
	}
}
