/*
 * Checks that Game.start() writes the default config from a clean state, and that the login it
 * performs leaves non-null host settings with hostMode off.
 */
package taldenia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import standin.Game;
import taldenia.net.ClientNet;

class GameStartTest {
    @Test
    void startingTheModWritesTheDefaultsAndALoginDeliversTheHostSettings() throws Exception {
        ExtraConfigTest.resetConfig(null);
        Game.start();
        ExtraConfigTest.assertFileHoldsDefaults();
        assertNotNull(ClientNet.hostSettings());
        assertFalse(ClientNet.hostSettings().hostMode);
    }
}
