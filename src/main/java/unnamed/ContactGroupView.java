/*
 * Builds and paints the roster screen at two levels: the list of groups, or the members of one
 * open group. rowIds holds the id behind each CheckList row in the same order, which is a group
 * name or a jid. An empty selectedGroup means the group list is shown, and any other value names
 * the open group. loadGroups rebuilds the items and rowIds, keeps the highlight and scroll, and
 * refreshes pendingContact. Key handlers change selectedGroup, call loadGroups and then
 * paintGroups. FIRE opens a group or starts a chat with a contact, and the back key closes the
 * group.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Roster screen: the list of groups with online/total counts, or, once a group is opened, its
 * contacts with status icon, status text and unread mark.
 */
public final class ContactGroupView extends CheckList {

	/**
	 * Canvas used for painting, fonts, game actions and screen switches.
	 */
	public MainCanvas owner;
	public String selectedGroup;
	/**
	 * Jid of the highlighted contact in an open group. Only updatePending writes it, so it keeps
	 * its last value while the group list is shown.
	 */
	public String pendingContact;
	/**
	 * Set to the same jid as pendingContact each time.
	 */
	public String address;
	/**
	 * Read from the "showhideoffline" setting by applyFilter. When true, offline members are left
	 * out of an open group.
	 */
	public boolean hideOffline;
	// group names, or the open group's jids, in row order
	public Vector rowIds;

	public ContactGroupView(MainCanvas mainCanvas) {
		// The list band's extent is taken from the layout sprites: the summed heights of topLogo
		// and statusBar, and the y of optionsBG.
		super(1, DialogCanvas.getSprite("topLogo").getHeight() +
					DialogCanvas.getSprite("statusBar").getHeight(),
					DialogCanvas.getSprite("optionsBG").getY());
		owner = mainCanvas;
		selectedGroup = "";
		rowIds = new Vector();
		// Rows here are never toggled by FIRE; handleNavigation gives FIRE its own meaning.
		checkable = false;
		// Reads the offline filter and fills the first rows.
		applyFilter();
	}

	/**
	 * Rebuilds the rows from the roster, keeping the highlight on the same group or contact when
	 * it is still listed.
	 */
	public final void loadGroups() {
		Roster roster = Roster.getInstance();
		// Saves the highlighted id before the rows are cleared so it can be found again
		// afterwards. The bound check gives null on an empty list, for example when selected is 0
		// and there are no rows.
		String highlighted = selected < rowIds.size() ? (String)rowIds.elementAt(selected) : null;

		// the open group is gone: back to the group list
		if (!selectedGroup.equals("") && roster.indexOfGroup(selectedGroup) == -1) {
			selectedGroup = "";
		}

		// Items and rowIds are cleared and refilled together, so index i means the same row in
		// both.
		clearItems();
		rowIds.removeAllElements();
		if (selectedGroup.equals("")) {
			for (int i = 0; i < roster.groupCount(); i++) {
				addItem(roster.getGroup(i).name, "");
				rowIds.addElement(roster.getGroup(i).name);
			}
			// Fills each group row's second line with its counts.
			recountItems();
		}
		else {
			Vector members = roster.getGroup(roster.indexOfGroup(selectedGroup)).items;
			for (int i = 0; i < members.size(); i++) {
				ContactInfo contact = roster.getRecord(roster.indexOfRecord((String)members.elementAt(i)));
				// Members without a roster record are skipped, and so are offline members when
				// hideOffline is set. Only rows that are actually listed get an id.
				if (contact == null || (hideOffline && contact.isOffline())) {
					continue;
				}
				addItem(contact.getDisplayName(), contact.getActiveStatus());
				rowIds.addElement(contact.jid);
			}
		}

		// The highlight follows its id to its new index. For example, "Work" moving from row 1 to
		// row 2 gives selected 2. If the id is gone and selected 5 is past a 3-row list, selected
		// becomes 2. An empty list gives 0.
		int row = highlighted == null ? -1 : rowIds.indexOf(highlighted);
		if (row != -1) {
			selected = row;
		}
		else if (selected >= rowIds.size()) {
			selected = rowIds.isEmpty() ? 0 : rowIds.size() - 1;
		}
		// keep the highlighted row inside the list band
		if (selected * rowHeight + viewTop < listTop) {
			viewTop = listTop - selected * rowHeight;
		}
		else if ((selected + 1) * rowHeight + viewTop > bottom) {
			viewTop = bottom - (selected + 1) * rowHeight;
		}
		updatePending();
	}

	/**
	 * Writes "online/total" under each group row.
	 */
	public final void recountItems() {
		// Contact rows carry status text and jids, so counts apply only to group rows.
		if (!selectedGroup.equals("")) {
			return;
		}
		Roster roster = Roster.getInstance();
		for (int i = 0; i < getCount(); i++) {
			// In the group list, rowIds entries are group names, at the same indexes as the items.
			NamedItem group = roster.getGroup(roster.indexOfGroup((String)rowIds.elementAt(i)));
			int online = 0;
			for (int j = 0; j < group.items.size(); j++) {
				ContactInfo contact = roster.getRecord(roster.indexOfRecord((String)group.items.elementAt(j)));
				if (contact != null && !contact.isOffline()) {
					online++;
				}
			}
			// The total counts every member entry, but only members that have a record and are not
			// offline count as online. Three of five online gives "3/5".
			getItem(i).value = online + "/" + group.items.size();
		}
	}

	public final void refreshGroups() {
		loadGroups();
	}

	public final void applyFilter() {
		// Only the exact value "true" hides offline contacts. A missing setting defaults to
		// "false".
		hideOffline = Settings.getInstance().getSetting("showhideoffline", "false").equals("true");
		loadGroups();
	}

