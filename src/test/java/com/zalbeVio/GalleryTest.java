/*
 * Drives the gallery screens end to end under Robolectric. Before each test, a paid account signs
 * in through the real sign-in screen; it owns one gallery and belongs to two galleries owned by
 * another user, one of them tied to a corporation. Tests act through views, menu items and
 * dialogs, then poll the main looper until the list adapters or the in-process backend store show
 * the expected result. Some tests also change the store directly, for example to move a video to
 * another owner or grant admin rights, so that the app's next fetch sees the change.
 */
package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbeVio.fragments.GalleryFragment;
import com.zalbeVio.fragments.PlayVideo;
import com.zalbeVio.helpers.CacheHelper;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.models.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

public class GalleryTest extends AppTest {

    private Store.User ann;
    private Store.Gallery team;
    private Store.Gallery club;
    private Home home;

    /** A paid account that owns "Team", is a member of Bob's "Club" and of Acme's "Works". */
    @Before
    public void proUserWithGalleries() throws Exception {
        // The backend store lives for the whole class and is shared by every test. The nanoTime
        // suffix gives each run its own addresses, so no address is registered twice.
        ann = newUser("ann" + System.nanoTime() + "@example.test", "secret1");
        // The account type on the store's user is what the later checks rely on, such as "My
        // gallery" as the share target.
        ann.type = "ProUser";
        Store.User bob = newUser("bob" + System.nanoTime() + "@example.test", "secret1");
        team = newGallery(ann, "Team", "pro");
        club = newGallery(bob, "Club", "premium");
        club.members.add(ann.id);
        Store.Gallery works = newGallery(bob, "Works", "pro");
        // Setting a corporation on this gallery is what the dashboard's third page, titled with
        // it, depends on.
        works.corporation = "Acme";
        works.members.add(ann.id);
        home = signIn(ann.email, "secret1");
        // The title only starts with the first name once the profile has been fetched, so every
        // test begins on a loaded dashboard.
        waitFor(() -> home.getTitle().toString().startsWith("Ann"));
    }

    @Test
    public void homeShowsTheProfilesDashboardAndOpensAGallery() throws Exception {
        assertEquals("Ann's Dashboard", home.getTitle().toString());
        assertEquals(3, home.viewPager.getAdapter().getCount());
        assertEquals("Acme", home.viewPager.getAdapter().getPageTitle(2).toString());
        // The "my stuff" page fills asynchronously, so the test waits for the row before clicking
        // it.
        waitFor(() -> myStuffRow("Team") != null);
        myStuffRow("Team").performClick();
        Intent gallery = shadowOf(home).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        // Share opens the user's own gallery, "My gallery" for a paid account.
        click(home, R.id.home_share_button);
        assertEquals(home.getString(R.string.my_gallery), shadowOf(home).getNextStartedActivity().getStringExtra(".extra_gallery_name"));
    }

