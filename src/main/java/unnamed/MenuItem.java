/*
 * Describes one labelled text field of an EntryPanel. The constructor sizes the field from the
 * panel width and the dialog fonts, and setValue redraws it into a sprite through the owner's
 * createEntryImage.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

public final class MenuItem {
  public int width;
  public int textHeight;
  public int height;
  public int fieldHeight;
  public int x = 0;
  public int y = 0;
  public String label;
  public String value;
  public Sprite sprite;
  public int maxSize = 100;
  public int constraints = 0;
  public EntryPanel owner;

  public MenuItem(EntryPanel owner, String label, int maxSize, int constraints) {
    this.owner = owner;
    this.label = label;
    this.width = (owner.panelWidth - 4);
    this.textHeight = DialogCanvas.getInstance().smallBoldFont.getHeight();
    this.fieldHeight = (6 + DialogCanvas.getInstance().smallFont.getHeight());
    // The item height stacks the label line above the field box, and the field is 6 pixels taller
    // than the small font.
    this.height = (this.textHeight + this.fieldHeight);
    this.constraints = constraints;
    this.maxSize = maxSize;
  }

  public final String getValue() {
    if (value == null) {
      return "";
    }
    return value;
  }

  public final void setValue(String value) {
    // This compares references, not contents, so an equal but distinct string still rebuilds the
    // sprite. The sprite frame is one pixel wider and two pixels taller than the item.
    if (this.value != value) {
      this.value = value;
      sprite = new Sprite(owner.createEntryImage(this), this.width + 1, this.height + 2);
    }
  }
}
