package unnamed;

import javax.microedition.lcdui.game.Sprite;

public final class MenuItem { public int itemX;
  public int textHeight;
  public int bottomY;
  public int padding;
  public int scrollOffset = 0;
  public int selectedIndex = 0;
  public String label;
  public String value;
  public Sprite sprite;
  public int percent = 100;
  public int kind = 0;
  public EntryPanel owner;

  public MenuItem(EntryPanel owner, String label, int percent, int kind) {
    this.owner = owner;
    this.label = label;
    // Layout comes from the owner's panel width and the shared canvas fonts, read once at
    // construction.
    this.itemX = (owner.panelWidth - 4); this.textHeight = DialogCanvas.getInstance().smallBoldFont.getHeight();
    this.padding = (6 + ((DialogCanvas)DialogCanvas.getInstance()).smallFont.getHeight());
    this.bottomY = (this.textHeight + this.padding);
    this.kind = kind;
    this.percent = percent;
  }

  public final String getValue() {
    if (value == null) {
      return "";
    }
    return value;
  }

  public final void setValue(String value) {
    // Compared by reference, so an equal but different string still rebuilds the sprite.
    if (this.value != value) {
      this.value = value;
      sprite = new Sprite(owner.createEntryImage(this), this.itemX + 1, this.bottomY + 2);
    }
  }
}
