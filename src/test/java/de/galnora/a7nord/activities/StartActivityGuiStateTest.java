/*
 * Unit tests for StartActivityGuiState, the flags that decide between splash, loading screen and
 * tiles; a fresh startup state and a recreated one are checked separately.
 */
package de.galnora.a7nord.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartActivityGuiStateTest {

    @Test
    public void theLoadingScreenGoesOnlyWithTheFirstLoadedConfiguration() {
        // A fresh state starts with the splash unfinished and the loading screen up. Only a true
        // initial load takes the screen down.
        final StartActivityGuiState state = StartActivityGuiState.createNewStartupGuiState();
        assertFalse(state.isStartupAnimationFinished());
        assertTrue(state.showLoadingScreen());
        state.setInitialConfigurationLoaded(false);
        assertTrue(state.showLoadingScreen());
        state.setInitialConfigurationLoaded(true);
        assertFalse(state.showLoadingScreen());

        // Once the screen is switched on explicitly, neither a later true nor a later false load
        // flag hides it again, while the loaded flag itself still follows the last call.
        state.setShowLoadingScreen(true);
        state.setInitialConfigurationLoaded(true);
        assertTrue(state.showLoadingScreen());
        state.setInitialConfigurationLoaded(false);
        assertTrue(state.showLoadingScreen());
        assertFalse(state.isInitialConfigurationLoaded());
    }

    @Test
    public void aRecreatedScreenHasItsSplashDoneAndNoLoadingScreen() {
        // Passing true means a recreated screen already has a configuration, so no loading screen
        // appears.
        final StartActivityGuiState state = StartActivityGuiState.createAlreadyStartedGuiState(true);
        assertTrue(state.isStartupAnimationFinished());
        assertTrue(state.isInitialConfigurationLoaded());
        assertFalse(state.showLoadingScreen());
    }
}
