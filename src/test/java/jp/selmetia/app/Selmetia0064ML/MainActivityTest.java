/*
 * Runs the whole game under Robolectric, from the title screen through rounds, the collection and
 * the feed screen, and asserts what each screen shows and stores. Each test starts from a fresh
 * MainActivity and reads the game's parameter plist with PlistParser, so expected texts and groups
 * come from the same data the app uses. The game's timers run on real threads, so the helpers
 * advance real time and the main looper's clock together. The helpers find views only in the
 * fragment now in main_container, and they drive pieces with synthetic touch events dispatched
 * straight to them.
 */
package jp.selmetia.app.Selmetia0064ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced before each test by start.
     */
    private MainActivity activity;
    private HashMap<String, Object> data;
    /**
     * The plist's "garbage" list: one map per group with a gID string, an optional name, and an
     * items list.
     */
    private ArrayList<HashMap<String, Object>> garbage;

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // setup runs the activity to resumed, but the title fragment is posted until after layout,
        // so the looper must still run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(500);
        // The same parameter file the fragments read, copied from assets by onCreate.
        data = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(
                activity.getFilesDir() + "/" + activity.fileNames.get("data_game_parameter")));
        garbage = (ArrayList<HashMap<String, Object>>) data.get("garbage");
    }

    // ---- the jobs ----

    @Test
    public void startShowsTheTitleScreen() {
        assertTrue(current() instanceof GameTitleFragment);
        assertEquals(activity.getString(R.string.app_name), this.<TextView>view(R.id.title_label).getText().toString());
        // Each image on the title must have been decoded from the game files.
        for (int id : new int[] {R.id.title_image_view, R.id.button01, R.id.button02, R.id.button03}) {
            assertNotNull(this.<ImageView>view(id).getDrawable());
        }
        assertTrue(view(R.id.menu_button).isShown());
    }

    @Test
    public void howToShowsItsTextAndCloses() throws Exception {
        click(R.id.button03);
        assertTrue(current() instanceof GameHowToFragment);
        // The how-to text comes straight from the plist's "howto" string.
        assertEquals(data.get("howto"), this.<TextView>view(R.id.howto_text_view).getText().toString());
        assertTrue(played("button"));
        click(R.id.button06);
        assertTrue(current() instanceof GameTitleFragment);
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        // Same order as the menu's items, since the dialog opens screens[which].
        Class<?>[] screens = {GamePlayFragment.class, GameCollectionFragment.class, GameHowToFragment.class};
        for (int i = 0; i < screens.length; i++) {
            click(R.id.menu_button);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            run(400);
            assertEquals(screens[i], current().getClass());
            // Closing each screen before the next pass keeps the title as the base for the next
            // menu click.
            activity.removeModal(current());
            run(600);
            assertTrue(current() instanceof GameTitleFragment);
        }
    }

    @Test
    public void roundCountsDownScoresClearsAndSavesThePoints() throws Exception {
        click(R.id.button01);
        assertTrue(current() instanceof GamePlayFragment);
        final TextView count = view(R.id.count_label);
        final List<String> counts = new ArrayList<String>();
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Records each number the count label shows, once, until the countdown's sheet is
                // hidden.
                if (count.isShown() && !counts.contains(count.getText().toString())) counts.add(count.getText().toString());
                return !view(R.id.sheet_view).isShown();
            }
        });
        assertEquals(Arrays.asList("3", "2", "1"), counts);
        assertTrue(played("countdown"));
        run(300);
        // The clock has started running once the sheet is gone.
        assertFalse("00:00:00.0".equals(text(R.id.time_label)));

        sortAll();
        // The first drop scores 100, each one inside the combo window 100 x 1.2.
        assertEquals("580", text(R.id.points_label));
        assertTrue(played("OK") && played("combo"));
        assertTrue(view(R.id.clear_view).isShown());
        assertEquals(text(R.id.time_label), text(R.id.clear_time_label));
        assertEquals("580", text(R.id.clear_points_label));
        assertEquals("580", text(R.id.clear_total_points_label));
        // The round's points are added to the stored total.
        assertEquals(580, prefs().getLong("totalPoints", 0));

        click(R.id.button08);
        assertTrue(current() instanceof GameTitleFragment);
    }

    @Test
    public void wrongDropCostsPointsAndSendsThePieceBack() throws Exception {
        startRound();
        View trashBox = view(R.id.trash_box);
        // A piece that is not recyclable belongs in the trash box and scores.
        drop(piece(false), trashBox);
        assertEquals("100", text(R.id.points_label));

        View piece = piece(true);
        // Remembered so the test can check that the piece is sent back here after the wrong drop.
        int x0 = piece.getLeft(), y0 = piece.getTop();
        drop(piece, trashBox);
        // The wrong drop takes the 100 back.
        assertEquals("0", text(R.id.points_label));
        assertTrue(view(R.id.ng_image_view).isShown());
        assertTrue(played("NG"));
        run(300);
        // The 300 ms let the piece get back to its start before the check.
        assertEquals(x0, piece.getLeft());
        assertEquals(y0, piece.getTop());
        // The piece can be dragged again after it returns.
        assertTrue(piece.isEnabled());

        drop(piece, trashBox);
        // A second wrong drop at 0 leaves the points at 0.
        assertEquals("0", text(R.id.points_label));

        // Dropped away from both bins, the piece stays where it was released with no score change.
        drag(piece, x0, y0 - 20);
        assertEquals(y0 - 20, piece.getTop());
        assertEquals("0", text(R.id.points_label));
    }

    @Test
    public void pauseHoldsTheClockUntilNoAndYesLeaves() throws Exception {
        // Leaving during the countdown stops it.
        click(R.id.button01);
        run(1000);
        // Taken from the play fragment before leaving, since current() changes once the title is
        // back.
        java.util.Timer countdown = timer("onYourMarkTimer");
        click(R.id.stop_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(600);
        assertCancelled(countdown);

        startRound();
        run(300);
        click(R.id.stop_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(data.get("pause_message"), shadowOf(dialog).getMessage().toString());
        String time = text(R.id.time_label);
        // The clock must not advance while the pause dialog is open.
        run(500);
        assertEquals(time, text(R.id.time_label));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(500);
        // The negative button resumes the clock.
        assertFalse(time.equals(text(R.id.time_label)));

        java.util.Timer clock = timer("timer");
        click(R.id.stop_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(600);
        assertTrue(current() instanceof GameTitleFragment);
        assertCancelled(clock);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void garbageListShowsThisRoundsGarbage() throws Exception {
        click(R.id.button01);
        run(500);
        click(R.id.button12);
        assertTrue(view(R.id.garbages_view).isShown());
        ListView list = view(R.id.garbages_list_view);
        ListAdapter adapter = list.getAdapter();
        List<Integer> onStage = new ArrayList<Integer>();
        // Distinct group ids, since several pieces can share one group.
        for (View piece : pieces()) if (!onStage.contains(piece.getId())) onStage.add(piece.getId());
        assertEquals(onStage.size(), adapter.getCount());
        boolean named = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(i);
            // gID is stored as a string in the plist, while the piece's view id is an int.
            assertTrue(onStage.contains(Integer.parseInt((String) item.get("gID"))));
            View row = adapter.getView(i, null, list);
            // The recyclables, which have a name, come after the others.
            assertFalse(named && item.get("name") == null);
            named = item.get("name") != null;
            // A recyclable row shows "name", any other row "name2".
            assertEquals(item.get(named ? "name" : "name2"), ((TextView) row.findViewById(R.id.name_label)).getText().toString());
            assertEquals(item.get("class"), ((TextView) row.findViewById(R.id.class_label)).getText().toString());
        }
        click(R.id.garbages_close_button);
        assertFalse(view(R.id.garbages_view).isShown());
    }

    @Test
    public void afterAClearRetryPlaysAgainAndCollectionOpensFromTheTitle() throws Exception {
        startRound();
        sortAll();
        click(R.id.button10);
        assertFalse(view(R.id.clear_view).isShown());
        assertTrue(view(R.id.sheet_view).isShown());
        // Retry resets the round's points and shows the countdown again.
        assertEquals("0", text(R.id.points_label));
        // trashNumber1 and trashNumber2 are strings in the plist; their sum is the number of
        // pieces on the stage.
        assertEquals(Integer.parseInt((String) data.get("trashNumber1")) + Integer.parseInt((String) data.get("trashNumber2")), pieces().size());
        waitForStart();
        sortAll();
        // Two rounds of 580.
        assertEquals(1160, prefs().getLong("totalPoints", 0));
        click(R.id.button09);
        run(600);
        assertTrue(current() instanceof GameCollectionFragment);
        // The flag is cleared once the title has used it to open the collection.
        assertFalse(activity.openCollection);
    }

    @Test
    public void collectionShowsCardsItemsAndTheirDetail() throws Exception {
        // "gID_number" pairs, comma-separated: item 1 of group 1 and item 1 of the shared pool
        // (gID 0).
        prefs().edit().putString("collection", "1_1,0_1").putLong("totalPoints", 1234).commit();
        click(R.id.button02);
        ViewGroup cards = view(R.id.collection_view);
        List<String> names = new ArrayList<String>();
        for (HashMap<String, Object> g : garbage) if (g.get("name") != null) names.add((String) g.get("name"));
        // One card for each named group; the shared pool has no name and so no card.
        assertEquals(names.size(), cards.getChildCount());
        List<ImageButton> items = new ArrayList<ImageButton>();
        int slots = 0;
        for (int i = 0; i < cards.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) cards.getChildAt(i);
            List<String> texts = new ArrayList<String>();
            for (int j = 0; j < card.getChildCount(); j++) {
                View child = card.getChildAt(j);
                // The card's name label; an ImageButton is a TextView, but the check above matches
                // only label-style children alongside it.
                if (child instanceof TextView) texts.add(((TextView) child).getText().toString());
                if (child instanceof ImageButton) items.add((ImageButton) child);
                else if (child instanceof ImageView && ((ImageView) child).getDrawable() != null) slots++;
            }
            assertTrue(texts.contains(names.get(i)));
        }
        // Two items collected of seven: two buttons in their frames, five empty frames, and each
        // card's image.
        assertEquals(2, items.size());
        assertEquals(7 + cards.getChildCount(), slots);
        assertEquals("1234", text(R.id.total_points_label));

        items.get(0).performClick();
        run(400);
        assertTrue(current() instanceof GameItemFragment);
        // The first item button belongs to group 1, item 1.
        HashMap<String, Object> item = item("1", 1);
        assertEquals(item.get("name"), text(R.id.recycle_name_label));
        assertEquals(item.get("text"), text(R.id.recycle_text_view));
        click(R.id.button06);
        assertTrue(current() instanceof GameCollectionFragment);
    }

    @Test
    public void feedSpendsPointsDrawsAnItemAndShowsIt() throws Exception {
        // Enough for one draw: 500 − 300 leaves the 200 checked below.
        prefs().edit().putLong("totalPoints", 500).commit();
        openFeed();
        List<ImageButton> buttons = feedButtons();
        assertEquals(3, buttons.size());
        for (ImageButton b : buttons) assertTrue(b.isEnabled());
        buttons.get(0).performClick();
        run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm_message template is filled with the group's name.
        assertEquals(String.format((String) data.get("confirm_message"), "PET bottles"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
        // A busy UI thread lets the eating ticks queue up past the last frame.
        Thread.sleep(1500);
        assertEquals(200, prefs().getLong("totalPoints", 0));
        String drawn = prefs().getString("collection", "");
        // The first button draws from group 1 or from the shared pool, and the collection was
        // empty before.
        assertTrue(drawn, Arrays.asList("1_1", "1_2", "0_1").contains(drawn));
        assertTrue(view(R.id.eating_view).isShown());
        // Back stays locked while the eating animation runs.
        assertTrue(activity.back_locked);

        waitForItem();
        run(400);
        // Splits the stored "gID_number" key to look up the drawn item.
        String[] key = drawn.split("_");
        assertEquals(item(key[0], Integer.parseInt(key[1])).get("name"), text(R.id.recycle_name_label));
        assertEquals(data.get("get_message"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(view(R.id.button06).isShown());
        // The lock is lifted once the detail shows.
        assertFalse(activity.back_locked);
    }

    @Test
    public void drawingTheLastItemLocksBackUntilOkThenCompletes() throws Exception {
        // Six items held and exactly one draw's worth of points, so the third button can only draw
        // the last item, 3_2.
        prefs().edit().putLong("totalPoints", 300).putString("collection", "1_1,1_2,2_1,2_2,3_1,0_1").commit();
        openFeed();
        feedButtons().get(2).performClick();
        run(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForItem();
        run(400);
        assertEquals(item("3", 2).get("name"), text(R.id.recycle_name_label));
        // With the last item drawn, the close button is hidden and the OK dialog is the way on.
        assertFalse(view(R.id.button06).isShown());
        assertTrue(activity.back_locked);
        // With back locked, the back key does nothing and the detail stays.
        activity.onBackPressed();
        run(400);
        assertTrue(current() instanceof GameItemFragment);
        AlertDialog get = ShadowAlertDialog.getLatestAlertDialog();
        get.onBackPressed();
        // The dialog ignores back as well.
        assertTrue(get.isShowing());

        get.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 2400 ms cover the wait before the completion screen opens.
        run(2400);
        assertTrue(current() instanceof GameCompleteFragment);
        assertFalse(activity.back_locked);
        assertTrue(played("complete"));
        // The text box appears after another delay.
        run(1600);
        assertTrue(view(R.id.textbox_view).isShown());
        assertEquals(data.get("complete_message"), text(R.id.message_label));

        // Back through the detail and the feed screen: the full collection's button opens the
        // completion screen.
        click(R.id.button06);
        // The completion screen's button06 leads back to the item detail, which has its own
        // button06.
        assertTrue(view(R.id.button06).isShown());
        click(R.id.button06);
        click(R.id.button06);
        assertTrue(current() instanceof GameCollectionFragment);
        click(R.id.button11);
        // With the collection full, button11 opens the completion screen instead of the feed
        // screen.
        assertTrue(current() instanceof GameCompleteFragment);
    }

    @Test
    public void backClosesTheTopModalUnlessLocked() throws Exception {
        click(R.id.button03);
        activity.onBackPressed();
        run(400);
        assertTrue(current() instanceof GameTitleFragment);

        // Lets the title settle before the next click.
        run(200);
        click(R.id.button01);
        activity.onBackPressed();
        run(400);
        // The play screen keeps back locked, so the key does nothing.
        assertTrue(current() instanceof GamePlayFragment);
    }

    @Test
    public void horizontalScrollViewReportsNewAndOldOffsets() {
        HorizontalScrollView2 scrollView = new HorizontalScrollView2(activity);
        View content = new View(activity);
        content.setMinimumWidth(1000);
        scrollView.addView(content);
        // A 100-wide viewport over 1000-wide content leaves room to scroll to 70.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 100, 10);
        final int[] reported = new int[4];
        scrollView.setOnScrollViewListener(new HorizontalScrollView2.HorizontalScrollViewListener() {
            public void onHorizontalScrollChanged(HorizontalScrollView2 v, int x, int y, int oldX, int oldY) {
                reported[0] = x;
                reported[1] = y;
                reported[2] = oldX;
                reported[3] = oldY;
            }
        });
        scrollView.scrollTo(40, 0);
        scrollView.scrollTo(70, 0);
        // The listener receives the new offsets first and then the previous ones: 70 after 40.
        assertEquals(Arrays.toString(new int[] {70, 0, 40, 0}), Arrays.toString(reported));
    }

    // ---- the rules ----

    @Test
    public void feedButtonsFollowTheCollectionAndThePoints() throws Exception {
        // Pet bottles complete: still on while the shared pool has items.
        prefs().edit().putLong("totalPoints", 300).putString("collection", "1_1,1_2").commit();
        openFeed();
        // Order: PET bottles, then the two other buttons.
        assertEquals("[true, true, true]", enabled());

        prefs().edit().putString("collection", "1_1,1_2,0_1").commit();
        // Leaving and reopening the feed screen rebuilds its buttons from the new preferences.
        click(R.id.button06);
        click(R.id.button11);
        assertEquals("[false, true, true]", enabled());
        // A disabled button is drawn at half alpha.
        assertEquals(127, feedButtons().get(0).getImageAlpha());

        prefs().edit().putLong("totalPoints", 299).putString("collection", "").commit();
        click(R.id.button06);
        click(R.id.button11);
        // 299 points is one short of a draw, so every button is off.
        assertEquals("[false, false, false]", enabled());
    }

    @Test
    public void pointsFollowTheClockTiersAndTheCombo() throws Exception {
        startRound();
        GamePlayFragment play = (GamePlayFragment) current();
        // The private clock counter, set directly so each drop lands in a chosen tier.
        java.lang.reflect.Field timeCount = GamePlayFragment.class.getDeclaredField("timeCount");
        timeCount.setAccessible(true);
        List<View> pieces = pieces();
        int[] clock = {101, 201, 301, 601};
        // 80; then 60 x 1.2 inside the combo window; the window closes; 40; then 30 x 1.2.
        String[] expected = {"80", "152", "192", "228"};
        for (int i = 0; i < clock.length; i++) {
            // The 1300 ms pause ends the combo window before the third drop.
            if (i == 2) run(1300);
            timeCount.setInt(play, clock[i]);
            View piece = pieces.get(i);
            drop(piece, view(recyclable(piece) ? R.id.recycle_machine : R.id.trash_box));
            assertEquals(expected[i], text(R.id.points_label));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void plistParserReadsPlainValuesAndGivesNullForWhatItCannotRead() {
        HashMap<String, Object> dict = (HashMap<String, Object>) new PlistParser().parse(new ByteArrayInputStream(
                ("<plist><dict><key>i</key><integer>7</integer><key>r</key><real>1.5</real>"
                        + "<key>t</key><true/><key>f</key><false/><key>a</key><array><string>s</string></array></dict></plist>").getBytes()));
        // Integers come back as Long and reals as Double.
        assertEquals(7L, dict.get("i"));
        assertEquals(1.5, dict.get("r"));
        assertEquals(true, dict.get("t"));
        assertEquals(false, dict.get("f"));
        assertEquals(Arrays.asList("s"), dict.get("a"));
        // Text that is not XML gives null.
        assertNull(new PlistParser().parse(new ByteArrayInputStream("not a plist".getBytes())));
        // An element the parser does not know, such as date, gives null for the whole plist.
        assertNull(new PlistParser().parse(new ByteArrayInputStream("<plist><dict><key>k</key><date>x</date></dict></plist>".getBytes())));
    }

    // ---- helpers ----

    /** Runs real time and the main looper's clock together: the game's timers are real threads. */
    private void run(long ms) throws InterruptedException {
        // Steps of 10 ms, so run(400) is 40 sleeps and 40 looper advances.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 steps of about 10 ms each, then fails if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) run(10);
        assertTrue(condition.getAsBoolean());
    }

    private java.util.Timer timer(String name) throws Exception {
        java.lang.reflect.Field field = GamePlayFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        // Reads from the fragment now in main_container, which must be a GamePlayFragment.
        return (java.util.Timer) field.get(current());
    }

    private void assertCancelled(java.util.Timer timer) {
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled; a
            // fresh task can fail for no other reason.
            timer.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 0);
        } catch (IllegalStateException cancelled) {
            return;
        }
        throw new AssertionError("the timer still runs");
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong type fails only where the caller uses the result.
        return (T) current().getView().findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        // The 400 ms let fragment transitions and dialogs settle before the next step.
        run(400);
    }

    private boolean played(String sound) {
        // The same path MainActivity loaded into the SoundPool for that key.
        return shadowOf(activity.soundPool).wasPathPlayed(activity.getFilesDir() + "/" + activity.fileNames.get("sound_" + sound));
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> item(String gID, int number) {
        for (HashMap<String, Object> g : garbage) {
            if (g.get("gID").equals(gID)) return ((ArrayList<HashMap<String, Object>>) g.get("items")).get(number - 1);
        }
        return null;
    }

    private void startRound() throws InterruptedException {
        click(R.id.button01);
        waitForStart();
    }

    /** Until the countdown's sheet is gone and the clock runs. */
    private void waitForStart() throws InterruptedException {
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !view(R.id.sheet_view).isShown();
            }
        });
    }

    /** Until the eating animation ends on the drawn item's detail. */
    private void waitForItem() throws InterruptedException {
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return current() instanceof GameItemFragment;
            }
        });
    }

    private List<View> pieces() {
        ViewGroup stage = view(R.id.stage_view);
        List<View> pieces = new ArrayList<View>();
        for (int i = 0; i < stage.getChildCount(); i++) {
            // Only the stage's children tagged "trash" are pieces, not the bins or other views.
            if ("trash".equals(stage.getChildAt(i).getTag())) pieces.add(stage.getChildAt(i));
        }
        return pieces;
    }

    /** A recyclable is a piece of a named group; the shared pool (gID 0) is never a piece. */
    private boolean recyclable(View piece) {
        for (HashMap<String, Object> g : garbage) {
            // Piece view ids equal the numeric gID, so both are compared as strings.
            if (g.get("gID").equals("" + piece.getId())) return g.get("name") != null;
        }
        // Every piece must map to a group in the data.
        throw new AssertionError(piece.getId());
    }

    private View piece(boolean recyclable) {
        for (View piece : pieces()) if (recyclable(piece) == recyclable) return piece;
        // Null when no piece of that kind is on the stage.
        return null;
    }

    private void drag(View piece, int x, int y) {
        // Down at the piece's top-left corner, one move to the target, then up there.
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, piece.getLeft(), piece.getTop(), 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void drop(View piece, View bin) {
        // Releases the piece at the bin's top-left corner.
        drag(piece, bin.getLeft(), bin.getTop());
    }

    private void sortAll() {
        // Every piece goes to the correct bin, so each drop scores.
        for (View piece : pieces()) drop(piece, view(recyclable(piece) ? R.id.recycle_machine : R.id.trash_box));
    }

    private void openFeed() throws InterruptedException {
        click(R.id.button02);
        click(R.id.button11);
        // The collection's button11 opens the feed screen while the collection is not full.
        assertTrue(current() instanceof GameEatFragment);
    }

    private List<ImageButton> feedButtons() {
        // Only the ImageButton children are feed buttons; other views in the group are skipped.
        ViewGroup group = view(R.id.g_buttons_view);
        List<ImageButton> buttons = new ArrayList<ImageButton>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ImageButton) buttons.add((ImageButton) group.getChildAt(i));
        }
        return buttons;
    }

    private String enabled() {
        List<Boolean> enabled = new ArrayList<Boolean>();
        for (ImageButton b : feedButtons()) enabled.add(b.isEnabled());
        // In button order, e.g. "[false, true, true]".
        return enabled.toString();
    }
}
