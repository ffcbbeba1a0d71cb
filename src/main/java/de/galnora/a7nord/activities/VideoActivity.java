/*
 * Plays one video stream on its own screen. onCreate inflates the layout, gives the VideoView a
 * MediaController for the user's controls, parses the "url" extra of the starting intent into a
 * Uri, and starts playback without waiting for the user.
 */
package de.galnora.a7nord.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import de.galnora.a7nord.R;

/**
 * Plays the stream given in the "url" extra, with the standard media controls.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        final VideoView videoView = findViewById(R.id.video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
