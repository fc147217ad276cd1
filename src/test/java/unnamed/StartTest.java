package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    @Test
    public void passesTheSplashAndLoadingToTheTitleMenuWithItsMusic() throws Exception {
        Board board = Emulator.game();
        assertEquals(0, Emulator.scene());
        assertTrue(board.resourcesLoaded);
        // the texts, the title picture and the menu strip are read from the resources
        assertEquals("Attack", board.textTable.list1[0]);
        assertNotNull(board.tileImages[11]);
        assertNotNull(board.tileImages[2]);
        // the title plays bgsound0
        assertEquals(0, board.currentMusic);
        assertEquals(Player.STARTED, board.bgmPlayer.getState());
    }
}
