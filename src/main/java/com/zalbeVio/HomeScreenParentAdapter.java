/*
 * Lays out a vertical home list from a GalleryView: an optional top row holding the horizontal
 * strip, then a premium header, the premium galleries or one empty-message row, a pro header, and
 * the pro galleries or an empty-message row. getItemCount and getItemViewType derive this layout
 * from the two list sizes, and the private position helpers repeat the same arithmetic to choose
 * header text, empty messages, dividers and the gallery for a row. Each helper shifts positions by
 * one when galleryPosition is 0, the case that adds the strip row. View types are GalleryViewType
 * ordinals.
 */
package com.zalbeVio;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zalbeVio.models.GalleryView;
import com.zalbeVio.models.UserGallery;

public class HomeScreenParentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Home home;
    private final GalleryView galleryView;
    /**
     * 0 adds the strip row at the top; 1 selects the shared-gallery empty messages; it is read on
     * every count and type query.
     */
    private final int galleryPosition;

    public HomeScreenParentAdapter(Home home, int galleryPosition, @NonNull GalleryView galleryView) {
        this.home = home;
        this.galleryPosition = galleryPosition;
        this.galleryView = galleryView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The view type is an ordinal from getItemViewType, so values() maps it back to the same
        // constant.
        switch (GalleryViewType.values()[viewType]) {
            case HORIZONTAL: {
                View view = inflater.inflate(R.layout.home_horizontal_view, parent, false);
                viewHolder = new HorizontalListViewHolder(view);
                HorizontalListViewHolder horizontalListViewHolder = (HorizontalListViewHolder) viewHolder;
                horizontalListViewHolder.recyclerView.setHasFixedSize(true);
                // A span of MAX_ITEMS lets the child strip's at most four tiles share one row.
                GridLayoutManager layoutManager = new GridLayoutManager(home, HomeScreenHorizontalListAdapter.MAX_ITEMS);
                horizontalListViewHolder.recyclerView.setLayoutManager(layoutManager);
                // Adds margin_8_dp to the right of each tile; the float dimension is truncated to
                // whole pixels.
                horizontalListViewHolder.recyclerView.addItemDecoration(new SpacesItemDecoration((int) home.getResources().getDimension(R.dimen.margin_8_dp)));
                break;
            }
            case GALLERY_HEADER: {
                View view = inflater.inflate(R.layout.home_gallery_header, parent, false);
                viewHolder = new GalleryHeaderViewHolder(view);
                break;
            }
            case NO_ITEMS: {
                View view = inflater.inflate(R.layout.home_no_gallery_item, parent, false);
                viewHolder = new NoItemViewHolder(view);
                break;
            }
            default: {
                View view = inflater.inflate(R.layout.home_gallery_item, parent, false);
                viewHolder = new GalleryItemViewHolder(view);
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (GalleryViewType.values()[holder.getItemViewType()]) {
            case HORIZONTAL: {
                HorizontalListViewHolder horizontalListViewHolder = (HorizontalListViewHolder) holder;
                // A fresh child adapter per bind queries the database in its constructor, so
                // rebinding this row reloads the strip.
                HomeScreenHorizontalListAdapter homeScreenHorizontalListAdapter = new HomeScreenHorizontalListAdapter(home);
                horizontalListViewHolder.recyclerView.invalidate();
                horizontalListViewHolder.recyclerView.setAdapter(homeScreenHorizontalListAdapter);
                break;
            }
            case GALLERY_HEADER: {
                GalleryHeaderViewHolder galleryHeaderHolder = (GalleryHeaderViewHolder) holder;
                // Shifted position 0 is the premium header; the pro header index depends on the
                // premium count, as in isProGalleryHeader.
                if (isPremiumGalleryHeader(position)) {
                    galleryHeaderHolder.headerTextView.setText(R.string.premium_galleries);
                } else if (isProGalleryHeader(position)) {
                    galleryHeaderHolder.headerTextView.setText(R.string.pro_galleries);
                }
                break;
            }
            case NO_ITEMS: {
                NoItemViewHolder noItemHolder = (NoItemViewHolder) holder;
                if (isPremiumNoGalleryItem(position)) {
                    // galleryPosition 1 chooses the shared-gallery message, any other value the
                    // my-gallery one.
                    if (galleryPosition == 1) {
                        noItemHolder.titleTextView.setText(R.string.no_premium_shared_gallery_message);
                    } else {
                        noItemHolder.titleTextView.setText(R.string.no_premium_my_gallery_message);
                    }
                } else if (isProNoGalleryItem(position)) {
                    if (galleryPosition == 1) {
                        noItemHolder.titleTextView.setText(R.string.no_pro_shared_gallery_message);
                    } else {
                        noItemHolder.titleTextView.setText(R.string.no_pro_my_gallery_message);
                    }
                }
                break;
            }
            default: {
                GalleryItemViewHolder galleryItemHolder = (GalleryItemViewHolder) holder;
                // getGallery returns null for positions outside both gallery ranges, and such a
                // row is left unbound.
                final UserGallery gallery = getGallery(position);
                if (gallery != null) {
                    galleryItemHolder.galleryName.setText(gallery.getName());
                    galleryItemHolder.ownerName.setText(gallery.getOwner());
                    // The first item of each group hides its top divider and the last shows its
                    // bottom divider.
                    if (isGalleryFirstPosition(position)) {
                        galleryItemHolder.topDivider.setVisibility(View.GONE);
                    } else {
                        galleryItemHolder.topDivider.setVisibility(View.VISIBLE);
                    }

                    if (isGalleryLastPosition(position)) {
                        galleryItemHolder.bottomDivider.setVisibility(View.VISIBLE);
                    } else {
                        galleryItemHolder.bottomDivider.setVisibility(View.GONE);
                    }

                    galleryItemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Gallery.start(home, gallery.getName());
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Rows are the optional strip, two headers, and each group's size or 1 for its empty row.
        // With galleryPosition 0, 2 premium and 0 pro this is 1 + 2 + 2 + 1 = 6.
        int count = 0;
        if (galleryPosition == 0) {
            count++;
        }
        count += 2; // 2 headers

        if (galleryView.getPremiumGalleries().size() > 0) {
            count += galleryView.getPremiumGalleries().size();
        } else {
            count++;
        }

        if (galleryView.getProGalleries().size() > 0) {
            count += galleryView.getProGalleries().size();
        } else {
            count++;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Position 0 is the strip only when galleryPosition is 0; otherwise there is no shift and
        // position 0 is the premium header.
        if (position == 0 && galleryPosition == 0) {
            viewType = GalleryViewType.HORIZONTAL.ordinal();
        } else {
            if (galleryPosition == 0) {
                position--;
            }
            // The pro header follows max(premium size, 1) rows after the premium header: index 2
            // when premium is empty, size + 1 otherwise.
            int secondHeaderPosition = galleryView.getPremiumGalleries().size() == 0 ? galleryView.getPremiumGalleries().size() + 2 : galleryView.getPremiumGalleries().size() + 1;

            if (position == 0 || position == secondHeaderPosition) {
                viewType = GalleryViewType.GALLERY_HEADER.ordinal();
            } else if ((position == 1 && galleryView.getPremiumGalleries().size() == 0) || (position == secondHeaderPosition + 1 && galleryView.getProGalleries().size() == 0)) {
                viewType = GalleryViewType.NO_ITEMS.ordinal();
            } else {
                viewType = GalleryViewType.GALLERY_ITEM.ordinal();
            }
        }

        return viewType;
    }

    /**
     * Works in unshifted positions, adding extra instead of decrementing the position.
     */
    private boolean isGalleryFirstPosition (int position) {
        int extra = 0;
        if (galleryPosition == 0) {
            extra++;
        }
        boolean isFirst = false;

        // An empty premium group still takes its empty-message row.
        if ((position == (extra + 1)) || (position == (extra + 1 + Math.max(galleryView.getPremiumGalleries().size(), 1) + 1))) {
            isFirst = true;
        }

        return isFirst;
    }

    private boolean isGalleryLastPosition (int position) {
        int extra = 0;
        if (galleryPosition == 0) {
            extra++;
        }
        boolean isLast = false;

        // The last premium item is extra + size; the last pro item is extra + max(premium, 1) + 1
        // + pro size. With extra 1, 2 premium and 3 pro, these are 3 and 7.
        if ((position == (galleryView.getPremiumGalleries().size() + extra)) || (position == (Math.max(galleryView.getPremiumGalleries().size(), 1) + extra + 1 + galleryView.getProGalleries().size()))) {
            isLast = true;
        }

        return isLast;
    }

    /**
     * Expects a gallery item row; the position is mapped to a list index by removing the strip,
     * header and empty rows before it.
     */
    private UserGallery getGallery (int position) {
        int extra = 0;
        if (galleryPosition == 0) {
            extra++;
        }
        UserGallery gallery = null;

        // Premium items occupy extra + 1 through extra + size.
        if (position < (extra + 1 + galleryView.getPremiumGalleries().size())) {
            gallery = galleryView.getPremiumGalleries().get(position - extra - 1);
        } else if (position < (extra + 1 + (galleryView.getPremiumGalleries().size() == 0 ? galleryView.getPremiumGalleries().size() + 1 : galleryView.getPremiumGalleries().size()) + 1 + galleryView.getProGalleries().size())) {
            gallery = galleryView.getProGalleries().get(position - extra - 1 - (galleryView.getPremiumGalleries().size() == 0 ? galleryView.getPremiumGalleries().size() + 1 : galleryView.getPremiumGalleries().size()) - 1);
        }

        return gallery;
    }

    private boolean isPremiumNoGalleryItem(int position) {
        int extra = 0;
        if (galleryPosition == 0) {
            extra++;
        }
        // The premium empty row is the first slot after the premium header and exists only when
        // there are no premium galleries.
        return position == (extra + 1) && galleryView.getPremiumGalleries().size() == 0;
    }

    private boolean isProNoGalleryItem(int position) {
        int extra = 0;
        if (galleryPosition == 0) {
            extra++;
        }
        // Pro size is not checked here; the caller asks only for NO_ITEMS rows. Empty premium puts
        // the pro empty row at extra + 3, otherwise at extra + premium size + 2: with extra 1 and
        // 2 premium, position 5.
        return (galleryView.getPremiumGalleries().size() == 0) ? position == (extra + 1 + galleryView.getPremiumGalleries().size() + 2) : position == (extra + galleryView.getPremiumGalleries().size() + 2);
    }

    private boolean isPremiumGalleryHeader(int position) {
        if (galleryPosition == 0) {
            position--;
        }
        return (position == 0);
    }

    /**
     * Uses the same shift and header index as getItemViewType, so the two stay in step.
     */
    private boolean isProGalleryHeader(int position) {
        if (galleryPosition == 0) {
            position--;
        }

        int secondHeaderPosition = galleryView.getPremiumGalleries().size() == 0 ? galleryView.getPremiumGalleries().size() + 2 : galleryView.getPremiumGalleries().size() + 1;
        return position == secondHeaderPosition;
    }

    static class HorizontalListViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.home_horizontal_view_recyclerview)
        RecyclerView recyclerView;
        @InjectView(R.id.home_horizontal_view_parentlayout)
        RelativeLayout parentView;

        HorizontalListViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    static class GalleryHeaderViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.home_gallery_header_textview)
        TextView headerTextView;

        GalleryHeaderViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    static class GalleryItemViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.home_gallery_item_gallery_name)
        TextView galleryName;
        @InjectView(R.id.home_gallery_item_owner_name)
        TextView ownerName;
        @InjectView(R.id.home_gallery_item_top_divider)
        View topDivider;
        @InjectView(R.id.home_gallery_item_bottom_divider)
        View bottomDivider;

        GalleryItemViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    static class NoItemViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.home_no_gallery_item_textview)
        TextView titleTextView;

        NoItemViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Sets only the right offset, so tiles are spaced horizontally and the last tile also gets a
     * trailing gap.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = space;
        }
    }

    /**
     * Constants are used by ordinal as view types, so declaration order fixes the int each type
     * gets.
     */
    private enum GalleryViewType {
        HORIZONTAL (0),
        GALLERY_HEADER(1),
        NO_ITEMS(2),
        GALLERY_ITEM(3);

        private final int value;

        GalleryViewType (int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
