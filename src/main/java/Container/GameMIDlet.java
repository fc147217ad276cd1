package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Board;

/**
 * The MIDlet the phone starts: it shows the game's Board and runs its thread.
 */
public final class GameMIDlet extends MIDlet {

    public Board board;

    public void startApp() {
        // A resume after pauseApp keeps the board; hideNotify and showNotify handle the pause.
        if (board == null) {
            board = new Board();
            board.midlet = this;
            Display.getDisplay(this).setCurrent(board);
            board.startGameThread();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (board != null) {
            board.stopGameThread();
            board.stopMusic();
        }
    }

    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
