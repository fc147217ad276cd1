package unnamed;

/** Created with the board and never read: the class has no members of its own. */
public final class Hammer {

    public Hammer(Board board) {
    }
}
