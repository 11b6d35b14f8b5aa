package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughTheLoadingScreenToTheLanguageChoice() throws Exception {
        Game.wipe();
        Game game = Game.start(null);
        assertEquals(0, game.page());
        assertEquals("English / Deutsch", game.pageText());
        assertTrue(game.intCall("getProgress") == -4096);
    }
}
