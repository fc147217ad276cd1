/*
 * Holds an acting unit, a kind code cut to a byte, and a target tile column and row.
 */
package unnamed;

public final class Placement {
  public byte kind;
  public Unit actor;
  public int col;
  public int row;
  
  public Placement() {
  }
  
  public Placement(Unit actor, int kind, int col, int row) {
    this.kind = (byte) kind;
    this.actor = actor;
    this.col = col;
    this.row = row;
  }
}
