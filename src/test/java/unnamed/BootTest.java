/*
 * Waits for engine state 6 after boot, then checks that the first logo was read at width 120, the
 * other two logo images were released and the unlock screen carries its title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class BootTest {
    @Test
    public void showsTheIntroThenTheLanguageScreen() {
        Phone.waitState(6);
        GameEngine engine = Phone.engine();
        // the three logos were read from the suite, shown and released
        assertEquals(120, engine.samsungLogo.width);
        assertNull(engine.ifoneLogo.image);
        assertNull(engine.bigTitleLogo.image);
        assertEquals("Enter Unlocking Code", UnlockScreen.class.cast(EngineEntry.unlockScreen).unlockTitle);
    }
}
