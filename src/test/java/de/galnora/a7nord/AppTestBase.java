package de.galnora.a7nord;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.galnora.a7nord.activities.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app as Android would under Robolectric: the manifest's application, then the activity,
 * against the test's own configuration server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** tiles as the tests serve them: ids 10, 20, 30 of type link in the initial order 30, 10, 20 and 40 of another type */
    protected static final String CONFIGURATION = "{'backgrounds':[],'tiles':{"
            + "'10':{'type':'link','label':'L10','headline':'H10','title':'T10','url':'http://www.ten.example/','background':'#FF0000','foreground':'00FF00','fixed':true},"
            + "'20':{'type':'link','title':'T20','url':'http://www.twenty.example/'},"
            + "'30':{'type':'link','title':'T30','url':'http://www.thirty.example/'},"
            + "'40':{'type':'teaser','title':'T40','url':'http://www.forty.example/'}},"
            + "'initial-start':{'1':30,'2':10,'3':20}}";

    protected TestConfigurationServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestConfigurationServer();
        server.serve(CONFIGURATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper in steps of 50 ms of its clock, giving the loaders, Picasso and the blur
     * their threads' time, until the condition holds; fails after 80 s of the clock.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int step = 0; step < 1600; step++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Starts the start screen fresh and waits until its splash has gone.
     */
    protected static ActivityController<StartActivity> startApp() throws Exception {
        final ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        final View launchImage = controller.get().findViewById(R.id.launch_image);
        waitUntil(() -> launchImage.getVisibility() == View.GONE);
        return controller;
    }

    /**
     * A new start of the app: the activity ends, and the application builds its services anew from
     * what they stored.
     */
    protected static void restartApp(ActivityController<?> running) {
        running.pause().stop().destroy();
        ((A7NordApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    /**
     * The titles of the tiles in the grid, in grid order, once the grid shows the given count.
     */
    protected static List<String> shownTitles(StartActivity activity, int count) throws Exception {
        final RecyclerView grid = activity.findViewById(R.id.tileGridView);
        waitUntil(() -> grid.getAdapter().getItemCount() == count && grid.findViewHolderForAdapterPosition(count - 1) != null);
        final List<String> titles = new ArrayList<>();
        for (int position = 0; position < count; position++) {
            final View tile = grid.findViewHolderForAdapterPosition(position).itemView;
            titles.add(((TextView) tile.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
