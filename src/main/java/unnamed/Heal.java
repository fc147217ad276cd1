package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Skill row 3, for the caster's own side: green crosses rise from the unit at the target cell for
 * 20 frames, then the skill heals it. It holds one Board.pendingEffects count until then.
 */
public final class Heal extends MapEffect implements GameTables {

    public Placement spec;
    public Unit target;
    public int life = 20;

    public Heal(Placement spec) {
        super(2);
        this.spec = spec;
        target = board.findUnitAt(spec.col, spec.row);
        board.pendingEffects++;
    }

    public final void render(Graphics g) {
        if (life % 5 == 0) {
            board.addEvent(new Effect(target.pixelX, target.pixelY, 5, 1));
        }
        life--;
        if (life == 0) {
            done = true;
            board.pendingEffects--;
            target.stats.apply(spec.actor.stats.createPacket(3));
        }
    }
}
