package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The battle command menu: a row of icons, one per command, with the label of the highlighted one
 * below. Left and right move the highlight; the board reads item when fire is pressed.
 */
public final class CommandMenu {

    public Board board;
    /** 0 for the root menu, 1 for the skills menu. */
    public int menuId;
    public Vector entries = new Vector();
    public CommandMenuEntry item;
    public int selected;
    /** True while the menu has the input; false while the map cursor picks a target. */
    public boolean active;
    /** The menu that back returns to; the root menu is its own parent. */
    public CommandMenu parentMenu;
    public int x, y, width, height;

    public CommandMenu(Board board, int id) {
        this.board = board;
        menuId = id;
        parentMenu = this;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void addItem(int image, int frame, String label, int itemType, int param, int actionKind,
            CommandMenu subMenu, boolean enabled) {
        entries.addElement(new CommandMenuEntry(image, frame, label, itemType, param, actionKind, subMenu, enabled));
        if (item == null) {
            item = (CommandMenuEntry) entries.elementAt(0);
        }
    }

    public final void moveLeft() {
        selected = (selected + entries.size() - 1) % entries.size();
        item = (CommandMenuEntry) entries.elementAt(selected);
    }

    public final void moveRight() {
        selected = (selected + 1) % entries.size();
        item = (CommandMenuEntry) entries.elementAt(selected);
    }

    /** Icons are 20x20 cells, 21 pixels apart in their sheet; as many as fit are shown. */
    public final void draw(Graphics g) {
        int visible = (width - 4) / 22;
        int first = Math.max(0, Math.min(selected - visible / 2, entries.size() - visible));
        g.setClip(0, 0, 240, 320);
        g.setColor(0, 0, 0);
        g.fillRect(x, y, width, 44);
        g.setColor(99, 63, 0);
        g.drawRect(x, y, width - 1, 44);
        for (int i = first; i < entries.size() && i < first + visible; i++) {
            CommandMenuEntry entry = (CommandMenuEntry) entries.elementAt(i);
            int left = x + 3 + (i - first) * 22;
            g.setClip(left, y + 3, 20, 20);
            g.drawImage(board.tileImages[entry.image], left - entry.frame * 21, y + 3, 0);
            g.setClip(0, 0, 240, 320);
            g.setColor(entry == item ? 0x00ff00 : entry.enabled ? 0x808080 : 0x800000);
            g.drawRect(left - 1, y + 2, 21, 21);
        }
        TextRenderer.setGraphics(g);
        board.textRenderer.drawString(item.label, x + width / 2, y + 27, Graphics.HCENTER);
    }
}
