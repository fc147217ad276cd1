/*
 * Checks the options screen reached from the title, a tip that appears once, and pausing when the
 * game is hidden. Volume is kept in audioSettings[2] in steps of 20, and the tips switch in
 * audioSettings[3]. Both are read back after Emulator.restart. options() is the shared way in and
 * skips the tip shown on the first visit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SettingsTest {
    /** From the title menu to the options, past the tip of the first visit. */
    static Script options() throws InterruptedException {
        Emulator.titleKey(Canvas.RIGHT);
        Emulator.key(Canvas.FIRE);
        Emulator.skipTip();
        assertEquals(2, Emulator.scene());
        return Emulator.top();
    }

    @Test
    public void volumeStepsAndTipsAreKeptAcrossARestart() throws Exception {
        Board board = Emulator.title();
        options();
        assertEquals(40, board.audioSettings[2]);
        Emulator.key(Canvas.RIGHT);
        assertEquals(60, board.audioSettings[2]);
        assertEquals(60, board.musicVolume);
        // Four LEFT presses from 60 pass 40, 20 and 0 and then stay at 0, where the music stops.
        // One RIGHT to 20 starts it again, and that 20 is what the restart reads back.
        Emulator.keys(Canvas.LEFT, 4);
        assertEquals(0, board.audioSettings[2]);
        assertTrue(board.bgmPlayer.getState() != Player.STARTED);
        Emulator.key(Canvas.RIGHT);
        assertEquals(Player.STARTED, board.bgmPlayer.getState());
        // DOWN moves to the tips row, and LEFT turns tips off, stored as 0.
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.LEFT);
        assertEquals(0, board.audioSettings[3]);
        Emulator.key(Canvas.FIRE);
        assertEquals(0, Emulator.scene());

        board = Emulator.restart();
        assertEquals(20, board.audioSettings[2]);
        assertEquals(0, board.audioSettings[3]);
        // with tips off, no tip opens on the first visit
        options();
        // DOWN and RIGHT turn tips back on, the right soft key leaves, and the next restart finds
        // 1 kept.
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.RIGHT);
        Emulator.keyCode(-7);
        assertEquals(1, Emulator.restart().audioSettings[3]);
    }

    @Test
    public void aTipAppearsOnceWhileTipsAreOn() throws Exception {
        Board board = Emulator.title();
        // Tips are switched on directly before the new game, so menu row 2 first shows tip text 16
        // as scene 7. FIRE then opens scene 12, and on the second visit scene 12 opens at once.
        board.audioSettings[3] = 1;
        Emulator.newGame();
        Emulator.menuRow(2);
        assertEquals(7, Emulator.scene());
        assertEquals(16, Emulator.top().textId);
        Emulator.key(Canvas.FIRE);
        assertEquals(12, Emulator.scene());
        Emulator.keyCode(-7);
        Emulator.key(Canvas.FIRE);
        assertEquals(12, Emulator.scene());
    }

    @Test
    public void hidingTheGamePausesItAndMutesTheMusicUntilAKey() throws Exception {
        final Board board = Emulator.title();
        board.hideNotify();
        assertTrue(board.paused);
        assertTrue(board.bgmPlayer.getState() != Player.STARTED);
        // a phone reports the stop, which MicroEmulator's MIDI player does not
        board.playerUpdate(board.bgmPlayer, PlayerListener.STOPPED, null);
        // While paused, the title screen's tick stays the same across 300 ms, so no frames
        // advance.
        int frame = board.menuScreen.tick;
        Thread.sleep(300);
        assertEquals(frame, board.menuScreen.tick);
        board.showNotify();
        // After showNotify, FIRE resumes the game, sets musicVolume back to audioSettings[2] and
        // starts the music again.
        Emulator.key(Canvas.FIRE);
        assertTrue(!board.paused);
        assertEquals(board.audioSettings[2], board.musicVolume);
        assertEquals(Player.STARTED, board.bgmPlayer.getState());
        Emulator.waitFor("the title to run again", new Emulator.Condition() {
            public boolean holds() {
                return board.menuScreen.tick > 0;
            }
        });
    }
}
