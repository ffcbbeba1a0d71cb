package de.galnora.a7nord.activities;

import static org.junit.Assert.assertEquals;

import de.galnora.a7nord.AppTestBase;

import org.junit.Test;

import java.util.Arrays;

public class StartActivityTest extends AppTestBase {

    @Test
    public void startShowsTheServedTilesInTheUsersOrder() throws Exception {
        final StartActivity activity = startApp().get();
        assertEquals(Arrays.asList("T30", "T10", "T20"), shownTitles(activity, 3));
    }
}