    @Test
    public void galleryListsItsVideosAndFiltersThem() throws Exception {
        upload(home, team.id, "Cats", "#cats");
        upload(home, team.id, "Dogs", "#dogs");
        // Moving the newer video to the other gallery's owner means it is no longer the signed-in
        // user's post, so "My posts" below keeps only Cats.
        backend.store.videos.get(backend.store.videos.size() - 1).userId = club.ownerId;
        final GalleryFragment fragment = openGallery("Team");
        final ListView list = fragment.getView().findViewById(R.id.gallery_videos_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The newer upload is listed first: Dogs at 0, Cats at 1.
        assertEquals("Dogs", title(list, 0));
        // A tapped #tag in a row filters the gallery by it.
        TextView tags = row(list, 1).findViewById(R.id.gallery_row_hashtags);
        ((android.text.Spanned) tags.getText()).getSpans(0, tags.length(), android.text.style.ClickableSpan.class)[0].onClick(tags);
        waitFor(() -> list.getAdapter().getCount() == 1 && title(list, 0).equals("Cats"));

        // Menu choices go straight to the fragment as RoboMenuItems carrying the item id and
        // title.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.filter_menu_my_posts).setTitle("My posts"));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Cats", title(list, 0));

        // With the tag item titled #dogs, the list narrows to Dogs alone.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.filter_menu_tag_1).setTitle("#dogs"));
        waitFor(() -> list.getAdapter().getCount() == 1 && title(list, 0).equals("Dogs"));

        // A pull-to-refresh fetches again, and the list still shows one row with the filter
        // active.
        fragment.onRefreshStarted(fragment.getView());
        waitFor(() -> list.getAdapter().getCount() == 1);

        // A row's share offers the apps in one chooser.
        row(list, 0).findViewById(R.id.gallery_row_share_button).performClick();
        Intent chooser = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent for the app's own posting activity.
        assertEquals(com.zalbeVio.utils.http.TwitterPost.class.getName(),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent().getClassName());
    }

    @Test
    public void playingARowLogsTheViewAndBackClosesThePlayer() throws Exception {
        upload(home, team.id, "Cats", "#cats");
        // The activity is kept here, not just its fragment, because the back presses below go to
        // it.
        final Gallery gallery = galleryActivity("Team");
        final GalleryFragment fragment = contentFragment(gallery);
        final ListView list = fragment.getView().findViewById(R.id.gallery_videos_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.gallery_row_thumbnail_image_overlay).performClick();
        // The player is added as a child fragment some time after the tap, so the test waits for
        // it.
        waitFor(() -> fragment.getPlayVideoFragment() != null && fragment.getPlayVideoFragment().isAdded());
        // The server counts the view after the tap, raising viewsCount on the newest stored video
        // from 0 to 1.
        waitFor(() -> backend.store.videos.get(backend.store.videos.size() - 1).viewsCount == 1);
        // Back with the player open removes it, leaves no child fragments, and keeps the gallery
        // open.
        gallery.onBackPressed();
        waitFor(() -> !fragment.getPlayVideoFragment().isAdded());
        assertTrue(fragment.getChildFragmentManager().getFragments().isEmpty());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void backInTheOwnGalleryAfterASharedOneFirstStopsItsVideo() throws Exception {
        // ffmpeg makes a one-second 160×120 red clip in the app's external files folder to act as
        // a recorded video.
        java.io.File video = make(new java.io.File(home.getExternalFilesDir(null), "zalbevio_red.mp4"), "color=c=red:s=160x120:d=1", "-c:v", "libopenh264");
        DBHelper db = new DBHelper(home);
        db.open();
        // Saving the clip through the app's model and DB helper gives the share grid one item.
        com.zalbeVio.models.ZalbeVio.save(video, 1000L, home, db);
        db.close();
        final Gallery gallery = galleryActivity("Club");
        ListView drawer = gallery.findViewById(R.id.gallery_left_drawer);
        // Drawer position 0 swaps the content frame to the share screen in place of the shared
        // gallery's list.
        drawer.performItemClick(null, 0, 0);
        waitFor(() -> gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_content_frame) instanceof com.zalbeVio.fragments.ShareFragment);
        final com.zalbeVio.fragments.ShareFragment share = (com.zalbeVio.fragments.ShareFragment) gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_content_frame);
        android.widget.GridView grid = share.getView().findViewById(R.id.share_grid_view);
        // performItemClick needs a view, so the adapter builds the first cell and passes it along
        // with that cell's id.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        click(gallery, R.id.preview_button);
        waitFor(() -> share.getPlayVideoFragment() != null && share.getPlayVideoFragment().isAdded());
        // Back must first close the preview player, leaving the action bar showing and the
        // activity running.
        gallery.onBackPressed();
        waitFor(() -> !share.getPlayVideoFragment().isAdded());
        assertTrue(gallery.getSupportActionBar().isShowing());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void deletingAVideoAsksThenReloadsTheList() throws Exception {
        upload(home, team.id, "Cats", "#cats");
        final GalleryFragment fragment = openGallery("Team");
        final ListView list = fragment.getView().findViewById(R.id.gallery_videos_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.gallery_row_delete_button).performClick();
        // The delete button only opens a confirmation; the positive button is what deletes.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The backend then holds no video in that gallery.
        assertTrue(backend.store.videos.stream().noneMatch(v -> v.galleryId.equals(team.id)));
    }

    @Test
    public void adminEditsAndSavesAVideosNotes() throws Exception {
        upload(home, team.id, "Cats", "#cats");
        final GalleryFragment fragment = openGallery("Team");
        final ListView list = fragment.getView().findViewById(R.id.gallery_videos_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.gallery_row_notes_button).performClick();
        // As owner, the user gets the editor shown for editing.
        assertEquals(View.VISIBLE, fragment.richEditorParent.getVisibility());
        jp.wasabeef.richeditor.RichEditor editor = fragment.getView().findViewById(R.id.share_gallery_rich_editor);
        editor.setHtml("<b>Good boy</b>");
        fragment.getView().findViewById(R.id.activity_share_richeditor_done).performClick();
        // Done sends the HTML to the server unchanged, tags included.
        waitFor(() -> "<b>Good boy</b>".equals(backend.store.videos.get(backend.store.videos.size() - 1).note));
        assertEquals(View.INVISIBLE, fragment.richEditorParent.getVisibility());
    }

    @Test
    public void memberReadsANoteAsWrittenThenAsAdminEditsIt() throws Exception {
        upload(home, club.id, "Cats", "#cats");
        // The note is written straight into the store, so the app's next fetch carries it.
        Store.Video cats = backend.store.videos.get(backend.store.videos.size() - 1);
        // The # and % in the note let the assertion below check that the editor gets the text
        // unaltered.
        cats.note = "<p>#cats at 100%</p>";
        final GalleryFragment fragment = openGallery("Club");
        final ListView list = fragment.getView().findViewById(R.id.gallery_videos_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.gallery_row_notes_button).performClick();
        jp.wasabeef.richeditor.RichEditor editor = fragment.getView().findViewById(R.id.share_gallery_rich_editor);
        assertEquals(cats.note, shadowOf(editor).getLastLoadDataWithBaseURL().data);
        // A plain member has the cancel button hidden, and done only closes the editor.
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.activity_share_richeditor_cancel).getVisibility());
        fragment.getView().findViewById(R.id.activity_share_richeditor_done).performClick();
        assertEquals(View.INVISIBLE, fragment.richEditorParent.getVisibility());

