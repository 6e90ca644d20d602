/*
 * Lets the user pick videos from a database-backed grid in tap order, then preview or share them,
 * merging several picks into one new file first. Grid taps go through onItemClick, which keeps the
 * ordered id list selectedItems and a running duration total, then refreshes the grid cursor, the
 * horizontal strip of picks and the animated footers through updateSelectedItems. Preview and
 * share reuse the last merged file when the selection equals prevEncodedItems in the same order;
 * otherwise they run MergeFiles with a callback that stores the result through doAfterMerge. An
 * edit mode, toggled from a button or an action bar item, skips the selection limits and shows a
 * delete bar instead. The database is opened in initUI and closed, with the cursor, in
 * onDestroyView.
 */
package com.zalbeVio.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbeVio.Gallery;
import com.zalbeVio.Constants;
import com.zalbeVio.R;
import com.zalbeVio.ShareActivity;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.interfaces.PlayVideoInterface;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.nativeCodeHelper.MergeFiles;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.MD5;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class ShareFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        PlayVideoInterface, MenuItem.OnMenuItemClickListener {

    /**
     * Cached in onCreate and used as the context for dialogs, merges, launches and adapters.
     */
    private AppCompatActivity activity;
    /**
     * Created in onCreate but only opened in initUI; every id lookup, soft delete and fingerprint
     * search goes through it.
     */
    private DBHelper dbHelper;
    /**
     * Current result of getAllExceptDelete that backs the grid adapter; replaced in
     * updateVideoSqliteAdapter and closed in onDestroyView.
     */
    private Cursor cursor;
    private GridView gridView;
    /**
     * Footer holding the preview and share buttons; it counts as shown at translationY 0 and as
     * hidden when moved down by its height.
     */
    private View previewShareButton;
    private TwoWayView horizontalListView;
    private View horizontalListLayout;
    /**
     * Ids in the order they were tapped. The order sets the number badge on each grid cell and the
     * order of the merge input. onItemClick removes an id that is already present, so an id
     * appears at most once.
     */
    private final ArrayList<Long> selectedItems = new ArrayList<Long>();
    /**
     * Copy of the selection last handed to MergeFiles, paired with prevVideoFilePath so that a
     * repeat tap with the same ordered selection reuses the merged file instead of merging again.
     */
    private final ArrayList<Long> prevEncodedItems = new ArrayList<Long>();

    /**
     * Path of the last merged file, or of the single video last previewed or shared; set to null
     * when a merge result is not kept and no stored video has the same fingerprint.
     */
    private String prevVideoFilePath = null;

    /**
     * Each indicator is shown at translationX 0 and hidden when moved off by its own width (left
     * goes negative, right goes positive); onScroll compares against exactly these two values.
     */
    private View moreItemsLeftIndicator;
    private View moreItemsRightIndicator;
    /**
     * Selection count limit, only checked outside edit mode.
     */
    private static final short MAX_SELECTION_NUMBER = 8;
    /**
     * 10 * 60 * 1000 = 600000 ms, so ten minutes of total selected duration.
     */
    private static final long MAX_SELECTION_DURATION = 10 * 60 *1000; // In ms
    /**
     * In edit mode taps pick videos for deletion: the count and duration limits are skipped, the
     * strip is not refreshed, the footer is the delete bar and badges show a check mark.
     */
    private boolean isEditMode = false;
    private View deleteLayout;
    private TextView editButton;
    private TextView editTextView;
    private MenuItem editMenuItem;

    /**
     * Sum of getDuration over selectedItems, changed by each add and remove in onItemClick and
     * reset to 0 wherever the selection is cleared.
     */
    private long totalSelectedDuration = 0;
    /**
     * Last PlayVideo started by a preview; handed out by getPlayVideoFragment.
     */
    private PlayVideo playVideoFragment;
    /**
     * Read in onPrepareOptionsMenu to hide the edit action item.
     */
    public boolean isEditButtonHidden = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        dbHelper = new DBHelper(getActivity());
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called,
        // and the edit action view never gets its listener.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    /**
     * Finds the views, resets the selection, wires the click listeners, opens the database and
     * attaches both adapters. The strip adapter starts on an empty list that updateHorizontalList
     * refills later.
     */
    private void initUI(View view) {
        gridView = (GridView) view.findViewById(R.id.share_grid_view);
        previewShareButton = view.findViewById(R.id.preview_share_button);
        horizontalListView = (TwoWayView) view.findViewById(R.id.horizontal_list_view);
        horizontalListLayout = view.findViewById(R.id.share_item_horizontal_list_layout);
        moreItemsLeftIndicator = view.findViewById(R.id.more_items_left_indicator);
        moreItemsRightIndicator = view.findViewById(R.id.more_items_right_indicator);
        deleteLayout = view.findViewById(R.id.delete_layout);
        editButton = (TextView) view.findViewById(R.id.edit_videos);
        // The fields outlive the view, so a recreated view starts with no selection and a zero
        // total to match its fresh grid.
        selectedItems.clear();
        totalSelectedDuration = 0;
        gridView.setOnItemClickListener(this);
        view.findViewById(R.id.delete_button).setOnClickListener(this);
        editButton.setOnClickListener(this);
        view.findViewById(R.id.preview_button).setOnClickListener(this);
        view.findViewById(R.id.share_button).setOnClickListener(this);

		/* Initialize database */
        dbHelper.open();
        cursor = dbHelper.getAllExceptDelete();
        Log.d("Cursor size : " + cursor.getCount());
        // VideoSqliteAdapter's constructor reads the cursor field, so the field has to be assigned
        // before this line.
        gridView.setAdapter(new VideoSqliteAdapter(activity));
        // Passing true makes strip items take their width from a grid cell and never show a
        // selection badge.
        horizontalListView.setAdapter(new VideoViewAdapter(activity, R.layout.share_item, new ArrayList<ZalbeVio>(), true));
        horizontalListView.setHorizontalScrollBarEnabled(false);
        horizontalListView.setVerticalScrollBarEnabled(false);

        horizontalListView.setOnScrollListener(new TwoWayView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(TwoWayView twoWayView, int scrollState) {
            }

            @Override
            public void onScroll(TwoWayView twoWayView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The start is reached when the first visible position is 0 and that child's left
                // edge is at 0, or no child exists there. The indicator is only hidden when fully
                // shown (translation 0) and only shown when fully hidden (translation equal to its
                // width), so one that is mid-animation is not restarted on every scroll event.
                if (firstVisibleItem <= 0 && (horizontalListView.getChildAt(firstVisibleItem) == null || horizontalListView.getChildAt(firstVisibleItem).getLeft() == 0)) {
                    if (moreItemsLeftIndicator.getTranslationX() == 0)
                        hideMoreLeftIndicator();
                } else {
                    if (Math.abs(moreItemsLeftIndicator.getTranslationX()) == moreItemsLeftIndicator.getWidth())
                        showMoreLeftIndicator();
                }
                // getChildAt counts from the first visible item, so totalItemCount -
                // firstVisibleItem - 1 is the child index of the last item; for 5 items with the
                // first visible at 2 that is index 2, which is item 4. The end is reached when
                // that child's right edge fits inside the list width.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && (horizontalListView.getChildAt(totalItemCount - firstVisibleItem - 1) == null || horizontalListView.getChildAt(totalItemCount - firstVisibleItem - 1).getRight() <= horizontalListView.getWidth())) {
                    if (moreItemsRightIndicator.getTranslationX() == 0)
                        hideMoreRightIndicator();
                } else {
                    if (Math.abs(moreItemsRightIndicator.getTranslationX()) == moreItemsRightIndicator.getWidth())
                        showMoreRightIndicator();
                }
            }
        });
    }

    /**
     * Looks each selected id up in the database, keeping tap order; the result is both the merge
     * input and the contents of the strip.
     */
    private ArrayList<ZalbeVio> getSelectedVideoFileInfoList() {
        ArrayList<ZalbeVio> zalbeVioList = new ArrayList<ZalbeVio>();

        for (long id : selectedItems) {
            zalbeVioList.add(dbHelper.getSPFromId(id));
        }
        return zalbeVioList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes rows of the adapter's current cursor, which
        // updateVideoSqliteAdapter swaps after each change.
        Cursor c = ((VideoSqliteAdapter) parent.getAdapter()).getCursor();
        c.moveToPosition(position);
        ZalbeVio zalbeVio = ZalbeVio.getFromCursor(c, getActivity());

        boolean isAdded = false;

        if (selectedItems.contains(zalbeVio.getId())) {
            // add compiles only if getId yields a long, so this call matches remove(Object) and
            // removes by value, not by index.
            selectedItems.remove(zalbeVio.getId());
            totalSelectedDuration -= zalbeVio.getDuration();
            Log.d("Total selected duration : " + totalSelectedDuration);
        }
        else {
            if (selectedItems.size() >= MAX_SELECTION_NUMBER && !isEditMode) {
                AlertDialogHelper.showAlertDialog(activity, null, getString(R.string.error_share_max_number), false);
                return;
            }
            long selectedVideoDuration = zalbeVio.getDuration();
            if (selectedItems.size() >= 1 && totalSelectedDuration + selectedVideoDuration > MAX_SELECTION_DURATION && !isEditMode) {
                AlertDialogHelper.showAlertDialog(activity, null, getString(R.string.error_share_max_duration), false);
                return;
            }
            isAdded = true;
            selectedItems.add(zalbeVio.getId());
            totalSelectedDuration += selectedVideoDuration;

            Log.d("Total selected duration : " + totalSelectedDuration);
        }

        // Requerying redraws every cell, which renumbers the badges after a removal; in edit mode
        // the strip is left as it was.
        updateVideoSqliteAdapter();
        if (!isEditMode)
            ((VideoViewAdapter) horizontalListView.getAdapter()).updateHorizontalList();
        // Moves the strip to its end so the newest pick is in view.
        if (isAdded)
            horizontalListView.setSelection(horizontalListView.getAdapter().getCount());

        updateSelectedItems();
    }

    /**
     * Chooses which footers should be visible from the selection size. In normal mode 0 hides the
     * strip and the buttons, 1 shows the buttons with the strip hidden, and 2 or more also shows
     * the strip. Each translation test keeps an animation from running for a panel already in the
     * target state. In edit mode only the delete bar follows the count.
     */
    private void updateSelectedItems() {
        if (isEditMode) {
            if (selectedItems.size() > 0)
                showDeleteButton();
            else
                hideDeleteButton();
        }
        else {
            if (selectedItems.size() > 0) { // Normal mode
                if (selectedItems.size() == 1) {
                    if (horizontalListLayout.getTranslationY() == 0)
                        hideHorizontalListLayout();
                    if (previewShareButton.getTranslationY() > 0)
                        showShareAndPreviewButton();
                } else if (selectedItems.size() > 1 && horizontalListLayout.getTranslationY() > 0) {
                    showHorizontalListLayout();
                }
            } else {
                if (horizontalListLayout.getTranslationY() == 0)
                    hideHorizontalListLayout();
                if (previewShareButton.getTranslationY() == 0)
                    hideShareAndPreviewButton();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when Common reports the fragment as not in a usable state.
        if (!Common.isFragmentInLegalStateForActions(this))
            return;
        switch (v.getId()) {
            // The layout's edit button and the action bar item's text view share one handler.
            case R.id.edit_videos:
            case R.id.action_bar_common_text:
                handleEditButtonClick();
                break;
            case R.id.preview_button:
                // Several picks need one merged file. The selection is copied into
                // prevEncodedItems before the merge starts, and a new unique path is chosen each
                // time, so an older merged file is not overwritten. Without enough free storage
                // only a toast appears and no merge runs.
                if (selectedItems.size() > 1) {
                    if (selectedItems.size() == prevEncodedItems.size() && isArrayListEqual(selectedItems, prevEncodedItems)) {
                        playVideoFragment = PlayVideo.startWithPathFromActivity(activity, prevVideoFilePath);
                        return; // Already encoded
                    }
                    prevEncodedItems.clear();
                    prevEncodedItems.addAll(selectedItems);
                    prevVideoFilePath = FileUtils.getFilePath(activity, Constants.VIDEO_FILE_NAME + FileUtils.getFileUniqueIdentifier() +
                            Constants.VIDEO_FILE_EXTENSION);
                    if (FileUtils.isMinimumSpaceAvailable(activity)) {
                        new MergeFiles(activity, getSelectedVideoFileInfoList(),
                                prevVideoFilePath, doAfterMergePreview).execute();
                    } else {
                        Common.showNotEnoughStorageSpaceToast(activity);
                    }
                } else {
                    // A single pick plays its stored file directly, with no merge;
                    // prevEncodedItems is left unchanged.
                    prevVideoFilePath = dbHelper.getSPFromId(selectedItems.get(0)).getFile().getAbsolutePath();
                    playVideoFragment = PlayVideo.startWithPathFromActivity(activity, prevVideoFilePath);
                }
                break;
            case R.id.share_button:
                // Same caching and merge steps as preview, but the callback opens ShareActivity.
                if (selectedItems.size() > 1) {
                    if (selectedItems.size() == prevEncodedItems.size() && isArrayListEqual(selectedItems, prevEncodedItems)) {
                        ShareActivity.start(activity, prevVideoFilePath);
                        return; // Already encoded
                    }
                    prevEncodedItems.clear();
                    prevEncodedItems.addAll(selectedItems);
                    prevVideoFilePath = FileUtils.getFilePath(activity, Constants.VIDEO_FILE_NAME + FileUtils.getFileUniqueIdentifier() +
                            Constants.VIDEO_FILE_EXTENSION);
                    if (FileUtils.isMinimumSpaceAvailable(activity)) {
                        new MergeFiles(activity, getSelectedVideoFileInfoList(),
                                prevVideoFilePath, doAfterMergeShare).execute();
                    } else {
                        Common.showNotEnoughStorageSpaceToast(activity);
                    }
                } else {
                    prevVideoFilePath = dbHelper.getSPFromId(selectedItems.get(0)).getFile().getAbsolutePath();
                    ShareActivity.start(activity, prevVideoFilePath);
                }
                break;
            case R.id.delete_button:
                // After confirmation each selected video's file is deleted and its row is marked
                // with tempDelete, then the selection and total are reset. prevEncodedItems is
                // cleared too, so a later selection never matches a merged file built from the
                // removed videos.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.are_you_sure))
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // continue with delete
                                        for (long id : selectedItems) {
                                            File file = dbHelper.getSPFromId(id).getFile();
                                            ZalbeVio.deleteFile(file, activity);
                                            dbHelper.tempDelete(id);
                                        }
                                        prevEncodedItems.clear();
                                        selectedItems.clear();
                                        totalSelectedDuration = 0;
                                        updateVideoSqliteAdapter();
                                        ((VideoViewAdapter) horizontalListView.getAdapter()).updateHorizontalList();
                                        updateSelectedItems();
                                    }
                                })
                        .setNegativeButton(getString(android.R.string.cancel),
                                null)
                        .create()
                        .show();
                break;
        }
    }

    /**
     * Requeries and swaps the grid's cursor; CursorAdapter.changeCursor closes the previous
     * cursor, so the field always holds the open one.
     */
    private void updateVideoSqliteAdapter() {
        cursor = dbHelper.getAllExceptDelete();
        ((VideoSqliteAdapter) gridView.getAdapter()).changeCursor(cursor);
        ((VideoSqliteAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Plain toggle, used by the edit button, the action view text and the menu item.
     */
    public void handleEditButtonClick() {
        handleEditButtonClick(false);
    }

    public void handleEditButtonClick(boolean isForceDisableEdit) {
        // Forcing clears edit mode up front, and the branches below then always take the "switch
        // back to Edit" path. The delete bar of a selection in edit mode goes with it.
        if (isForceDisableEdit) {
            if (isEditMode && selectedItems.size() > 0)
                hideDeleteButton();
            isEditMode = false;
        }

            // When the host is Gallery with its start drawer open, the toggle is passed to
            // editNavigationDrawer instead of changing this fragment's edit mode.
            boolean isDrawerOpen = false;
            Gallery galleryActivity = null;
            if (getActivity() instanceof Gallery) {
                galleryActivity = (Gallery) getActivity();
                isDrawerOpen = galleryActivity.drawerLayout.isDrawerOpen(Gravity.START);
            }

            // Every real toggle drops the selection, because a selection means numbered share
            // picks in one mode and delete picks in the other.
            if (!isDrawerOpen) {
                selectedItems.clear();
                totalSelectedDuration = 0;
                updateVideoSqliteAdapter();
                ((VideoViewAdapter) horizontalListView.getAdapter()).updateHorizontalList();
                updateSelectedItems();
            }

            // The current label decides the direction: while no menu item has been captured it is
            // the edit button's text, afterwards the menu item's title. A label equal to the edit
            // string enters edit mode and switches the labels to done; a label equal to done, or
            // any forced call, leaves it.
            if (editMenuItem == null) {
                if (editButton.getText().equals(getString(R.string.edit)) && !isForceDisableEdit) {
                    if (editTextView != null)
                        editTextView.setText(getString(R.string.done));
                    editButton.setText(getString(R.string.done));
                    if (!isDrawerOpen) {
                        isEditMode = true;
                    } else {
                        if (galleryActivity != null)
                            galleryActivity.editNavigationDrawer(true);
                    }
                } else if (editButton.getText().equals(getString(R.string.done)) || isForceDisableEdit) {
                    if (editTextView != null)
                        editTextView.setText(getString(R.string.edit));
                    editButton.setText(getString(R.string.edit));
                    if (!isDrawerOpen) {
                        isEditMode = false;
                    } else {
                        if (galleryActivity != null)
                            galleryActivity.editNavigationDrawer(false);
                    }
                }
            } else {
                if (editMenuItem.getTitle().equals(getString(R.string.edit)) && !isForceDisableEdit) {
                    if (editTextView != null)
                        editTextView.setText(getString(R.string.done));
                    editMenuItem.setTitle(getString(R.string.done));
                    if (!isDrawerOpen) {
                        isEditMode = true;
                    } else {
                        if (galleryActivity != null)
                            galleryActivity.editNavigationDrawer(true);
                    }

                } else if (editMenuItem.getTitle().equals(getString(R.string.done)) || isForceDisableEdit) {
                    if (editTextView != null)
                        editTextView.setText(getString(R.string.edit));
                    editMenuItem.setTitle(getString(R.string.edit));
                    if (!isDrawerOpen) {
                        isEditMode = false;
                    } else {
                        if (galleryActivity != null)
                            galleryActivity.editNavigationDrawer(false);
                    }
                }
            }
    }

    /**
     * True only when both lists have the same size and every item sits at the same index in both;
     * [3, 7] against [7, 3] gives indexOf(3) as 1 and 0, so false. The parameters shadow the
     * fields of the same names.
     */
    private boolean isArrayListEqual(ArrayList<Long> selectedItems, ArrayList<Long> prevEncodedItems) {
        if (selectedItems.size() == prevEncodedItems.size()) {
            for (long item : selectedItems) {
                if (prevEncodedItems.indexOf(item) != selectedItems.indexOf(item))
                    return false;
            }
        } else
            return false;
        return true;
    }

    /**
     * Given to MergeFiles and run after the merge; plays the result only if the fragment is still
     * usable and doAfterMerge left a path.
     */
    private Runnable doAfterMergePreview = new Runnable() {
        @Override
        public void run() {
            doAfterMerge();
            if (Common.isFragmentInLegalStateForActions(ShareFragment.this) && prevVideoFilePath != null)
                playVideoFragment = PlayVideo.startWithPathFromActivity(activity, prevVideoFilePath);
        }
    };
    /**
     * Given to MergeFiles for share; opens ShareActivity with whatever path doAfterMerge left, if
     * any.
     */
    private Runnable doAfterMergeShare = new Runnable() {
        @Override
        public void run() {
            doAfterMerge();
            if (prevVideoFilePath != null) {
                ShareActivity.start(activity, prevVideoFilePath);
            }
        }
    };

    /**
     * Stores the merged file as a new video through ZalbeVio.save, using the file's last modified
     * time. When save returns false the merged file is removed and prevVideoFilePath points at the
     * stored video with the same MD5, or becomes null. The grid is then requeried and scrolled to
     * its last cell.
     */
    private void doAfterMerge() {
        File mergedFile = new File(prevVideoFilePath);
        if (!ZalbeVio.save(mergedFile, mergedFile.lastModified(), activity, dbHelper)) {
            // Duplicate saving, or a failed merge: then nothing is played or shared, and the next
            // tap merges again.
            ZalbeVio zalbeVio = dbHelper.getSPByFingerPrint(MD5.calculateMD5(new File(prevVideoFilePath)));
            FileUtils.deleteFile(prevVideoFilePath);
            prevVideoFilePath = zalbeVio == null ? null : zalbeVio.getFile().getAbsolutePath();
            if (zalbeVio == null)
                prevEncodedItems.clear();
        }
        updateVideoSqliteAdapter();
        gridView.smoothScrollToPosition(gridView.getAdapter().getCount() - 1);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean isMenuItemHandled = true;
        switch (item.getItemId()) {
            case R.id.menu_share_edit:
                handleEditButtonClick();
                break;
            default:
                isMenuItemHandled = false;
        }
        return isMenuItemHandled;
    }

    /**
     * Every footer animation calls this at its start and addClickListenerToEditButton in
     * onAnimationEnd, so edit taps on the button or the captured menu item are ignored while a
     * panel is moving and the grid margin is about to change.
     */
    private void removeClickListenerFromEditButton() {
        editButton.setOnClickListener(null);
        if (editMenuItem != null)
            editMenuItem.setOnMenuItemClickListener(null);
    }

    private void addClickListenerToEditButton() {
        editButton.setOnClickListener(this);
        if (editMenuItem != null)
            editMenuItem.setOnMenuItemClickListener(this);
    }

    /**
     * Slides the footer to translationY 0, then grows the grid's bottom margin by the footer
     * height so the last grid row is not covered.
     */
    private void showShareAndPreviewButton() {
        removeClickListenerFromEditButton();
        ObjectAnimator oaToShowShareAndPreviewButton = ObjectAnimator.ofFloat(previewShareButton, "translationY", 0);
        oaToShowShareAndPreviewButton.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                        layoutParams.rightMargin, layoutParams.bottomMargin + previewShareButton.getHeight());
                gridView.setLayoutParams(layoutParams);
                addClickListenerToEditButton();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        oaToShowShareAndPreviewButton.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        oaToShowShareAndPreviewButton.start();
    }

    /**
     * Animates only when the bar is not already at 0; once shown, the grid's bottom margin grows
     * by the bar's height.
     */
    private void showDeleteButton() {
        if (deleteLayout.getTranslationY() != 0) {
            removeClickListenerFromEditButton();
            ObjectAnimator oaToShowDeleteButton = ObjectAnimator.ofFloat(deleteLayout, "translationY", 0);
            oaToShowDeleteButton.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                            layoutParams.rightMargin, layoutParams.bottomMargin + deleteLayout.getHeight());
                    gridView.setLayoutParams(layoutParams);
                    addClickListenerToEditButton();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            oaToShowDeleteButton.setDuration(Constants.FOOTER_ANIMATION_DURATION);
            oaToShowDeleteButton.start();
        }
    }

    /**
     * Slides the footer down by its own height and then takes that height back off the grid's
     * bottom margin.
     */
    private void hideShareAndPreviewButton() {
        removeClickListenerFromEditButton();
        ObjectAnimator oaToHideShareAndPreviewButton = ObjectAnimator.ofFloat(previewShareButton, "translationY", previewShareButton.getHeight());
        oaToHideShareAndPreviewButton.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                        layoutParams.rightMargin, layoutParams.bottomMargin - previewShareButton.getHeight());
                gridView.setLayoutParams(layoutParams);
                addClickListenerToEditButton();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        oaToHideShareAndPreviewButton.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        oaToHideShareAndPreviewButton.start();
    }

    /**
     * Slides the bar down by its height; afterwards the grid's bottom margin is set to 0 rather
     * than reduced.
     */
    private void hideDeleteButton() {
        removeClickListenerFromEditButton();
        ObjectAnimator oaToHideDeleteButton = ObjectAnimator.ofFloat(deleteLayout, "translationY", deleteLayout.getHeight());
        oaToHideDeleteButton.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                        layoutParams.rightMargin, 0);
                gridView.setLayoutParams(layoutParams);
                addClickListenerToEditButton();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        oaToHideDeleteButton.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        oaToHideDeleteButton.start();
    }

    /**
     * Sizes the strip to one grid cell's height plus 30 dp, places it below the screen by that
     * cell height plus 93 dp, then slides it up to 0. It reads the first laid-out grid cell, and
     * at the end adds the strip height to the grid's bottom margin.
     */
    private void showHorizontalListLayout() {
        removeClickListenerFromEditButton();
        ViewGroup.LayoutParams layoutParams = horizontalListLayout.getLayoutParams();
        layoutParams.height = (int) (gridView.getChildAt(0).getHeight() + getResources().getDimension(R.dimen.margin_30_dp));
        horizontalListLayout.setLayoutParams(layoutParams);
        horizontalListLayout.setTranslationY(gridView.getChildAt(0).getHeight() + getResources().getDimension(R.dimen.margin_93_dp));
        ObjectAnimator oaToShowHorizontalListLayout = ObjectAnimator.ofFloat(horizontalListLayout, "translationY", 0);
        oaToShowHorizontalListLayout.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                        layoutParams.rightMargin, layoutParams.bottomMargin + horizontalListLayout.getHeight());
                gridView.setLayoutParams(layoutParams);
                addClickListenerToEditButton();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        oaToShowHorizontalListLayout.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        oaToShowHorizontalListLayout.start();
    }

    private void hideHorizontalListLayout() {
        removeClickListenerFromEditButton();
        // The strip moves down by its own height plus the footer's height, and its height then
        // comes off the grid's bottom margin.
        ObjectAnimator oaToHideHorizontalListLayout = ObjectAnimator.ofFloat(horizontalListLayout, "translationY", horizontalListLayout.getHeight() + previewShareButton.getHeight());
        oaToHideHorizontalListLayout.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                        layoutParams.rightMargin, layoutParams.bottomMargin - horizontalListLayout.getHeight());
                gridView.setLayoutParams(layoutParams);
                addClickListenerToEditButton();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        oaToHideHorizontalListLayout.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        oaToHideHorizontalListLayout.start();
    }

    /**
     * The four indicator helpers animate only translationX and leave click handling alone, unlike
     * the footer animations.
     */
    private void showMoreRightIndicator() {
        ObjectAnimator oaToShowMoreRightIndicator = ObjectAnimator.ofFloat(moreItemsRightIndicator, "translationX", 0);
        oaToShowMoreRightIndicator.setDuration(Constants.SHARE_MORE_ITEMS_INDICATOR_ANIM_DURATION);
        oaToShowMoreRightIndicator.start();
    }

    private void hideMoreRightIndicator() {
        ObjectAnimator oaToHideMoreRightIndicator = ObjectAnimator.ofFloat(moreItemsRightIndicator, "translationX", moreItemsRightIndicator.getWidth());
        oaToHideMoreRightIndicator.setDuration(Constants.SHARE_MORE_ITEMS_INDICATOR_ANIM_DURATION);
        oaToHideMoreRightIndicator.start();
    }

    private void showMoreLeftIndicator() {
        ObjectAnimator oaToShowMoreLeftIndicator = ObjectAnimator.ofFloat(moreItemsLeftIndicator, "translationX", 0);
        oaToShowMoreLeftIndicator.setDuration(Constants.SHARE_MORE_ITEMS_INDICATOR_ANIM_DURATION);
        oaToShowMoreLeftIndicator.start();
    }

    private void hideMoreLeftIndicator() {
        ObjectAnimator oaToHideMoreLeftIndicator = ObjectAnimator.ofFloat(moreItemsLeftIndicator, "translationX", -moreItemsLeftIndicator.getWidth());
        oaToHideMoreLeftIndicator.setDuration(Constants.SHARE_MORE_ITEMS_INDICATOR_ANIM_DURATION);
        oaToHideMoreLeftIndicator.start();
    }

    /**
     * Returns the PlayVideo from the most recent preview, or null if none has been started.
     */
    public PlayVideo getPlayVideoFragment() {
        return playVideoFragment;
    }

    @Override
    public void hideBackGroundView() {
        gridView.setVisibility(View.INVISIBLE);
        previewShareButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showBackGroundView() {
        gridView.setVisibility(View.VISIBLE);
        previewShareButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_share_edit);
        menuItem.setVisible(!isEditButtonHidden);
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.menu_share_edit);
        editTextView = (TextView) menuItem.getActionView().findViewById(R.id.action_bar_common_text);
        editTextView.setText(getString(R.string.edit));
        editTextView.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemHandled = false;
        switch (item.getItemId()) {
            case R.id.menu_share_edit:
                if (editMenuItem == null) {
                    editMenuItem = item;
                    editMenuItem.setOnMenuItemClickListener(this);
                    handleEditButtonClick(); // First time
                }
                isItemHandled = true;
                break;
        }

        if (! isItemHandled)
            isItemHandled = super.onOptionsItemSelected(item);
        return isItemHandled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dbHelper.close();
        cursor.close();
    }

    /**
     * Grid adapter over the cursor field, built with automatic requery on. bindView checks that
     * the video's file exists and can be read; if not, it marks the row with tempDelete and leaves
     * the cell unbound.
     */
    private class VideoSqliteAdapter extends CursorAdapter {

        public VideoSqliteAdapter(Context context) {
            super(context, cursor, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View retView = inflater.inflate(R.layout.share_item, viewGroup, false);
            // Grid cells pass false, so they may show the selection badge and keep their layout
            // width.
            VideoGridItemHolder holder = new VideoGridItemHolder(retView, false);
            retView.setTag(holder);
            return retView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            VideoGridItemHolder holder = (VideoGridItemHolder) view.getTag();
            ZalbeVio zalbeVio = ZalbeVio.getFromCursor(cursor, getActivity());

            if (zalbeVio.getFile() == null || ! zalbeVio.getFile().exists() || ! zalbeVio.getFile().canRead()) {
                dbHelper.tempDelete(zalbeVio.getId());
                return;
            }
            holder.setup(zalbeVio);
        }
    }

    /**
     * Strip adapter. The list given to super is the same object kept in speakingPhotos, so
     * updateHorizontalList changes what ArrayAdapter counts and shows, in tap order.
     */
    private class VideoViewAdapter extends ArrayAdapter<ZalbeVio> {
        private final List<ZalbeVio> speakingPhotos;
        private final boolean isHorizontalList;

        public VideoViewAdapter(Context context, int textViewResourceId, List<ZalbeVio> objects, boolean isHorizontalList) {
            super(context, textViewResourceId, objects);
            this.speakingPhotos = objects;
            this.isHorizontalList = isHorizontalList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view and its holder when one is passed in, and otherwise inflates
            // a new item with a fresh holder.
            View view = convertView;

            VideoGridItemHolder holder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.share_item, parent, false);
                holder = new VideoGridItemHolder(view, isHorizontalList);
                view.setTag(holder);
            } else {
                holder = (VideoGridItemHolder) view.getTag();
            }

            ZalbeVio zalbeVio = speakingPhotos.get(position);
            holder.setup(zalbeVio);

            return view;
        }

        public void updateHorizontalList() {
            speakingPhotos.clear();
            speakingPhotos.addAll(getSelectedVideoFileInfoList());
            notifyDataSetChanged();
        }
    }

    /**
     * Caches one item's subviews and binds a video to them; isHorizontalList tells strip items,
     * which never show a badge, from grid cells.
     */
    private class VideoGridItemHolder {
        private boolean isHorizontalList;
        private TextView thumbnailTextView;
        private TextView videoDurationTextView;
        private View selectedBgColor;
        private ImageView thumbnailImage;

        public VideoGridItemHolder(View view, boolean isHorizontalList) {
            initUI(view, isHorizontalList);
            this.isHorizontalList = isHorizontalList;
        }

        private void initUI(View v, boolean isHorizontalList) {
            thumbnailImage = (ImageView) v.findViewById(R.id.share_item_thumbnail);
            thumbnailTextView = (TextView) v.findViewById(R.id.share_item_textview);
            videoDurationTextView = (TextView) v.findViewById(R.id.video_duration);
            selectedBgColor = v.findViewById(R.id.share_item_faded_bg);

            // Strip items are one grid cell wide plus 5 dp, with 5 dp left and bottom padding;
            // this is only applied while the grid has a laid-out first child to measure.
            if (isHorizontalList && gridView.getChildAt(0) != null) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.width = gridView.getChildAt(0).getWidth() + (int) getResources().getDimension(R.dimen.margin_5_dp);
                v.setLayoutParams(layoutParams);
                v.setPadding((int) getResources().getDimension(R.dimen.margin_5_dp), 0, 0,
                        (int) getResources().getDimension(R.dimen.margin_5_dp));
            }
        }

        /**
         * Loads the thumbnail with Picasso and always sets the duration text. A selected grid cell
         * shows the faded overlay plus a badge: a check mark in edit mode, otherwise its 1-based
         * place in the selection, so the third id tapped shows "3". All other cells hide both.
         */
        public void setup(ZalbeVio zalbeVio) {
            Picasso.with(getActivity()).load(zalbeVio.getThumbImage()).into(thumbnailImage);
            if (selectedItems.contains(zalbeVio.getId()) && !isHorizontalList) {
                thumbnailTextView.setVisibility(View.VISIBLE);
                selectedBgColor.setVisibility(View.VISIBLE);
                if (isEditMode) {
                    thumbnailTextView.setBackgroundResource(R.drawable.button_check);
                    thumbnailTextView.setText("");
                } else {
                    thumbnailTextView.setText("" + (selectedItems.indexOf(zalbeVio.getId()) + 1));
                    thumbnailTextView.setBackgroundResource(R.drawable.button_selected);
                }
            } else {
                thumbnailTextView.setVisibility(View.INVISIBLE);
                selectedBgColor.setVisibility(View.INVISIBLE);
            }
            videoDurationTextView.setText(zalbeVio.getDurationString());
        }
    }
}
