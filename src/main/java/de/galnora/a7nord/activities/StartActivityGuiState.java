package de.galnora.a7nord.activities;

/**
 * represents the state of the GUI of the StartActivity
 */
public class StartActivityGuiState{
    /**
     * The flags are volatile because loading callbacks may set them from other threads. Each flag
     * is visible on its own; the three are not updated together as one unit.
     */
    private volatile boolean isStartupAnimationFinished;
    private volatile boolean isInitialConfigurationLoaded;
    private volatile boolean showLoadingScreen;

    private StartActivityGuiState( boolean isStartupAnimationFinished, boolean isInitialConfigurationLoaded, boolean showLoadingScreen ){
        this.isStartupAnimationFinished = isStartupAnimationFinished;
        this.isInitialConfigurationLoaded = isInitialConfigurationLoaded;
        this.showLoadingScreen = showLoadingScreen;
    }


    public void setInitialConfigurationLoaded( boolean initialConfigurationLoaded ){
        // The loading screen is cleared only on the change from not loaded to loaded. Later
        // reloads leave it as it is, and losing the configuration does not show it again.
        if( !this.isInitialConfigurationLoaded && initialConfigurationLoaded ){
            // the loading is finished, now the loading screen should be disabled
            showLoadingScreen = false;
        }
        isInitialConfigurationLoaded = initialConfigurationLoaded;
    }


    public void setStartupAnimationFinished(){
        isStartupAnimationFinished = true;
    }


    public void setShowLoadingScreen( boolean showLoadingScreen ){
        this.showLoadingScreen = showLoadingScreen;
    }


    /**
     * if the start animation is active or not.
     *
     * @return true if the animation has finished
     */
    public boolean isStartupAnimationFinished(){
        return isStartupAnimationFinished;
    }


    /**
     * is the configuration loaded or not
     *
     * @return true if the configuration is loaded
     */
    public boolean isInitialConfigurationLoaded(){
        return isInitialConfigurationLoaded;
    }


    /**
     * if the loading screen should be shown or not
     *
     * @return true if it is active
     */
    public boolean showLoadingScreen(){
        return showLoadingScreen;
    }


    public static StartActivityGuiState createNewStartupGuiState(){
        // Fresh start: the animation is pending, no configuration is loaded and the loading screen
        // is shown.
        return new StartActivityGuiState( false, false, true );
    }


    public static StartActivityGuiState createAlreadyStartedGuiState( boolean initialConfigurationLoaded ){
        // Recreated activity: the animation counts as done and the loading screen starts hidden.
        return new StartActivityGuiState( true, initialConfigurationLoaded, false );
    }
}