        // Admin rights granted in the store apply only after a refresh fetches the gallery again.
        // The refresh is detected by the list's adapter being replaced.
        club.admins.add(ann.id);
        final android.widget.ListAdapter before = list.getAdapter();
        fragment.onRefreshStarted(fragment.getView());
        waitFor(() -> list.getAdapter() != before && list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.gallery_row_notes_button).performClick();
        // As admin, the formatting toolbar and cancel button become visible.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.rich_editor_horizontal_scroll).getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.activity_share_richeditor_cancel).getVisibility());
        editor.setHtml("<b>Good cats</b>");
        fragment.getView().findViewById(R.id.activity_share_richeditor_done).performClick();
        // The new note is saved onto the same store object that was read above.
        waitFor(() -> "<b>Good cats</b>".equals(cats.note));
    }

    @Test
    public void adminSharesTheGalleryByEmail() throws Exception {
        final GalleryFragment fragment = openGallery("Team");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_gallery).setTitle("Share gallery"));
        final Gallery gallery = (Gallery) fragment.getActivity();
        waitFor(() -> gallery.getSupportFragmentManager().findFragmentByTag("ShareGalleryFragment") != null);
        Fragment dialog = gallery.getSupportFragmentManager().findFragmentByTag("ShareGalleryFragment");
        ((EditText) dialog.getView().findViewById(R.id.share_emails)).setText("nobody, @none");
        dialog.getView().findViewById(R.id.share_gallery_submit).performClick();
        assertEquals(gallery.getString(R.string.invalid_email_entries), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.getView().findViewById(R.id.share_emails)).setText("cy@example.test, nobody, di@example.test");
        dialog.getView().findViewById(R.id.share_gallery_submit).performClick();
        waitFor(() -> team.invitations.size() == 2);
        // Registering with an invited address makes the new user a member of the gallery.
        Store.User cy = newUser("cy@example.test", "secret1");
        assertTrue(team.members.contains(cy.id));
    }

    @Test
    public void unsubscribingASharedGalleryDropsItFromTheDrawer() throws Exception {
        // With no profile cached yet, the drawer shows the shared galleries once it is fetched.
        CacheHelper.clear(PROFILE);
        final Gallery gallery = galleryActivity("Club");
        final ListView drawer = gallery.findViewById(R.id.gallery_left_drawer);
        // Robolectric only creates the drawer's row views when populateItems is called, so each
        // poll repopulates before searching.
        waitFor(() -> { shadowOf(drawer).populateItems();
            return rowWithText(drawer, "Club") != null; });
        // Edit mode shows a delete button on the shared rows.
        gallery.editNavigationDrawer(true);
        shadowOf(drawer).populateItems();
        rowWithText(drawer, "Club").findViewById(R.id.navigation_bar_item_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !club.members.contains(ann.id));
        // The drawer is looked up again on every poll and repopulated before searching, since the
        // Club row only disappears once the drawer is rebuilt.
        waitFor(() -> { shadowOf(gallery.<ListView>findViewById(R.id.gallery_left_drawer)).populateItems();
            return rowWithText(gallery.findViewById(R.id.gallery_left_drawer), "Club") == null; });
        // The user's own gallery stays in the drawer.
        assertNotNull(rowWithText(gallery.findViewById(R.id.gallery_left_drawer), "Team"));

        // A profile without shared or corporate galleries lists its own, and has none to remove.
        org.json.JSONObject profile = new org.json.JSONObject(CacheHelper.get(PROFILE));
        // With the shared and corporate lists gone from the cached profile, removing "Club" still
        // returns a profile whose first gallery is the own one.
        profile.remove("shared_galleries");
        profile.remove("corporation_galleries");
        CacheHelper.set(PROFILE, profile.toString());
        assertEquals("Team", UserProfile.removeSharedGallery("Club").getAllGalleries().get(0).getName());
    }

    @Test
    public void videoLinkSavesTheVideoOnce() throws Exception {
        upload(home, team.id, "Cats", "#cats");
        String id = backend.store.videos.get(backend.store.videos.size() - 1).id;
        // Opening Home with a video link saves that video locally, where it can be found by its
        // fingerprint.
        final Home linked = start(Home.class, new Intent(application(), Home.class).setData(Uri.parse("https://www.app-backend.example/api/v1/videos/" + id)));
        final String fingerprint = backend.store.videos.get(backend.store.videos.size() - 1).fingerprint;
        final DBHelper db = new DBHelper(linked);
        db.open();
        waitFor(() -> db.isSPExists(fingerprint));
        db.close();
        // A second launch with the same link shows the already-exists toast.
        final Home again = start(Home.class, new Intent(application(), Home.class).setData(Uri.parse("https://www.app-backend.example/api/v1/videos/" + id)));
        waitFor(() -> again.getString(R.string.sp_already_exists).equals(ShadowToast.getTextOfLatestToast()));

        // A link to a video the server doesn't have ends the saving dialog too.
        final Home missing = start(Home.class, new Intent(application(), Home.class).setData(Uri.parse("https://www.app-backend.example/api/v1/videos/0")));
        // The saving dialog is open right after launch; the test then needs it to close once the
        // fetch of the unknown video ends.
        final android.app.Dialog saving = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(missing.getString(R.string.saving), shadowOf((android.app.ProgressDialog) saving).getMessage().toString());
        waitFor(() -> !saving.isShowing());
    }

    @Test
    public void pushLinkPlaysTheVideo() throws Exception {
        upload(home, team.id, "Cats", "#cats");
        // The stored file's media URL is the link the player activity is started with.
        String attachment = backend.url() + "/media/" + backend.store.videos.get(backend.store.videos.size() - 1).file;
        PlayVideoScheme player = start(PlayVideoScheme.class, new Intent(application(), PlayVideoScheme.class).setData(Uri.parse(attachment)));
        assertTrue(player.getSupportFragmentManager().getFragments().get(0) instanceof PlayVideo);
    }

    /** The row showing the text on the "my stuff" page, or null. */
    private View myStuffRow(String text) {
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            // Each page carries its index in the "page" argument. Page 0 is "my stuff", and only a
            // page whose view exists can hold rows.
            if (page.getArguments().getInt("page") == 0 && page.getView() != null) {
                return rowWithText(page.getView().findViewById(R.id.recyclerView), text);
            }
        }
        return null;
    }

    private GalleryFragment openGallery(String name) throws Exception {
        return contentFragment(galleryActivity(name));
    }

    private Gallery galleryActivity(String name) {
        // Gallery.start only fires an intent from Home, so the test starts that intent itself to
        // get the activity.
        Gallery.start(home, name);
        return start(Gallery.class, shadowOf(home).getNextStartedActivity());
    }

    private static GalleryFragment contentFragment(Gallery gallery) {
        // The cast holds only while the content frame shows the gallery list, as it does right
        // after start.
        return (GalleryFragment) gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_content_frame);
    }

    private static View row(ListView list, int position) {
        // Each row is built fresh from the adapter, not read from the list's children, so it
        // exists whether or not the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.gallery_row_title)).getText().toString();
    }

    /** The row that shows the text, or null. */
    static View rowWithText(ViewGroup list, String text) {
        // Only direct children count as rows, each searched through all its descendants; the first
        // match is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean contains(View view, String text) {
        // A match needs a TextView's whole text to equal the given text, not just contain it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
