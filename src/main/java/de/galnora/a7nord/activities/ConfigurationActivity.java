/*
 * Lets the user pick which tiles of the current configuration are shown, listing the visible tiles
 * sorted by title with a checkbox each. ConfigurationService is injected from outside before use.
 * onResume rebuilds the list from its configuration, and onPause calls setAllTilesAsShown and then
 * saves the user configuration to internal storage. Tapping a row toggles the tile's configured
 * flag in place, except for fixed tiles, which show a marker instead of a checkbox. Two click
 * handlers open the imprint and FAQ pages in BrowserActivity.
 */
package de.galnora.a7nord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.galnora.a7nord.InitializedExternally;
import de.galnora.a7nord.R;
import de.galnora.a7nord.services.Configuration;
import de.galnora.a7nord.services.ConfigurationService;
import de.galnora.a7nord.services.Tile;
import de.galnora.a7nord.util.AdaptableNullSafeStringComparator;
import de.galnora.a7nord.util.designbycontract.Precondition;

import java.util.ArrayList;
import java.util.Collections;

public class ConfigurationActivity extends AppCompatActivity implements InitializedExternally {

    /**
     * onResume and onPause dereference this without a null check, so it must be set through
     * setConfigurationService before the activity resumes.
     */
    private ConfigurationService configurationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up a configuration that appeared or changed while the
        // screen was away.
        updateGui();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped when no configuration exists, so leaving before one is loaded saves nothing;
        // tiles are marked before saving so the saved state includes the marks.
        if (configurationService.getConfiguration() != null) {
            configurationService.getConfiguration().setAllTilesAsShown();
            configurationService.saveUserConfigurationToInternalStorage();
        }
    }

    private void updateGui() {
        Configuration configuration = configurationService.getConfiguration();

        if (configuration == null) {
            // no configuration available.
            return;
        }

        // Copied into a new list so sorting does not reorder the configuration's own collection;
        // the Tile objects themselves are shared.
        final ArrayList<Tile> allTiles = new ArrayList<>(configuration.getAllVisibleTiles());
        // doEvaluateString supplies each tile's title as the sort key.
        Collections.sort(allTiles, new AdaptableNullSafeStringComparator<Tile>() {
            @Override
            public String doEvaluateString(Tile object) {
                return object.getTitle();
            }
        });

        final ListView listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tile tile = (Tile) parent.getAdapter().getItem(position);
                // The toggle is written straight onto the shared Tile and persisted only in
                // onPause; notifyDataSetChanged redraws the checkboxes.
                if (!tile.isFixed()) {
                    tile.setConfigured(!tile.isConfigured());
                    ((ArrayAdapter) parent.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        listView.setAdapter(new ArrayAdapter<Tile>(this, R.layout.configure_tile_view, allTiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so each branch below resets every view it touches; otherwise
                // a fixed tile's hidden checkbox or marker would carry over into a reused row.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.configure_tile_view, parent, false);
                }
                Tile tile = getItem(position);
                TextView headline = convertView.findViewById(R.id.headline);
                headline.setText(tile.getHeadlineAsSingleLine());

                CheckBox checkbox = convertView.findViewById(R.id.checkbox);
                View fixed = convertView.findViewById(R.id.fixed);
                // Fixed tiles always count as checked and cannot be toggled.
                if (tile.isFixed()) {
                    checkbox.setEnabled(false);
                    checkbox.setChecked(true);
                    checkbox.setVisibility(View.INVISIBLE);
                    fixed.setVisibility(View.VISIBLE);
                } else {
                    checkbox.setEnabled(true);
                    checkbox.setChecked(tile.isConfigured());
                    checkbox.setVisibility(View.VISIBLE);
                    fixed.setVisibility(View.INVISIBLE);
                }

                TextView title = convertView.findViewById(R.id.title);
                title.setText(tile.getTitleAsSingleLine());
                // Tiles new to the user get a marker drawable to the right of the title; the else
                // clears it from a recycled row.
                if (tile.isNewToUser()) {
                    title.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.new_tile_marker), null);
                } else {
                    title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                return convertView;
            }
        });
    }

    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public void checkProperInitialization() {
        Precondition.parameterIsNotNull(configurationService, "configurationService");
    }

    public void onImprint(View view) {
        // No "title" extra is passed, so BrowserActivity sets a null action bar title.
        startActivity(new Intent(this, BrowserActivity.class).putExtra("targetUrl", getString(R.string.configuration_imprint_url)));
    }

    public void onFAQ(View view) {
        startActivity(new Intent(this, BrowserActivity.class).putExtra("targetUrl", getString(R.string.configuration_faq_url)));
    }
}
