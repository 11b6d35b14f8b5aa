/*
 * After a wipe, a fresh start must settle on page 0, the language choice, offering both languages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughTheLoadingScreenToTheLanguageChoice() throws Exception {
        Game.wipe();
        Game game = Game.start(null);
        assertEquals(0, game.page());
        assertEquals("English / Deutsch", game.pageText());
    }
}
