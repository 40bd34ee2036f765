/*
 * Draws a chat screen for one contact or conference room: a status bar with an icon and one line
 * of wrapped status text, and below it the message history, colored by sender, with smiley codes
 * drawn as frames of a shared sprite sheet. selectContact sets the current contact and picks its
 * scroll position, kept per contact in scrollPositions, then wrapStatusLines fills wrappedLines.
 * paint needs both to have run, since it reads the contact's scroll entry and
 * wrappedLines[lineIndex]. Negative key codes scroll the messages (UP/DOWN) or the status lines
 * (LEFT/RIGHT) and repaint. FIRE opens a TextBox whose Send and Cancel commands return through
 * commandAction, and the composing flag stays true while that box is showing.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final public class ChatView implements CommandListener {
  public MainCanvas mainCanvas;
  /**
   * Maps each contact string to an Integer message index; paint offsets the list so that this
   * line's bottom sits at bottomLimit once the list no longer fits.
   */
  public Hashtable scrollPositions;
  public boolean inConference;
  public String currentContact;
  /**
   * Pixel height of one message row; the constructor ends with it set to the taller of a smiley
   * frame and smallBoldFont.
   */
  public int lineHeight;
  public int chatTop = 0;
  public int margin = 0;
  /**
   * Y of the options background; message rows whose top reaches it are not drawn.
   */
  public int bottomLimit = 0;
  /**
   * The status text wrapped to the bar width, with only wrappedLines[lineIndex] shown; LEFT and
   * RIGHT step through it.
   */
  public String[] wrappedLines;
  public int lineIndex;
  /**
   * Set on the first paint after entering the chat so the empty-history text box opens only once;
   * the back key clears it.
   */
  public boolean hintShown = false;
  public boolean composing = false;
  public Sprite statusIcon;
  public javax.microedition.lcdui.TextBox inputBox;

  public ChatView(MainCanvas mainCanvas) {
    this.mainCanvas = mainCanvas;

    margin = 2;
    // Chat rows start 2 pixels below the stacked logo and status bar sprites.
    chatTop = DialogCanvas.getSprite("topLogo").getHeight() + DialogCanvas.getSprite("statusBar").getHeight() + 2;
    bottomLimit = DialogCanvas.getSprite("optionsBG").getY();

    lineHeight = mainCanvas.smallBoldFont.getHeight() + 2;

    try {
      DialogCanvas.putFrameSprite("SMILEYS", Image.createImage("/d3s/images/all_smiley.png"), 16, 15);
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    // getSmiley(":)") selects frame 2 of the shared sheet, so rows get tall enough for a smiley
    // image when it is taller than the font.
    if (getSmiley(":)").getHeight() > mainCanvas.smallBoldFont.getHeight()) {
      lineHeight = getSmiley(":)").getHeight();
    }
    else {
      lineHeight = mainCanvas.smallBoldFont.getHeight();
    }

    scrollPositions = new Hashtable();
    inConference = false;
  }

  /**
   * While the text box is open (composing), the contact and scroll position are left untouched and
   * only the status lines are rewrapped.
   */
  public final void selectContact(String contact) {
    if (!composing) {
      currentContact = contact;

      if (!scrollPositions.containsKey(contact)) {
        scrollPositions.put(contact, new Integer(0));
      }

      int scrollPosition = ((Integer)scrollPositions.get(contact)).intValue();
      ChatHistory history = ChatHistory.getInstance();
      int unreadPosition = history.getUnreadCount(contact);
      Vector messages = history.getMessages(contact);
      int messagesSize = messages.size();

      // A stored 0 counts as first entry. Example with chatTop 40, lineHeight 15, a 12-pixel
      // status icon (bar 16) and bottomLimit 200: 5 messages give 40+75-1+15+16=145<200, so
      // position 4; 10 messages give 220, so availableLines=(200-40-16)/15=9 and position 8.
      if (scrollPosition == 0) {
        // all messages fit on screen: scroll to the last one, otherwise to the last visible line
        if (chatTop + lineHeight * messages.size() - 1 + lineHeight +
            (mainCanvas.getStatusSprite("AVAILABLE").getHeight() + 4) < bottomLimit) {
          scrollPositions.put(contact, new Integer(messages.size() - 1));
        }
        else {
          int availableLines = (bottomLimit - chatTop - (mainCanvas.getStatusSprite("AVAILABLE").getHeight() + 4)) / lineHeight;
          int lastOfLoadedMessages = availableLines - 1;
          scrollPositions.put(contact, new Integer(lastOfLoadedMessages));
        }
      }
      else if (unreadPosition == -1) {
      }
      else if (inConference && history.isRoomJoined(contact)) {
        // Scrolling only moves forward to the unread index, never back.
        if (scrollPosition < unreadPosition) {
          scrollPositions.put(contact, new Integer(unreadPosition));
        }
      }
      else if (!inConference && history.hasHistory(contact)) {
        if (scrollPosition < unreadPosition) {
          scrollPositions.put(contact, new Integer(unreadPosition));
        }
      }
      else {
        // Any other case jumps to the last message, which is -1 for an empty history.
        scrollPositions.put(contact, new Integer(messages.size() - 1));
      }

    }

    wrapStatusLines();
  }

  /**
   * Every code selects a frame on the same shared "SMILEYS" sprite and returns it, so a caller
   * must paint it before the next call. ":))" and ":((" are tested before ":)" and ":(" because
   * startsWith would match the shorter code first; an unmatched code leaves the previous frame.
   */
  private Sprite getSmiley(String text) {
    if (text.startsWith(":))")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(0);
    }
    else if (text.startsWith(":((")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(1);
    }
    else if (text.startsWith(":)")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(2);
    }
    else if (text.startsWith(":(")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(4);
    }
    else if (text.startsWith(":-O")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(5);
    }
    else if (text.startsWith(":-o")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(5);
    }
    else if (text.startsWith(":-/")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(6);
    }
    else if (text.startsWith(":d")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(0);
    }
    else if (text.startsWith(":D")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(0);
    }
    else if (text.startsWith("X-(")) {
      DialogCanvas.getSprite("SMILEYS").setFrame(3);
    }

    return DialogCanvas.getSprite("SMILEYS");
  }

  /**
   * Builds the bar text, "[room]" in a conference and "[name] - status" otherwise, and wraps it to
   * the width left beside the icon.
   */
  public final void wrapStatusLines() {
    String status = null;

    if (inConference) {
      String conferenceJID = mainCanvas.conferenceView.currentRoom;

      wrappedLines = DialogCanvas.wrapText("[" + conferenceJID + "]", 0,
                                           mainCanvas.getWidth() - 4 -
                                           margin - margin - DialogCanvas.getSprite("mucChat").getWidth(),
                                           mainCanvas.smallFont);
    }
    else {
      Roster roster = Roster.getInstance();
      String temp = Roster.getInstance().getRecord(roster.indexOfRecord(currentContact)).getStatus();    //The statuses
      // An empty status string becomes "No Status Message"; the raw status also picks the icon
      // sprite below.
      status = (temp.length() == 0) ? "No Status Message" : temp;

      status = "[" + roster.resolveName(currentContact) + "] - " + status;
      statusIcon = mainCanvas.getStatusSprite(Roster.getInstance().getRecord(roster.indexOfRecord(currentContact)).getStatus());

      wrappedLines = DialogCanvas.wrapText(status, 0,
                                           mainCanvas.getWidth() - margin - margin
                                           - 2 - statusIcon.getWidth(),
                                           mainCanvas.smallFont);
    }
    // Resets to the first wrapped line, since a new text may have fewer lines than the old index.
    lineIndex = 0;
  }

  public final void paint(Graphics g) {
    if (mainCanvas.alertShowing) {
      return;
    }

    ChatHistory history = ChatHistory.getInstance();
    // With an empty history the text box opens at once, only on the first paint of this visit.
    if (history.getMessages(currentContact).isEmpty() && !hintShown) {
      showTextBox();
    }
    if (!hintShown) {
      hintShown = true;
    }
    g.setColor(255, 255, 255);
    g.fillRect(0, chatTop - 2, mainCanvas.getWidth(), mainCanvas.getHeight());

    mainCanvas.paintCornerLogo(g);

    int offset = 0;

    // scroll so that the selected line stays above the bottom limit
    int pointerPos = -1 * (4 + mainCanvas.getStatusSprite("AVAILABLE").getHeight());
    // If the selected row's bottom plus the bar fits above bottomLimit, offset is -bar and rows
    // move down under the bar; otherwise the selected row ends exactly at bottomLimit. Example
    // with chatTop 40, lineHeight 15, bar 16, limit 200: position 3 gives 116<200, offset -16;
    // position 12 gives offset 40+180+15-200=35, drawing row 12 at y 185.
    offset = (chatTop + (lineHeight * ( (Integer) scrollPositions.get(currentContact)).intValue()) + lineHeight -
              pointerPos < bottomLimit) ?
        pointerPos : (chatTop + (lineHeight * ( (Integer) scrollPositions.get(currentContact)).intValue()) +
                      lineHeight - bottomLimit);

    Vector messages = history.getMessages(currentContact);

    for (int x = 0; x < messages.size(); x++) {
      String message = (String) messages.elementAt(x);
      String alias = ChatHistory.getInstance().myAlias;
      // Own lines are navy, lines starting "<> " green, other "<" lines red; any other line keeps
      // the color set for the line before it.
      if (message.startsWith(("<" + alias) + "> ")) {
        g.setColor(0, 0, 128);
      }
      else if (message.startsWith("<> ")) {
        g.setColor(0, 125, 0);
      }
      else if (message.startsWith("<")) {
        g.setColor(255, 0, 0);
      }

      g.setFont(mainCanvas.smallBoldFont);

      // draw the visible lines, replacing smiley codes with their sprites
      if (chatTop + x * lineHeight + lineHeight - offset >= chatTop) {

        if (chatTop + lineHeight * x - offset >= bottomLimit) {
          break;
        }
        int textX = 2;
        // Each pass draws the text before the first smiley code, then the smiley, and goes on with
        // the rest, so textX grows left to right along one row.
        while (ChatHistory.containsSmiley(message)) {
          Sprite s = getSmiley(ChatHistory.findSmiley(message));
          String before = message.substring(0,
              message.indexOf(ChatHistory.findSmiley(message)));
          message = message.substring(message.indexOf(ChatHistory.findSmiley(message)) +
                                      ChatHistory.findSmiley(message).length());
          if (before != null && before.length() > 0) {
            g.drawString(before, textX, chatTop + lineHeight * x - offset, Graphics.TOP | Graphics.LEFT);
            textX += mainCanvas.smallBoldFont.stringWidth(before) + 1;
          }
          if (s != null) {
            if (s.getHeight() > mainCanvas.smallBoldFont.getHeight()) {
              // Smileys taller than the font are raised 2 pixels and shorter ones lowered 2;
              // textX++ adds a 1-pixel gap after each.
              s.setPosition(textX++, chatTop + lineHeight * x - 2 - offset);
              s.paint(g);
            }
            else {
              s.setPosition(textX++, chatTop + lineHeight * x + 2 - offset);
              s.paint(g);
            }
            textX += s.getWidth();
          }
        }
        // Whatever text follows the last smiley code, or the whole line if it has none, is drawn
        // last.
        if (message.length() > 0) {
          g.drawString(message, textX, chatTop + lineHeight * x - offset, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // status icon of the current contact or conference

    if (!inConference) {
      // The icon is looked up again on each paint so status changes since selectContact show up;
      // conferences always use the OFFLINE sprite for sizing.
      statusIcon = mainCanvas.getStatusSprite(Roster.getInstance().getRecord(Roster.getInstance().indexOfRecord(currentContact)).getStatus());
    }
    else {
      statusIcon = mainCanvas.getStatusSprite("OFFLINE");
    }

    g.setColor(255, 255, 255);
    // Overpainting the bar after the messages hides rows that scrolled up under it.
    g.fillRect(0, chatTop - 2, mainCanvas.getWidth(), statusIcon.getHeight() + 4); //cleaning up the place where the statusbar will be shown and make it blank
    g.setColor(204, 204, 204);
    g.drawRect(0, chatTop - 2, mainCanvas.getWidth() - 1, statusIcon.getHeight() + 4);

    g.drawLine(0, chatTop - 2, 0, mainCanvas.getHeight());
    g.drawLine(mainCanvas.getWidth() - 1, chatTop - 2, mainCanvas.getWidth() - 1, mainCanvas.getHeight());

    if (!inConference) {
      // paints whether it is "available" or not with small pictures showing the status
      statusIcon.setPosition(margin, chatTop + 1);
      statusIcon.paint(g);
      // With unread messages for this contact, frame 1 of "statusChat" is drawn over the status
      // icon.
      if (history.hasUnreadFor(currentContact)) {
        DialogCanvas.getSprite("statusChat").setPosition(margin, chatTop + 1);
        DialogCanvas.getSprite("statusChat").setFrame(1);
        DialogCanvas.getSprite("statusChat").paint(g);
      }
    }
    else {
      // Frame 0 marks a joined room, frame 1 one that is not joined.
      if (history.isRoomJoined(currentContact)) {
        DialogCanvas.getSprite("mucChat").setFrame(0);
      }
      else {
        DialogCanvas.getSprite("mucChat").setFrame(1);
      }

      // Centers the room icon vertically in the bar: y = chatTop + 1 + (bar height - icon height)
      // / 2.
      DialogCanvas.getSprite("mucChat").setPosition
          (margin + 1, chatTop + 1 +
           (statusIcon.getHeight() + 4 -
            DialogCanvas.getSprite("mucChat").getHeight()) / 2);
      DialogCanvas.getSprite("mucChat").paint(g);
    }

    g.setFont(mainCanvas.smallFont);
    g.setColor(0, 0, 0);
    if (inConference) {
      // Bottom-anchored text, so it ends at chatTop plus the icon height.
      g.drawString(wrappedLines[lineIndex],
                   margin + 2 + DialogCanvas.getSprite("mucChat").getWidth() +
                   2, 2 + chatTop - 2 + statusIcon.getHeight(),
                   Graphics.BOTTOM | Graphics.LEFT); //status message of the user that you are on chat with on the typing point text
    }
    else {
      g.drawString(wrappedLines[lineIndex],
                   margin + statusIcon.getWidth() + 2,
                   2 + chatTop - 2 + statusIcon.getHeight(),
                   Graphics.BOTTOM | Graphics.LEFT); //status message of the user that you are on chat with on the typing point text
    }

    // Height of the area between the status bar sprite's bottom and the options background, the
    // only area flushed here.
    int height = DialogCanvas.getSprite("optionsBG").getY() -
        (DialogCanvas.getSprite("statusBar").getY() +
         DialogCanvas.getSprite("statusBar").getHeight());
    
    mainCanvas.flushGraphics(0, DialogCanvas.getSprite("statusBar").getY() +
                            DialogCanvas.getSprite("statusBar").getHeight(),
        mainCanvas.getWidth(), height);

    // paints the forefront logo and menu items
    mainCanvas.paintForeground(g);
    mainCanvas.paintText(g, "Options", "Back");
    
    
     // Unread marks are cleared only when the last message is the selected line.
     if (!messages.isEmpty() &&
         (((Integer) scrollPositions.get(currentContact)).intValue() ==
          messages.size() - 1) &&
         history.hasUnreadFor(currentContact)) {
       history.clearUnread(currentContact);
     }

  }

  /**
   * The TextBox is built once, lazily, with a 500-character limit and this view as its listener;
   * later calls only clear its text.
   */
  public final void showTextBox() {
    mainCanvas.updateWait(MainCanvas.waitShow);
    composing = true;

    if (inputBox == null) {
      inputBox = new javax.microedition.lcdui.TextBox("Message", "", 500, javax.microedition.lcdui.TextField.ANY);
      inputBox.addCommand(new Command("Send", Command.OK, 1));
      inputBox.addCommand(new Command("Cancel", Command.BACK, 1));
      inputBox.setCommandListener(this);
      
    }

    inputBox.setString("");

    mainCanvas.updateWait(MainCanvas.waitHide);
    javax.microedition.lcdui.Display.getDisplay(mainCanvas.getMIDlet()).setCurrent(inputBox);
  }

  public final void handleKeyPress(int code) {
    // Positive key codes are ignored; only codes that map to game actions are handled.
    if (code > 0) {
      return;
    }
    
        int action;
    
    switch (action = mainCanvas.getGameAction(code)) {
      // Each branch here breaks, so alt, back and other unmapped keys do nothing on press; back is
      // handled on release.
      case 0: {
            if(KeyMap.getInstance().isAltKey(code)) {
                break;
            }
                if (KeyMap.getInstance().isBackKey(code)) {
                    break;
                }

        break;
      }

      case javax.microedition.lcdui.Canvas.FIRE: { // 8
        // FIRE opens the text box unless the conference view is showing its member list or invite
        // mode.
        if (mainCanvas.conferenceView==null || !(mainCanvas.conferenceView.showingMembers || mainCanvas.conferenceView.inviteMode)) {
          showTextBox();
        }
        break;
      }
      case javax.microedition.lcdui.Canvas.DOWN: { //6
        int pos = ( (Integer) scrollPositions.get(currentContact)).intValue();
        // DOWN stops at the last message index.
        if (pos < ChatHistory.getInstance().getMessages(currentContact).size() - 1) {
          scrollPositions.put(currentContact, new Integer(pos + 1));
        }
        paint(mainCanvas.getGraphics());
        break;
      }

      case javax.microedition.lcdui.Canvas.UP: { //1
        int position = ( (Integer) scrollPositions.get(currentContact)).intValue();
        // UP moves only while the selected row still sits at the bottom edge, so with the earlier
        // numbers position 8 can step up but 6 cannot, and the list never scrolls above its first
        // full screen.
        if (position > 0 &&
            (chatTop + lineHeight * position) + lineHeight +
            (mainCanvas.getStatusSprite("AVAILABLE").getHeight() + 4) >= bottomLimit) {
          scrollPositions.put(currentContact, new Integer(position - 1));
        }
        paint(mainCanvas.getGraphics());
        break;
      }
      
      case javax.microedition.lcdui.Canvas.RIGHT: { //5
                // LEFT and RIGHT keep lineIndex inside wrappedLines.
                if (wrappedLines.length - 1 > lineIndex) {
                    lineIndex++;
                }
                paint(mainCanvas.getGraphics());
                break;
      }
      
      case javax.microedition.lcdui.Canvas.LEFT: { //2
                if (0 < lineIndex) {
                    lineIndex--;
                }
                paint(mainCanvas.getGraphics());
                break;
      }
    }
  }

  public final void handleKeyRelease(int code) {
    if (code > 0) {
      return;
    }

    switch (mainCanvas.getGameAction(code)) {
      case 0:

        if (KeyMap.getInstance().isAltKey(code)) {
          break;
        }

        // Back goes to the conference list or the roster, with the wait indicator shown around the
        // switch.
        if (KeyMap.getInstance().isBackKey(code)) {

          if (inConference) {
            mainCanvas.updateWait(MainCanvas.waitShow);
            mainCanvas.showScreen("CONFLIST");
            mainCanvas.updateWait(MainCanvas.waitHide);
          }
          else {
              mainCanvas.updateWait(MainCanvas.waitShow);
              mainCanvas.rosterView.showScreen();
              mainCanvas.showScreen("ROSTER");
              mainCanvas.updateWait(MainCanvas.waitHide);
          }
          // Clearing hintShown lets the next visit open the text box again for an empty chat.
          if (hintShown) {
            hintShown = false;
          }
        }
        break;
    }

  }

  public final void commandAction(Command command, javax.microedition.lcdui.Displayable displayable) {
    if (displayable instanceof javax.microedition.lcdui.TextBox) {
      // the release of the soft key that fired this command goes to the canvas: drop it there
      mainCanvas.commandPending = true;
      ChatHistory history = ChatHistory.getInstance();
      if (command.getLabel().equals("Send")) {
        String text = inputBox.getString();
        if (text.length() > 0) {
          // Contacts containing "@rooms" send the part before "@" as a room message and add
          // nothing to the local history here.
          if(currentContact.indexOf("@rooms")!=-1){
            mainCanvas.connectionController.sendMucMessage(currentContact.substring(0,currentContact.indexOf("@")), text);
          }
          else{
          // Direct messages are stored under the user's own alias and the scroll jumps to them
          // before sending.
          history.addMessage(currentContact, history.myAlias, text, false, "");
          scrollPositions.put(currentContact, new Integer(history.getMessages(currentContact).size() - 1));
          mainCanvas.connectionController.sendChat(currentContact, text);

          // composing is still true here, so selectContact only rewraps the status lines and keeps
          // the scroll just set.
          selectContact(currentContact);
          paint(mainCanvas.getGraphics());
          }
        }
        else {
          // An empty Send, like Cancel, repaints only when the history is empty, so the empty chat
          // screen is redrawn.
          if (history.getMessages(currentContact).isEmpty()) {
            mainCanvas.updateWait(MainCanvas.waitHide);
            paint(mainCanvas.getGraphics());
          }
        }
      }
      else if (command.getLabel().equals("Cancel")) {
        if (history.getMessages(currentContact).isEmpty()) {
          mainCanvas.updateWait(MainCanvas.waitHide);
          paint(mainCanvas.getGraphics());
        }
      }
      // The canvas comes back on every command, and composing ends only after the history and
      // scroll updates above.
      javax.microedition.lcdui.Display.getDisplay(mainCanvas.getMIDlet()).setCurrent(mainCanvas);
      composing = false;
    }
  }
}
