/*
 * Feeds the home screen's horizontal strip. updateSpeakingPhotos reads up to three saved records
 * through DBHelper and also remembers the total row count. getItemCount and getItemViewType lay
 * those records out as thumbnail tiles followed by one trailing see-all tile, and onBindViewHolder
 * fills tiles from the cached list. The constructor runs the load once, so each new adapter
 * instance queries the database. The context must be a Home, because both click handlers cast it.
 */
package com.zalbeVio;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zalbeVio.fragments.PlayVideo;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.utils.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

class HomeScreenHorizontalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the trailing tile; thumbnail tiles use -1.
     */
    private static final int TYPE_SEE_ALL = 1;
    /**
     * The strip shows at most MAX_ITEMS - 1 records plus the see-all tile, and the parent adapter
     * uses this value as its grid span count.
     */
    static final int MAX_ITEMS = 4;

    private final Context context;
    /**
     * One list instance is kept; updates replace its contents rather than the reference.
     */
    @NonNull private ArrayList<ZalbeVio> speakingPhotos = new ArrayList<>();
    /**
     * Total row count from the last non-empty query, which can exceed the list size; it drives the
     * "+N" label.
     */
    private int speakingPhotosCount = 0;

    HomeScreenHorizontalListAdapter(Context context) {
        this.context = context;

        updateSpeakingPhotos();
    }

    void updateSpeakingPhotos() {
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.open();
        Cursor cursor = dbHelper.getAllExceptDelete();

        // On a null, closed or empty cursor the list and the count keep their previous values.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            speakingPhotosCount = cursor.getCount();
            ArrayList<ZalbeVio> speakingPhotos = new ArrayList<>();
            cursor.moveToFirst();

            // Stops after MAX_ITEMS - 1 = 3 records or at the end of the cursor, whichever comes
            // first.
            while (speakingPhotos.size() < (MAX_ITEMS - 1) && !cursor.isAfterLast()) {
                speakingPhotos.add(ZalbeVio.getFromCursor(cursor, context));
                cursor.moveToNext();
            }
            // Filling a local list first means the field changes only once reading has finished.
            this.speakingPhotos.clear();
            this.speakingPhotos.addAll(speakingPhotos);
        }

        // The cursor and the helper are closed on every path, including when no rows were read.
        if (cursor != null) {
            cursor.close();
        }

        dbHelper.close();
        Log.d("Updated SpeakingPhotos");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_SEE_ALL) {
            View view = inflater.inflate(R.layout.home_horizontal_last_item, parent, false);
            viewHolder = new LastItemViewHolder(view);
        }else {
            View view = inflater.inflate(R.layout.share_item, parent, false);
            viewHolder = new SimpleViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int viewType = holder.getItemViewType();

        if (viewType == TYPE_SEE_ALL) {
            LastItemViewHolder lastItemViewHolder = (LastItemViewHolder) holder;
            // With fewer than MAX_ITEMS records all of them fit in the strip, so the tile only
            // says see all.
            if (speakingPhotosCount < MAX_ITEMS) {
                lastItemViewHolder.info.setText(R.string.see_all);
            }else {
                // Counts the records not shown: with 10 records, 3 are tiles and the label reads
                // "+7"; with exactly 4 it reads "+1".
                int diff = speakingPhotosCount - MAX_ITEMS + 1;
                lastItemViewHolder.info.setText("+" + (diff) + "\n" + context.getResources().getString(R.string.see_all));
            }
            lastItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Gallery.start((Home) context, null);
                }
            });
        }else {
            SimpleViewHolder simpleViewHolder = (SimpleViewHolder) holder;
            // Thumbnail positions run from 0 to the list size minus one, so the position indexes
            // the list directly.
            final ZalbeVio zalbeVio = speakingPhotos.get(position);
            simpleViewHolder.setup(zalbeVio);
            // The listener captures this record, opens its file's absolute path in the player and
            // stores the returned fragment on Home.
            simpleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Home) context).playVideoFragment = PlayVideo.startWithPathFromActivity((Home) context, zalbeVio.getFile().getAbsolutePath());
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // The see-all tile sits just after the last record, capped at index 3: with 2 records it
        // is position 2, with 3 records position 3, with none position 0.
        if (position == (MAX_ITEMS - 1) || (position == speakingPhotos.size())) {
            viewType = TYPE_SEE_ALL;
        }else {
            viewType = -1;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        // An empty list gives one tile, see-all alone; otherwise records plus one, capped at
        // MAX_ITEMS. With 2 records this returns 3.
        return speakingPhotos.size() > 0 ? speakingPhotos.size() > (MAX_ITEMS - 1) ? MAX_ITEMS : speakingPhotos.size() + 1 : 1;
    }

    /**
     * Non-static so setup can use the adapter's context for Picasso.
     */
    class SimpleViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.share_item_thumbnail)
        ImageView thumbnailImage;
        @InjectView(R.id.share_item_textview)
        TextView thumbnailTextView;
        @InjectView(R.id.video_duration)
        TextView videoDurationTextView;

        @InjectView(R.id.share_item_faded_bg)
        View selectedBgColor;

        SimpleViewHolder(View itemView) {
            super(itemView);

            initUI(itemView);
        }

        private void initUI(View view) {
            ButterKnife.inject(this, view);
        }

        /**
         * Every view is set on each bind because recycled holders keep what the previous record
         * set; INVISIBLE hides the label and overlay while keeping their space.
         */
        void setup(ZalbeVio zalbeVio) {
            Picasso.with(context).load(zalbeVio.getThumbImage()).into(thumbnailImage);
            thumbnailTextView.setVisibility(View.INVISIBLE);
            selectedBgColor.setVisibility(View.INVISIBLE);
            videoDurationTextView.setText(zalbeVio.getDurationString());
        }
    }

    static class LastItemViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.home_horizontal_list_item_info)
        TextView info;

        LastItemViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }
}
