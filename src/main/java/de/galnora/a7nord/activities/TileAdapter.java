/*
 * Shows tiles in a reorderable RecyclerView grid and opens a tile's link when it is tapped. The
 * adapter owns one list of Tile objects. updateTiles merges a fresh list into it in three passes
 * (change, remove, insert) and sends the matching fine-grained notifications, while swapElements
 * reorders it for drag moves. Each TileViewHolder copies a tile's texts and colors into its views
 * and loads the tile's images through Picasso. For tiles with several images it cycles them on a
 * Handler timer, which update and the view's attach and detach events start and stop.
 */
package de.galnora.a7nord.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import de.galnora.a7nord.R;
import de.galnora.a7nord.services.Tile;
import de.galnora.a7nord.util.StringUtil;
import de.galnora.a7nord.util.designbycontract.Precondition;
import de.galnora.a7nord.util.picasso.TargetAdapter;
import de.galnora.a7nord.widget.ReorderRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TileAdapter extends ReorderRecyclerView.ReorderAdapter<TileAdapter.TileViewHolder> {

    /**
     * URL scheme that marks links meant for a separate app; openTile compares it with the part of
     * the URL before the colon.
     */
    private final String customTileProtocol;
    /**
     * Fallback URL opened with the same view intent when no installed app handles the custom
     * scheme.
     */
    private final String customTileProtocolMarketUrl;
    /**
     * Backing list; its order is the on-screen order, and positions in it are the adapter
     * positions used by every notify call.
     */
    private final List<Tile> tileList;
    private final Context context;

    public TileAdapter(@NonNull final Context context, @NonNull final String customTileProtocol, @NonNull final String customTileProtocolMarketUrl) {
        this.customTileProtocol = customTileProtocol;
        this.customTileProtocolMarketUrl = customTileProtocolMarketUrl;
        Precondition.parameterIsNotNull(context, "context");
        Precondition.parameterIsNotNull(customTileProtocol, "customTileProtocol");
        Precondition.parameterIsNotNull(customTileProtocolMarketUrl, "customTileProtocolMarketUrl");
        this.context = context;

        this.tileList = new ArrayList<>();
        // Stable ids come from getItemId, which hashes each tile's id, so a tile keeps its item id
        // across moves and content changes.
        this.setHasStableIds(true);
    }

    @NonNull
    public synchronized List<Tile> getTileList() {
        // Returns the live backing list, not a copy, so a caller that edits it changes what the
        // adapter shows without any notification.
        return this.tileList;
    }

    @Override
    public void swapElements(final int from, final int to) {
        // Exchanges two entries in place, e.g. from 0 and to 2 on [A, B, C] gives [C, B, A]; this
        // method sends no notification itself.
        final Tile movedTile = tileList.get(from);
        tileList.set(from, tileList.get(to));
        tileList.set(to, movedTile);
    }

    @Override
    public TileViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        final View tileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tile_view, parent, false);
        return new TileViewHolder(this.context, tileView);
    }

    @Override
    public void onBindViewHolder(final TileViewHolder holder, final int position) {
        holder.update(this.tileList.get(position));
    }

    @Override
    public int getItemCount() {
        return this.tileList.size();
    }

    @Override
    public long getItemId(final int position) {
        // The item id is the hash of the tile's id, so equal tile ids always give equal item ids.
        return this.tileList.get(position).getId().hashCode();
    }

    /**
     * Old and new entries are matched by Tile.equals through indexOf and contains, while
     * Tile.hasEqualState decides whether a matched entry's content changed and must be rebound.
     */
    public void updateTiles(@NonNull final List<Tile> tiles) {
        // On an empty adapter every incoming tile is added at once and reported as one inserted
        // range; the passes below then still run over these tiles.
        if (this.tileList.size() == 0) {
            this.tileList.addAll(tiles);
            this.notifyItemRangeInserted(0, this.tileList.size());
        }

        // SparseArray keeps its keys sorted, so removals are later replayed in ascending order of
        // their old positions.
        final SparseArray<Tile> deleteList = new SparseArray<>();
        // First pass: entries missing from tiles are only recorded, because removing them here
        // would shift the indices this loop walks; entries still present but with changed state
        // are replaced in place.
        for (int index = 0; index < this.tileList.size(); index++) {
            final Tile tile = this.tileList.get(index);
            final int newIndex = tiles.indexOf(tile);
            if (newIndex == -1) {
                deleteList.put(index, tile);
            } else {
                final Tile newTile = tiles.get(newIndex);
                if (this.needsUpdateTile(tile, newTile)) {
                    this.tileList.set(index, newTile);
                    this.notifyItemChanged(index);
                }
            }
        }
        // Example: old positions 1 and 3 are marked; the first step removes and reports 1, then
        // the entry that was at 3 sits at 2 and is reported as 3 - 1 = 2.
        for (int index = 0; index < deleteList.size(); index++) {
            final int deletedIndex = deleteList.keyAt(index);
            // Removal is by object, so the first element equal to the recorded tile is taken out.
            this.tileList.remove(deleteList.get(deletedIndex));
            // every earlier removal shifts the remaining positions by one
            this.notifyItemRemoved(deletedIndex - index);
        }
        // add new tiles
        final SparseArray<Tile> insertList = new SparseArray<>();
        // Third pass: keys are positions in the new list, so each missing tile is later inserted
        // where it sits in tiles.
        for (int index = 0; index < tiles.size(); index++) {
            final Tile tile = tiles.get(index);
            if (!this.tileList.contains(tile)) {
                insertList.put(index, tile);
            }
        }
        // Insertions run in ascending key order; e.g. old [A, B] and new [A, X, B] record X at 1,
        // and adding it at 1 yields [A, X, B], reported as item 1.
        for (int index = 0; index < insertList.size(); index++) {
            final int insertIndex = insertList.keyAt(index);
            this.tileList.add(insertIndex, insertList.get(insertIndex));
            this.notifyItemInserted(insertIndex);
        }
    }

    /**
     * True when the matched tiles differ in state, which is what triggers replacement and
     * notifyItemChanged in updateTiles.
     */
    private boolean needsUpdateTile(final Tile oldTile, final Tile newTile) {
        return !oldTile.hasEqualState(newTile);
    }

    /**
     * Holds the views of one tile and the state of its image slideshow (the URL list, the next
     * index and the Handler that drives it); the loop runnable synchronizes on the holder while it
     * reads and advances them.
     */
    public class TileViewHolder extends RecyclerView.ViewHolder {

        public static final float HIGHLIGHTED_TEXT_BACKGROUND_ALPHA = 0.6f;
        private final View tileView;
        private final View textContainer;
        private final TextView labelText;
        private final TextView headlineText;
        private final TextView titleText;
        private final View separatorView;
        private final ImageView imageView;
        /**
         * Copy of the bound tile's image URLs, refilled on every update and read by the loop and
         * the attach listener.
         */
        private final List<String> imagesUrls;
        /**
         * Created with the constructing thread's looper; the loop runnable is posted and removed
         * only through this handler.
         */
        private final Handler imageLoopHandler;
        private int textColor = Color.BLACK;
        /**
         * Position in imagesUrls of the image the next loop tick loads; the tick wraps it back to
         * 0 when it runs past the end.
         */
        private int nextImageIndex;
        private final Target imageTarget;
        private final Runnable imageLoopRunnable;
        private final Transformation imageTransformation;
        public static final int IMAGE_LOOP_IN_MS = 4000;

        public TileViewHolder(@NonNull final Context context, @NonNull final View tileView) {
            super(tileView);
            this.tileView = tileView;
            this.textContainer = this.tileView.findViewById(R.id.container);
            this.labelText = this.tileView.findViewById(R.id.label);
            this.headlineText = this.tileView.findViewById(R.id.headline);
            this.titleText = this.tileView.findViewById(R.id.title);
            this.separatorView = this.tileView.findViewById(R.id.separator);
            this.imageView = this.tileView.findViewById(R.id.image);
            this.imagesUrls = new ArrayList<>();
            this.imageLoopHandler = new Handler();
            // Pixel size of a tile, captured for the scale factor used by imageTransformation.
            final int tileSize = context.getResources().getDimensionPixelSize(R.dimen.tile_size);

            // Only a successful load is handled; the loaded bitmap replaces whatever the image
            // view shows.
            this.imageTarget = new TargetAdapter() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    TileViewHolder.this.imageView.setImageBitmap(bitmap);
                }
            };

            // Each tick loads one image and then posts itself again. It keeps rescheduling even
            // when the list is empty, until update or the tile leaving the window removes it.
            this.imageLoopRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (TileViewHolder.this) {
                        // Example with three URLs: ticks load indices 0, 1 and 2, the index then
                        // reaches 3, and the next tick resets it to 0 before loading.
                        if (TileViewHolder.this.nextImageIndex < 0 || TileViewHolder.this.nextImageIndex >= TileViewHolder.this.imagesUrls.size()) {
                            TileViewHolder.this.nextImageIndex = 0;
                        }
                        if (!TileViewHolder.this.imagesUrls.isEmpty()) {
                            // The transformation is read from its field when the tick runs, so its
                            // assignment later in the constructor is in place before update or
                            // attach can post a tick.
                            Picasso
                                    .with(context)
                                    .load(TileViewHolder.this.imagesUrls.get(TileViewHolder.this.nextImageIndex))
                                    .transform(TileViewHolder.this.imageTransformation)
                                    .into(TileViewHolder.this.imageTarget);
                        }
                        TileViewHolder.this.nextImageIndex++;
                        TileViewHolder.this.imageLoopHandler.postDelayed(this, IMAGE_LOOP_IN_MS);
                    }
                }
            };

            // A recycled tile or a closed screen stops the loop, and a tile shown again resumes it.
            this.tileView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing before posting keeps a second loop from starting when update
                    // already posted one; single-image tiles are not looped because update loads
                    // their image once.
                    TileViewHolder.this.imageLoopHandler.removeCallbacks(TileViewHolder.this.imageLoopRunnable);
                    if (TileViewHolder.this.imagesUrls.size() > 1) {
                        TileViewHolder.this.imageLoopHandler.post(TileViewHolder.this.imageLoopRunnable);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    TileViewHolder.this.imageLoopHandler.removeCallbacks(TileViewHolder.this.imageLoopRunnable);
                }
            });

            this.imageTransformation = new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    // Scales by tileSize / 304: with a 608 px tile the factor is 2.0 and a 300 x
                    // 200 bitmap becomes 600 x 400; with a 152 px tile it becomes 150 x 100.
                    double factor = tileSize / 304.0f;
                    int targetWidth = (int) (source.getWidth() * factor);
                    int targetHeight = (int) (source.getHeight() * factor);
                    final Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                    // Picasso's Transformation contract requires the source to be recycled when a
                    // new bitmap is returned, and not when the same bitmap comes back.
                    if (result != source) {
                        source.recycle();
                    }
                    return result;
                }

                @Override
                public String key() {
                    // Picasso uses this key to tell transformed images apart in its cache.
                    return "304";
                }
            };
        }

        /**
         * Inverts each RGB channel and returns an opaque color; e.g. red 255, green 200, blue 0
         * becomes 0, 55, 255, and the source alpha is dropped.
         */
        private int calculateComplementaryColor(final int color) {
            final int red = 255 - Color.red(color);
            final int green = 255 - Color.green(color);
            final int blue = 255 - Color.blue(color);
            return Color.rgb(red, green, blue);
        }

        public void update(final Tile tile) {
            // Resets background and alpha first, so the holder starts from a plain, fully opaque
            // text area whatever it showed before.
            this.textContainer.setBackgroundResource(0);
            this.textContainer.setAlpha(1f);
            this.textColor = tile.getForegroundColor();
            // Without a title all text views and the separator become INVISIBLE rather than GONE,
            // so they keep their space in the layout.
            if (!StringUtil.hasText(tile.getTitle())) {
                this.labelText.setVisibility(View.INVISIBLE);
                this.headlineText.setVisibility(View.INVISIBLE);
                this.titleText.setVisibility(View.INVISIBLE);
                this.separatorView.setVisibility(View.INVISIBLE);
            } else {
                this.labelText.setText(tile.getLabel());
                this.labelText.setTextColor(this.textColor);
                this.labelText.setVisibility(View.VISIBLE);
                this.headlineText.setText(tile.getHeadline());
                this.headlineText.setTextColor(this.textColor);
                this.headlineText.setVisibility(View.VISIBLE);
                this.titleText.setText(tile.getTitle());
                this.titleText.setTextColor(this.textColor);
                this.titleText.setVisibility(View.VISIBLE);
                // The separator takes the tile's foreground color, matching the text.
                this.separatorView.setBackgroundColor(tile.getForegroundColor());
                this.separatorView.setVisibility(View.VISIBLE);
            }
            this.tileView.setBackgroundColor(tile.getBackgroundColor());

            this.imagesUrls.clear();
            this.imagesUrls.addAll(tile.getImages());
            // A fresh listener per bind captures this tile, so a click on a recycled view opens
            // the tile it currently shows.
            this.tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openTile(tile.getTitle(), tile.getUrl());
                }
            });

            // Stops the previous tile's slideshow and cancels its pending download before clearing
            // the image, so a late bitmap from the old tile cannot appear on this one.
            this.imageLoopHandler.removeCallbacks(this.imageLoopRunnable);
            Picasso.with(TileAdapter.this.context).cancelRequest(this.imageTarget);
            this.imageView.setImageBitmap(null);
            // Several images start the loop from the first one at once; exactly one is loaded a
            // single time; none leaves the image view empty.
            if (tile.getImages() != null && tile.getImages().size() > 1) {
                this.nextImageIndex = 0;
                this.imageLoopHandler.post(this.imageLoopRunnable);
            } else if (tile.getImages() != null && tile.getImages().size() == 1) {
                Picasso
                        .with(TileAdapter.this.context)
                        .load(this.imagesUrls.get(0))
                        .transform(this.imageTransformation)
                        .into(this.imageTarget);
            }
        }

        private void openTile(final String title, final String url) {
            // Only URLs beginning with the custom scheme and a colon go to an external app;
            // others, including null, open in BrowserActivity with the title and URL as extras.
            if (url != null && url.startsWith(TileAdapter.this.customTileProtocol + ":")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // CATEGORY_BROWSABLE limits the match to activities that accept links opened this
                // way.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                try {
                    TileAdapter.this.context.startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    // When no app handles the scheme, the same intent is pointed at the market URL
                    // instead.
                    intent.setData(Uri.parse(TileAdapter.this.customTileProtocolMarketUrl));
                    TileAdapter.this.context.startActivity(intent);
                }
            } else {
                final Intent intent = new Intent(TileAdapter.this.context, BrowserActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("targetUrl", url);
                TileAdapter.this.context.startActivity(intent);
            }
        }


    }
}
