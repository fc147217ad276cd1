package unnamed;

/** Declared by the board and never read: the class has no members of its own. */
public final class Animation {
}
