package unnamed;

/**
 * One command of a CommandMenu. itemType is what the board does with it (0 attack, 1 move, 2
 * rest, 4 shoot, 5 open subMenu, 7 to 21 the skills), param the icon row shown while it runs and
 * actionKind the Placement kind it queues.
 */
public final class CommandMenuEntry {

    public int image;
    public int frame;
    public String label;
    public int itemType;
    public int param;
    public int actionKind;
    public CommandMenu subMenu;
    public boolean enabled;

    public CommandMenuEntry(int image, int frame, String label, int itemType, int param, int actionKind,
            CommandMenu subMenu, boolean enabled) {
        this.image = image;
        this.frame = frame;
        this.label = label;
        this.itemType = itemType;
        this.param = param;
        this.actionKind = actionKind;
        this.subMenu = subMenu;
        this.enabled = enabled;
    }
}
