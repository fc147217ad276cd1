package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An effect on the battle map. Board.drawEffects calls render(g, layer) for layers 0, 1 and 2 every
 * frame, and nextPhase calls tick once per round; the effect is dropped once done is set.
 */
public abstract class MapEffect {

    /** The board every effect draws on; set when the game thread starts. */
    public static Board board;

    /** The layer this effect draws on: 0 under the overlays, 1 among the units, 2 on top. */
    public int layer;
    public int posX, posY;
    /** Tile the effect is drawn with on layer 1. */
    public int tileX, tileY;
    public boolean done;
    /** Cleared by the effects that leave Board.pendingEffects alone; nothing reads it. */
    public boolean blocking = true;
    public int timer;
    public int countdown;

    public MapEffect(int layer) {
        this.layer = layer;
    }

    /** Effects that draw on one layer only draw through render(Graphics). */
    public void render(Graphics g, int layer) {
        if (layer == this.layer) {
            render(g);
        }
    }

    public void render(Graphics g) {
    }

    /** Called once per battle round. */
    public void tick() {
    }
}