	public final void resetSelection() {
		// Returns to the top of the group list.
		selectedGroup = "";
		selected = 0;
		viewTop = listTop;
		loadGroups();
	}

	public final String getSelectedGroup() {
		if (!selectedGroup.equals("")) {
			return selectedGroup;
		}
		// Inside a group this gives the open group. On the group list it gives the highlighted
		// group name, or "" when the list is empty.
		return rowIds.isEmpty() ? "" : (String)rowIds.elementAt(selected);
	}

	public final void openSelected() {
		if (selectedGroup.equals("") && !rowIds.isEmpty()) {
			// The highlight and scroll are reset to the first member before rebuilding. The view
			// is repainted at once through the owner's graphics.
			selectedGroup = (String)rowIds.elementAt(selected);
			selected = 0;
			viewTop = listTop;
			loadGroups();
			paintGroups(owner.getGraphics());
		}
	}

	public final void startChat() {
		if (pendingContact != null) {
			// The screen key is "CHAT" followed by the jid. Nothing happens until a contact has
			// been highlighted.
			owner.showScreen("CHAT" + pendingContact);
		}
	}

	public final void showScreen() {
		loadGroups();
	}

	private void updatePending() {
		if (!selectedGroup.equals("") && !rowIds.isEmpty()) {
			pendingContact = (String)rowIds.elementAt(selected);
			address = pendingContact;
		}
	}

	public final void handleNavigation(int keyCode) {
		// The base list moves the highlight first, so pendingContact and FIRE both act on the new
		// row.
		super.handleKeyPress(keyCode);
		updatePending();
		if (owner.getGameAction(keyCode) == DialogCanvas.FIRE) {
			if (selectedGroup.equals("")) {
				openSelected();
			}
			else {
				startChat();
			}
		}
	}

	public final void handleKeyRelease(int keyCode) {
		// Only a negative key code with no game action, which KeyMap reports as back, is handled,
		// and only while a group is open.
		if (keyCode < 0 && owner.getGameAction(keyCode) == 0 && KeyMap.getInstance().isBackKey(keyCode)
				&& !selectedGroup.equals("")) {
			// highlight the group that was open
			selected = 0;
			// rowIds is reseeded with the closed group's name at index 0 while selected is 0.
			// loadGroups then records that name as highlighted and finds its row among the groups.
			// Closing "Home", listed third, leaves selected at 2.
			rowIds.removeAllElements();
			rowIds.addElement(selectedGroup);
			selectedGroup = "";
			loadGroups();
			paintGroups(owner.getGraphics());
		}
	}

	public final void paintList(Graphics g) {
		paintGroups(g);
	}

	public final void paintGroups(Graphics g) {
		ChatHistory history = ChatHistory.getInstance();
		Roster roster = Roster.getInstance();
		int width = owner.getWidth();
		Sprite unread = DialogCanvas.getSprite("statusChat");
		// Frame 1 of the statusChat sprite is the one drawn as the unread mark.
		unread.setFrame(1);

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, owner.getHeight());
		// The clip covers the list band plus 2 pixels above it, so rows scrolled partly out of
		// view are cut off.
		g.setClip(0, listTop - 2, width, bottom - listTop + 2);
		for (int i = 0; i < getCount(); i++) {
			Item item = getItem(i);
			String id = (String)rowIds.elementAt(i);
			int itemY = (i * rowHeight) + viewTop;
			int textX = 4;

			if (i == selected) {
				g.setColor(0xecfa10);
				g.fillRect(0, itemY, width, rowHeight);
			}
			boolean hasUnread;
			// A group row asks whether any member has unread messages. A contact row asks only for
			// that jid.
			if (selectedGroup.equals("")) {
				hasUnread = history.hasUnreadFrom(id);
			}
			else {
				// Rows in an open group come from contacts that had a record at the last
				// loadGroups.
				Sprite status = owner.getStatusSprite(roster.getRecord(roster.indexOfRecord(id)).getStatus());
				status.setPosition(2, itemY + 1);
				status.paint(g);
				// The name and status text start after the status icon.
				textX += status.getWidth();
				hasUnread = history.hasUnreadFor(id);
			}
			g.setColor(0x000000);
			g.setFont(owner.smallBoldFont);
			g.drawString(item.label, textX, itemY + 1, Graphics.TOP | Graphics.LEFT);
			g.setFont(owner.smallFont);
			// The value line sits one bold-font height below the label and is indented 4 pixels
			// further.
			g.drawString(item.value, textX + 4, itemY + 1 + owner.smallBoldFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			if (hasUnread) {
				// The mark sits 4 pixels from the right edge and is centred in the row.
				unread.setPosition(width - unread.getWidth() - 4, itemY + (rowHeight - unread.getHeight()) / 2);
				unread.paint(g);
			}
		}
		if (getCount() == 0) {
			g.setColor(0x000000);
			g.setFont(owner.smallBoldFont);
			// When there are no rows, "Empty!" is centred horizontally instead.
			g.drawString("Empty!", (width - owner.smallBoldFont.stringWidth("Empty!")) / 2, (bottom - listTop) / 2,
					Graphics.TOP | Graphics.LEFT);
		}
		// The full clip is restored before only the list band is flushed, and before the
		// foreground and soft keys are painted over the whole screen.
		g.setClip(0, 0, width, owner.getHeight());
		owner.flushGraphics(0, listTop - 2, width, bottom - listTop + 2);

		owner.paintForeground(g);
		// The right soft key reads "Back" only inside a group.
		owner.paintText(g, "Options", selectedGroup.equals("") ? "" : "Back");
	}
}
