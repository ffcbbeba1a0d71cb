/*
 * Hosts the app's main screen: a startup splash over a random background image, then a scrolling
 * grid of configurable tiles. onCreate finds the widgets, prepares the action bar and the grid,
 * and loads the background. On a fresh start, the sharp image is shown, blurred, and animated away
 * before the tile grid appears. After a configuration change, the grid appears at once. A shared
 * StartActivityGuiState gates updateGui, which redraws the loading screen and tiles whenever
 * configuration loading, polling, shaking, or retrying reports back. The services and
 * custom-protocol strings arrive through setters and are checked by checkProperInitialization.
 */
package de.galnora.a7nord.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.galnora.a7nord.InitializedExternally;
import de.galnora.a7nord.R;
import de.galnora.a7nord.services.BackgroundImageService;
import de.galnora.a7nord.services.BitmapBlurService;
import de.galnora.a7nord.services.Configuration;
import de.galnora.a7nord.services.ConfigurationService;
import de.galnora.a7nord.services.Tile;
import de.galnora.a7nord.util.AppRater;
import de.galnora.a7nord.util.designbycontract.Precondition;
import de.galnora.a7nord.util.picasso.TargetAdapter;
import de.galnora.a7nord.widget.ReorderRecyclerView;
import de.galnora.a7nord.widget.ShakeGesture;
import de.galnora.a7nord.widget.TileItemStartupAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * the main activity of the app
 */
public class StartActivity extends AppCompatActivity implements InitializedExternally{

    public static final String LOG_TAG = StartActivity.class.getName();

    /** delay for the animation at the app start up. */
    public static final int STARTUP_ANIMATION_DELAY_IN_MS = 2000;

    /** duration of the transition of animation of the logo. */
    public static final int STARTUP_ANIMATION_DURATION_IN_MS = 1000;

    /**
     * Injected through the setters below rather than created here; onCreate dereferences
     * configurationService and backgroundImageService, so both must be set before it runs.
     */
    private BackgroundImageService backgroundImageService;
    private BitmapBlurService bitmapBlurService;
    private ConfigurationService configurationService;

    /**
     * Decides whether updateGui may draw at all and whether the loading screen is shown; it is
     * created fresh or as already-started in initializeOrRestoreActivityState.
     */
    private StartActivityGuiState guiState;
    private Handler handler;
    private ImageView launchImageView;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local target
     * could be collected before the bitmap arrives.
     */
    private Target backgroundImageTarget;
    private Picasso backgroundPicasso;
    private ImageView backdropImageView;
    private ReorderRecyclerView tileGridRecyclerView;
    private TileAdapter tileAdapter;
    private View appSplashView;
    private View companySplashView;
    /**
     * Written to the saved-instance bundle so a recreated activity reloads the same image instead
     * of picking a new random one.
     */
    private String backgroundImagePath;
    /**
     * Stays 0 when the theme does not resolve actionBarSize; then only the status bar and regular
     * padding push the grid down.
     */
    private int actionBarHeight = 0;
    /**
     * Running sum of every vertical scroll delta, so it approximates the distance from the top of
     * the grid.
     */
    private int absoluteScrollY = 0;
    /**
     * Set by onScrolled and read when the scroll state changes, to choose between hiding and
     * showing the action bar.
     */
    private boolean scrollingDown = false;
    private View initialLoadingScreen;
    private TextView initialLoadingTitleText;
    private Button loadingCancelButton;
    private TextView initialLoadingErrorText;
    private View initialLoadingProgressBar;
    private ShakeGesture shakeGesture;

    /**
     * Passed unchanged to the TileAdapter; checkProperInitialization requires both strings to be
     * non-null.
     */
    private String customTileProtocol;
    private String customTileProtocolMarketUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set; the overlay lets the grid scroll beneath the action bar.
        supportRequestWindowFeature( Window.FEATURE_ACTION_BAR_OVERLAY );

        // Created before initializeOrRestoreActivityState because the background-load callbacks
        // blur through it.
        bitmapBlurService = new BitmapBlurService(this);

        handler = new Handler();
        setContentView( R.layout.activity_start );

        // The order matters: setUpActionBar measures actionBarHeight, which setUpRecyclerView then
        // adds to the grid's top padding.
        findAllWidgets();
        setUpActionBar();
        initializeOrRestoreActivityState( savedInstanceState );
        setUpRecyclerView();

        registerListeners();
    }

    private void registerListeners(){
        // update the current layout after loading the configuration
        configurationService.startPollingForServerConfiguration( this, new ConfigurationService.LoadingCallback(){
            /**
             * notifies that the configuration has been loaded and the gui should be updated
             * @param loadedConfiguration the loaded configuration (may be null)
             */
            @Override
            public void loaded( Configuration loadedConfiguration){
                updateGui();
            }
        } );


        // A finished shake forces a full reload: the loading screen is shown first, then the
        // configuration is fetched again in the background.
        shakeGesture = new ShakeGesture( this.getBaseContext(), new ShakeGesture.Callback(){
            @Override
            public void shakingStarted(){

            }


            @Override
            public void shakingStopped(){
                guiState.setShowLoadingScreen( true );
                // Posted to the handler so the loading screen is drawn on the UI thread even if
                // the shake callback arrives elsewhere.
                handler.post( new Runnable(){   // run in GUI thread
                    @Override
                    public void run(){
                        updateGui();
                    }
                } );
                configurationService.loadConfigurationInBackground( StartActivity.this, new ConfigurationService.LoadingCallback(){
                    @Override
                    public void loaded( Configuration freshlyLoadedConfiguration ){
                        if( freshlyLoadedConfiguration != null ){
                            Toast.makeText( StartActivity.this, getString( R.string.menu_configuration_updated ), Toast.LENGTH_SHORT ).show();
                        }
                        // After the reload, updateGui decides the final loading-screen state from
                        // the polling and error status in updateLoadingScreen.
                        guiState.setShowLoadingScreen( freshlyLoadedConfiguration != null );
                        updateGui();
                    }
                } );
            }
        } );

        tileGridRecyclerView.setOnScrollListener( new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState ){
                super.onScrollStateChanged( recyclerView, newState );
                // The direction recorded by onScrolled takes effect only when the scroll state
                // changes, not on every pixel scrolled.
                if( scrollingDown ){
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }


            @Override
            public void onScrolled( RecyclerView recyclerView, int dx, int dy ){
                super.onScrolled( recyclerView, dx, dy );
                absoluteScrollY += dy;
                // Hides only after the grid has scrolled past one action bar height. Example with
                // actionBarHeight 168: after scrolling down 200 pixels in total, a positive dy
                // sets scrollingDown. A small upward jitter of dy -5 keeps it set, and only dy
                // below -10, such as -20, clears it.
                if( absoluteScrollY >= actionBarHeight && dy > 0 ){
                    scrollingDown = true;
                } else if( dy < -10 ){
                    scrollingDown = false;
                }
            }
        } );

        Button retry = findViewById( R.id.initialLoadingRetryButton );
        retry.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View view ){
                // Retry reuses the same background load; the callback redraws whether the load
                // succeeded or not, so a new error shows up on the loading screen.
                configurationService.loadConfigurationInBackground( StartActivity.this, new ConfigurationService.LoadingCallback(){
                    @Override
                    public void loaded( Configuration loadedConfiguration ){
                        updateGui();
                    }
                } );
            }
        } );

        loadingCancelButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View view ){
                // Lets the user dismiss a reload and return to the tiles that are already shown.
                guiState.setShowLoadingScreen( false );
                updateGui();
            }
        } );

    }


    private void setUpRecyclerView(){
        tileGridRecyclerView.addItemDecoration( new InsetDecoration( this ) );
        tileAdapter = new TileAdapter( this, customTileProtocol, customTileProtocolMarketUrl );
        tileGridRecyclerView.setAdapter( tileAdapter );

        // only the top padding is different, to leave room for the action bar and the status bar
        int regularPadding = getResources().getDimensionPixelSize( R.dimen.tile_grid_padding );
        int topPadding = regularPadding + actionBarHeight;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            // status_bar_height as defined in the Android source
            int statusBarHeightResourceId = getResources().getIdentifier( "status_bar_height", "dimen", "android" );
            if( statusBarHeightResourceId > 0 ){
                topPadding = topPadding + getResources().getDimensionPixelSize( statusBarHeightResourceId );
            }
        }

        tileGridRecyclerView.setPadding( regularPadding, topPadding, regularPadding, regularPadding );
        tileGridRecyclerView.setHasFixedSize( true );
        // The column count comes from an integer resource, so it can differ between resource
        // configurations such as orientation or screen size.
        GridLayoutManager layoutManager = new GridLayoutManager( this, getResources().getInteger( R.integer.columns ) );
        tileGridRecyclerView.setLayoutManager( layoutManager );
    }


    private void findAllWidgets(){
        tileGridRecyclerView = findViewById( R.id.tileGridView );
        launchImageView = findViewById( R.id.launch_image );
        backdropImageView = findViewById( R.id.backdrop_image );
        appSplashView = findViewById( R.id.appSplashLayout );
        companySplashView = findViewById( R.id.companiesSplashLayout );
        initialLoadingScreen = findViewById( R.id.initialLoadingLayout );

        initialLoadingProgressBar = findViewById( R.id.initialLoadingProgressBar );
        initialLoadingTitleText = findViewById( R.id.initialLoadingTitleText );
        initialLoadingErrorText = findViewById( R.id.initialLoadingErrorText );

        loadingCancelButton = findViewById( R.id.loadingCancelButton );
    }


    private void setUpActionBar(){
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            // During the splash, the status bar is hidden and content is laid out behind it;
            // initializeStartMode later drops the FULLSCREEN flag but keeps the layout flags.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN );
        } else {
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        }
        // The bar starts hidden for the splash and is shown in initializeStartMode; enabling
        // hide-on-content-scroll and the animation makes later hide and show calls animate.
        getSupportActionBar().hide();
        getSupportActionBar().setLogo( R.drawable.ic_logo );
        getSupportActionBar().setDisplayUseLogoEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        getSupportActionBar().setHideOnContentScrollEnabled( true );
        getSupportActionBar().setShowHideAnimationEnabled( true );
        TypedValue typedValue = new TypedValue();
        if( getTheme().resolveAttribute( R.attr.actionBarSize, typedValue, true ) ){
            // Converts the theme's complex dimension into pixels for the current display metrics,
            // so it matches the grid padding units.
            actionBarHeight = TypedValue.complexToDimensionPixelSize( typedValue.data, getResources().getDisplayMetrics() );
        }
    }


    private void initializeOrRestoreActivityState( Bundle savedInstanceState ){
        // A null bundle means a cold start, which plays the splash animation. Otherwise the
        // activity is being recreated, and it goes straight to the grid with the same background
        // image.
        if( savedInstanceState == null ){
            // show welcome animation
            this.guiState = StartActivityGuiState.createNewStartupGuiState();

            backgroundImagePath = backgroundImageService.getRandomBackgroundImageFilename();
            loadBackgroundImage( backgroundImagePath, true );
            tileGridRecyclerView.setItemAnimator( new TileItemStartupAnimator() );  // animate the startup of the elements
        } else {
            // activity was restarted through a configuration change -> no animation and direct GUI init
            this.guiState = StartActivityGuiState.createAlreadyStartedGuiState( configurationService.getConfiguration() != null);

            appSplashView.setVisibility( View.GONE );   // disable the animating splash screen
            companySplashView.setVisibility( View.GONE );   // disable the animating splash screen

            backgroundImagePath = savedInstanceState.getString( "backgroundImagePath" );
            loadBackgroundImage( backgroundImagePath, false );
            tileGridRecyclerView.setItemAnimator( null );  // disable animation of the list
        }
    }


    @Override
    protected void onSaveInstanceState( Bundle outState ){
        super.onSaveInstanceState( outState );
        // The key must match the one read in initializeOrRestoreActivityState.
        outState.putString( "backgroundImagePath", backgroundImagePath);
    }


    /**
     * loads background image which is both used as background and as image on top of the app. At startup time
     * a special animation can be active, without animation the GUI is instantly initialized.
     *
     * @param imagePath the path of the image which should be loaded
     * @param withAnimation true if the animation should be shown, false if there is no animation
     */
    private void loadBackgroundImage( final String imagePath, final boolean withAnimation){
        // The two branches differ in who calls initializeStartMode. Without animation, it is
        // called immediately with the sharp bitmap, which the blurred bitmap replaces once ready.
        // With animation, it is called only after the splash animation ends.
        backgroundImageTarget = new TargetAdapter(){
            @Override
            public void onBitmapLoaded( final Bitmap loadedBitmap, Picasso.LoadedFrom from ){
                Log.i(LOG_TAG, "loaded background image successfully from disk: " +  backgroundImagePath);

                if( withAnimation ){
                    showAndBlurBackgroundImage( imagePath, loadedBitmap );
                } else {
                    backdropImageView.setImageBitmap( loadedBitmap );
                    initializeStartMode();

                    bitmapBlurService.blurBitmap( imagePath, loadedBitmap, new BitmapBlurService.BlurCallback(){
                        @Override
                        public void bitmapBlurred( @NonNull Bitmap blurredBitmap ){
                            backdropImageView.setImageBitmap( blurredBitmap );
                        }
                    } );
                }
            }


            @Override
            public void onBitmapFailed( Drawable errorDrawable ){
                // A failed load only logs; neither the splash animation nor initializeStartMode
                // runs, so the startup state never reaches finished.
                Log.w(LOG_TAG, "could not load background image from disk: " +  backgroundImagePath);
            }
        };

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // A separate instance is built only so the listener can log load exceptions. onDestroy
        // shuts it down.
        Picasso.Builder builder = new Picasso.Builder( this );
        builder.listener( new Picasso.Listener(){
            @Override
            public void onImageLoadFailed( Picasso picassoInstance, Uri uri, Exception exception ){
                Log.e( LOG_TAG, "picasso error loading background image", exception );
            }
        } );
        Log.i( LOG_TAG, "loading random background image: " + imagePath );
        // Each call builds a new Picasso instance and overwrites the field, so only the latest
        // instance is shut down in onDestroy.
        backgroundPicasso = builder.build();
        // Resized to the full display and center-cropped so the bitmap fills the screen without
        // distortion, at the size later handed to the blur service.
        backgroundPicasso
                .load( imagePath )
                .resize( displayMetrics.widthPixels, displayMetrics.heightPixels )
                .centerCrop()
                .into( backgroundImageTarget );
    }


    private void showAndBlurBackgroundImage( final String imagePath, final Bitmap loadedBitmap ){
        // The sharp image sits on top while the blurred copy is prepared for the backdrop beneath
        // it.
        launchImageView.setImageBitmap( loadedBitmap );
        bitmapBlurService.blurBitmap( imagePath, loadedBitmap, new BitmapBlurService.BlurCallback(){
            @Override
            public void bitmapBlurred( @NonNull final Bitmap blurredBitmap ){

                // Waits STARTUP_ANIMATION_DELAY_IN_MS (2000 ms) after the blur completes, then
                // swaps in the blurred backdrop and plays the transition.
                new Handler().postDelayed( new Runnable(){
                    @Override
                    public void run(){
                        backdropImageView.setImageBitmap( blurredBitmap);

                        // The three animators run together for 1000 ms. The sharp image fades out
                        // to reveal the blurred backdrop, the app splash slides left by its own
                        // measured width, and the company splash slides down by its own measured
                        // height, so both leave the screen.
                        ObjectAnimator imageFadeAnimator = ObjectAnimator.ofFloat( launchImageView, "alpha", 1f, 0f );
                        ObjectAnimator titleMovementAnimator = ObjectAnimator.ofFloat( appSplashView, "translationX", 0, appSplashView.getMeasuredWidth() * -1 );
                        ObjectAnimator companiesMovementAnimator = ObjectAnimator.ofFloat( companySplashView, "translationY", 0, companySplashView.getMeasuredHeight() );

                        AnimatorSet animation = new AnimatorSet();
                        animation.addListener( new AnimatorListenerAdapter(){
                            @Override
                            public void onAnimationEnd( Animator animation ){
                                // Marking the animation as finished must come before
                                // initializeStartMode, because updateGui returns without drawing
                                // until this flag is set.
                                guiState.setStartupAnimationFinished();
                                initializeStartMode();
                                askForRating();
                            }
                        } );
                        animation.setDuration( STARTUP_ANIMATION_DURATION_IN_MS );
                        animation.playTogether( imageFadeAnimator, companiesMovementAnimator, titleMovementAnimator );
                        Log.d( LOG_TAG, "start the animation..." );
                        animation.start();
                    }
                }, STARTUP_ANIMATION_DELAY_IN_MS );
            }
        } );
    }


    private void askForRating(){
        AppRater appRater = new AppRater( this );
        appRater.setPhrases( R.string.rate_title, R.string.rate_message, R.string.rate_now, R.string.rate_later, R.string.rate_never );
        appRater.setTargetUri( "http://www.rating-page.example/4364648/" );
        // Passes 2 days and 5 launches as the prompt thresholds; AppRater.show decides whether the
        // dialog actually appears.
        appRater.setDaysBeforePrompt( 2 );
        appRater.setLaunchesBeforePrompt( 5 );
        appRater.show();
    }


    private void initializeStartMode(){
        Log.d( LOG_TAG,  "initializeStartMode" );
        // Releases the sharp bitmap and removes the splash image, since the backdrop now shows the
        // blurred version.
        launchImageView.setImageBitmap( null );
        launchImageView.setVisibility( View.GONE );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            // Restores the status bar but keeps the stable, fullscreen layout so the grid still
            // draws beneath the bars, which the top padding accounts for.
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
        } else {
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

        }
        getSupportActionBar().show();
        tileGridRecyclerView.setVisibility( View.VISIBLE );
        updateGui();

        // remove special startup animation after some time
        new Handler().postDelayed( new Runnable(){
            @Override
            public void run(){
                tileGridRecyclerView.setItemAnimator( null );
            }
        }, 600 );
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.start, menu );
        return super.onCreateOptionsMenu( menu );
    }

    private void saveNewTileOrder(){
        // Without a loaded configuration there is nowhere to store the order, so a reorder is then
        // not persisted.
        Configuration configuration = configurationService.getConfiguration();
        if( configuration != null){
            List<String> orderedTileIds = new ArrayList<>();
            // The tile IDs are captured in the adapter's current order, which reflects the
            // drag-and-drop result.
            for( Tile tile: tileAdapter.getTileList()){
                orderedTileIds.add( tile.getId() );
            }
            configuration.setUserTileOrderIds( orderedTileIds );
            configurationService.saveUserConfigurationToInternalStorage();
        }
    }



    @Override
    protected void onResume(){
        super.onResume();
        shakeGesture.start();

        // Listeners are attached in onResume and removed in onPause, so reorder and polling
        // callbacks reach the activity only while it is in the foreground.
        tileGridRecyclerView.setReorderFinishedListener( new ReorderRecyclerView.ReorderFinishedListener(){
            @Override
            public void reorderingFinished(){
                saveNewTileOrder();
            }
        } );

        // The handler is given to the callback, which allows the polling notifications to be
        // delivered on the UI thread where updateGui touches views.
        configurationService.setPollingListener( new ConfigurationService.PollingCallback( handler ){
            @Override
            public void pollingStarted(){
                updateGui();
            }


            @Override
            public void pollingStopped(){
                updateGui();
            }
        } );
    }


    @Override
    protected void onRestart(){
        super.onRestart();
        // Redraws on return from another activity, such as the settings screen, since the
        // configuration may have changed meanwhile.
        updateGui();
    }

    @Override
    protected void onPause(){
        super.onPause();
        tileGridRecyclerView.removeReorderFinishedListener();
        configurationService.removePollingListener();
        shakeGesture.stop();
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Also stops the shake detector here, in addition to onPause.
        shakeGesture.stop();
        if( backgroundPicasso != null ){
            backgroundPicasso.shutdown();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
        // Returning true consumes the selection, so search and settings do nothing until a
        // configuration has been loaded.
        if( !guiState.isInitialConfigurationLoaded() ){
            return true;    // ignore menu selection before full initialization of the gui
        }

        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch( id ){
            case R.id.action_search:
                onSearch();
                return true;
            case R.id.action_settings:
                onSettings();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }


    private void onSearch(){
        startActivity( new Intent( this, BrowserActivity.class ).putExtra( "targetUrl", getString( R.string.menu_search_url ) ) );
    }


    private void onSettings(){
        startActivity( new Intent( this, ConfigurationActivity.class ) );
    }


    private void updateGui(){
        Log.d( LOG_TAG, "updateGui" );

        // Every caller, including polling and shake callbacks, is ignored until the startup
        // animation ends; initializeStartMode then calls this method once to catch up.
        if( !guiState.isStartupAnimationFinished() ){
            // do nothing
            return;
        }

        Configuration configuration = configurationService.getConfiguration();
        // Passing true for the first time makes the state object clear showLoadingScreen, so the
        // first successful load hides the loading screen in the next line.
        guiState.setInitialConfigurationLoaded( configuration != null );

        setVisibility( initialLoadingScreen, guiState.showLoadingScreen());

        if( guiState.showLoadingScreen() ){
            updateLoadingScreen();
        }

        // The tiles are refreshed only when a configuration exists. The list comes from the
        // configuration's visible user tiles, so hidden tiles are left out.
        if( guiState.isInitialConfigurationLoaded() && configuration != null) {
            tileAdapter.updateTiles( configuration.getVisibleUserTiles() );

            if( configuration.hasNewConfigurableTilesFromLastUpdate() ){
                Toast.makeText( this, getString(R.string.menu_new_tiles_available), Toast.LENGTH_LONG).show();
            }
        }
    }


    private void setVisibility( View view, boolean visible ){
        // INVISIBLE keeps the view's layout space; updateLoadingScreen may instead remove the
        // loading screen with GONE.
        view.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
    }


    private void updateLoadingScreen(){
        // A configuration is already present, so this is a reload: the title changes and the
        // cancel button lets the user go back to the tiles.
        if( guiState.isInitialConfigurationLoaded() ){
            initialLoadingTitleText.setText( R.string.menu_loading_configuration );
            loadingCancelButton.setVisibility( View.VISIBLE );
        }

        // While polling, only the progress bar is shown, and any old error text is cleared.
        if( configurationService.isPolling() ){
            initialLoadingProgressBar.setVisibility( View.VISIBLE );
            initialLoadingErrorText.setText( "" );
            initialLoadingErrorText.setVisibility( View.INVISIBLE );
        } else {
            initialLoadingProgressBar.setVisibility( View.INVISIBLE );
            // Holds the service's monitor across hasLastError and getLastError so both calls see
            // the same error state.
            synchronized( configurationService ){
                if( configurationService.hasLastError() ){
                    initialLoadingErrorText.setVisibility( View.VISIBLE );
                    initialLoadingErrorText.setText( configurationService.getLastError() );
                } else {
                    initialLoadingErrorText.setText( "" );
                    initialLoadingErrorText.setVisibility( View.INVISIBLE );
                    // With no polling and no error, loading is done and the whole loading screen
                    // is removed with GONE.
                    initialLoadingScreen.setVisibility( View.GONE );
                }
            }
        }
    }


    @Override
    public void checkProperInitialization(){
        // Each of the four injected values must be non-null before the activity can work.
        Precondition.parameterIsNotNull( configurationService, "configurationService" );
        Precondition.parameterIsNotNull( backgroundImageService, "backgroundImageService" );
        Precondition.parameterIsNotNull( customTileProtocol, "customTileProtocol" );
        Precondition.parameterIsNotNull( customTileProtocolMarketUrl, "customTileProtocolMarketUrl" );
    }


    public void setConfigurationService( ConfigurationService configurationService ){
        this.configurationService = configurationService;
    }


    public void setBackgroundImageService( BackgroundImageService backgroundImageService ){
        this.backgroundImageService = backgroundImageService;
    }


    public void setCustomProtocol( String customProtocol, String customProtocolMarketUrl ){
        this.customTileProtocol = customProtocol;
        this.customTileProtocolMarketUrl = customProtocolMarketUrl;
    }


    /**
     * Gives every tile the same inset on all four sides, so two neighbouring tiles are separated
     * by twice the tile_insets dimension.
     */
    private static final class InsetDecoration extends RecyclerView.ItemDecoration{
        private int mInsets;

        public InsetDecoration( Context context ){
            mInsets = context.getResources().getDimensionPixelSize( R.dimen.tile_insets );
        }

        @Override
        public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state ){
            outRect.set( mInsets, mInsets, mInsets, mInsets );
        }
    }
}
