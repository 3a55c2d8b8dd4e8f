/*
 * Runs one round of a timed sorting game. onCreateView scales the layout from a 320-unit design
 * width, reads the game parameter plist named in mainActivity.fileNames, splits its garbage
 * entries into a full list and a named subset, and on first creation calls prepare. prepare
 * scatters trashNumber1 named pieces and trashNumber2 unnamed pieces as draggable ImageButtons,
 * fills the reference list and, after 750 ms, starts a one-second countdown that ends in start,
 * which launches a 100 ms game clock. onTouch drags a piece and, on release, tests it against
 * trashBox and recycleMachine, calling showOK or showNG to adjust points and the one-second combo
 * window. Once every piece is sorted, clear stops the timers, adds the round's points to a stored
 * total and shows the result panel, whose buttons retry, open the collection or close the
 * fragment.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the touch listener for every piece and every button, so one onTouch handles both
 * the pressed tint and dragging.
 */
public class GamePlayFragment extends Fragment implements View.OnTouchListener {
    /**
     * Set in onAttach; onCreateView reads its container size and fileNames, so the fragment must
     * be attached first.
     */
    private MainActivity mainActivity;
    /**
     * Offset between the raw touch point and the dragged piece's top-left, fixed at ACTION_DOWN so
     * the piece keeps the same grip while it moves.
     */
    private float diffX;
    private float diffY;
    /**
     * The piece's left/top when the drag began; a wrong drop hands these to TranslateAnimationEx.
     */
    private float x0;
    private float y0;

    /**
     * Piece size in 320-wide design units, multiplied by factor wherever pixels are needed, e.g.
     * 53 × 2.0 = 106 px on a 640-px-wide container.
     */
    private static final int TRASHWIDTH = 53;
    private static final int TRASHHEIGHT = 53;
    /**
     * Number the countdown starts from; onYourMark shows it and counts down to 0 before start
     * runs.
     */
    private static final int ONYOURMARKCOUNT = 3;

    /**
     * How many named and unnamed pieces are laid out, parsed from strings in the plist; their sum
     * is the number of correct sorts that ends the round.
     */
    private int trashNumber1;
    private int trashNumber2;
    private int width;
    private int height;
    /**
     * Container width divided by 320, the scale applied to every design size taken from the
     * layout.
     */
    private float factor;
    /**
     * garbages holds every plist entry whose gID is not "0", recycles the subset that has a
     * "name", and items the entries that actually got a piece, which feed the list view.
     */
    private ArrayList<Object> garbages;
    private ArrayList<Object> recycles;
    private ArrayList<Object> items;
    /**
     * Root dictionary of the game parameter plist; it also supplies the pause dialog message.
     */
    private HashMap<String, Object> paramDict;
    /**
     * Keeps prepare from running again when onCreateView is called a second time on the same
     * instance.
     */
    private boolean initialized = false;
    private HashMap<String, String> fileNames;

    private int stageWidth;
    private int stageHeight;
    /**
     * Piece buttons of the current round; retry removes exactly these from stageView before
     * prepare builds new ones.
     */
    private ArrayList<ImageButton> trashes;
    private FrameLayout stageView;
    private FrameLayout sheetView;
    private TextView  startLabel;
    /**
     * While true, countdown and clock ticks return early, so neither count advances; set by pause
     * and cleared by the dialog's negative button.
     */
    private boolean paused;
    /**
     * Consecutive sorts inside the combo window, used to pick the combo image; reset by comboEnd
     * and prepare.
     */
    private int comboCount;
    private TextView timeLabel;
    /**
     * Daemon timer that advances timeCount every 100 ms once play starts.
     */
    private Timer timer;
    /**
     * Point multiplier: 1.0 normally, 1.2 for a correct sort that lands while comboTimer is still
     * pending.
     */
    private float comboFactor;
    /**
     * Pending one-second timer set after the latest correct sort; non-null means the combo window
     * is open.
     */
    private Timer comboTimer;
    /**
     * Top of the play area inside stageView, equal to the scaled trash box height.
     */
    private int stageY;
    private int points;
    private TextView pointsLabel;
    /**
     * Correct sorts so far; clear runs when this reaches trashNumber1 + trashNumber2.
     */
    private int classified;
    private ListView garbagesListView;
    private TextView countLabel;
    private int onYourMarkCount;
    private Timer onYourMarkTimer;
    private FrameLayout sheet2View;
    private ImageView okImageView;
    private ImageView ngImageView;
    private ImageView comboImageView;
    private ImageView starImageView;
    private FrameLayout clearView;
    /**
     * Elapsed play time in tenths of a second.
     */
    private int timeCount;
    private TextView clearTimeLabel;
    private TextView clearPointsLabel;
    private TextView clearTotalPointsLabel;
    private FrameLayout trashBox;
    private FrameLayout recycleMachine;
    private LinearLayout headerView;
    private LinearLayout stopButtonView;
    private FrameLayout garbagesView;

    private ImageView eAnime;
    private ImageView aAnime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container ,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_play, container, false);
        // The container's size is only non-zero once it has been laid out, and all sizing below
        // depends on these two values.
        this.width = mainActivity.mainContainer.getWidth();
        this.height = mainActivity.mainContainer.getHeight();
        // Worked example: a 1080-px-wide container gives factor 3.375, so a 40-unit header becomes
        // 135 px.
        this.factor = (float)this.width / 320;
        this.fileNames = this.mainActivity.fileNames;

        this.stageView = view.findViewById(R.id.stage_view);
        this.sheetView = view.findViewById(R.id.sheet_view);
        this.sheet2View = view.findViewById(R.id.sheet2_view);

        ImageView bgImageView = view.findViewById(R.id.bg_image_view);
        // The background keeps the full width and scales only the layout's design height.
        bgImageView.setLayoutParams(new FrameLayout.LayoutParams(this.width, (int)(bgImageView.getLayoutParams().height * this.factor)));

        this.headerView = view.findViewById(R.id.header_view);
        this.headerView.setLayoutParams(new LinearLayout.LayoutParams(this.width, (int)(this.headerView.getLayoutParams().height * this.factor)));

        FrameLayout.LayoutParams layoutParams;

        //クリア画面
        this.clearView = view.findViewById(R.id.clear_view);
        // The layout params are edited in place and then set back, so the view requests a new
        // layout with the scaled size.
        layoutParams = (FrameLayout.LayoutParams)this.clearView.getLayoutParams();
        layoutParams.width = (int)(layoutParams.width * this.factor);
        layoutParams.height = (int)(layoutParams.height * this.factor);
        this.clearView.setLayoutParams(layoutParams);

        ImageView clearImageView = view.findViewById(R.id.clear_image_view);

        TextView label;
        label = view.findViewById(R.id.clear_time_label2);
        // Text sizes are read in pixels and rescaled by factor so text keeps its proportion to the
        // scaled views.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * this.factor);
        this.clearTimeLabel = view.findViewById(R.id.clear_time_label);
        this.clearTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.clearTimeLabel.getTextSize() * this.factor);

        label = view.findViewById(R.id.clear_points_label2);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * this.factor);
        this.clearPointsLabel = view.findViewById(R.id.clear_points_label);
        this.clearPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.clearPointsLabel.getTextSize() * this.factor);

        label = view.findViewById(R.id.clear_total_points_label2);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * this.factor);
        this.clearTotalPointsLabel = view.findViewById(R.id.clear_total_points_label);
        this.clearTotalPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.clearTotalPointsLabel.getTextSize() * this.factor);

        //ヘッダー
        ImageView pointsImageView = view.findViewById(R.id.points_image_view);
        this.pointsLabel = view.findViewById(R.id.points_label);
        this.pointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.pointsLabel.getTextSize() * this.factor);
        ImageView timeImageView = view.findViewById(R.id.time_image_view);
        this.timeLabel = view.findViewById(R.id.time_label);
        this.timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.timeLabel.getTextSize() * this.factor);
        this.countLabel = view.findViewById(R.id.count_label);
        this.countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.countLabel.getTextSize() * this.factor);
        this.startLabel = view.findViewById(R.id.start_label);
        this.startLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.startLabel.getTextSize() * this.factor);

        //キャラクター、機械、エフェクト
        this.setLayoutParams(this.trashBox = view.findViewById(R.id.trash_box));
        this.eAnime = view.findViewById(R.id.e_anime);
        this.setLayoutParams(this.recycleMachine = view.findViewById(R.id.recycle_machine));
        ImageView recycleBoxImageView = view.findViewById(R.id.recycle_box);
        this.aAnime = view.findViewById(R.id.a_anime);
        this.setLayoutParams(this.starImageView = view.findViewById(R.id.star_image_view));
        this.setLayoutParams(view.findViewById(R.id.effects_view));
        this.okImageView = view.findViewById(R.id.ok_image_view);
        this.ngImageView = view.findViewById(R.id.ng_image_view);
        this.comboImageView = view.findViewById(R.id.combo_image_view);

        //ボタン
        this.stopButtonView = view.findViewById(R.id.stop_button_view);
        this.stopButtonView.setLayoutParams(new LinearLayout.LayoutParams(this.width, (int)(this.stopButtonView.getLayoutParams().height * this.factor)));

        ImageButton button;
        button = view.findViewById(R.id.stop_button);
        // Each button shares this fragment's onTouch for the pressed tint; onTouch returns false,
        // so the click listener below still fires.
        button.setOnTouchListener(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                GamePlayFragment.this.pause();
            }
        });
        ImageButton button12 = view.findViewById(R.id.button12);
        button12.setOnTouchListener(this);
        button12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                GamePlayFragment.this.toggleGarbages();
            }
        });
        ImageButton button10 = view.findViewById(R.id.button10);
        button10.setOnTouchListener(this);
        button10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                GamePlayFragment.this.retry();
            }
        });
        ImageButton button09 = view.findViewById(R.id.button09);
        button09.setOnTouchListener(this);
        button09.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                GamePlayFragment.this.toCollection();
            }
        });
        ImageButton button08 = view.findViewById(R.id.button08);
        button08.setOnTouchListener(this);
        button08.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                // Closes the fragment without setting openCollection; that flag is the only
                // difference from button09's toCollection.
                GamePlayFragment.this.mainActivity.removeModal(GamePlayFragment.this);
            }
        });

        //要らないゴミリスト
        this.garbagesView = view.findViewById(R.id.garbages_view);
        Button closeButton = view.findViewById(R.id.garbages_close_button);
        // The close button's size and bottom margin are rebuilt from the layout values times
        // factor, keeping it centred at the bottom.
        layoutParams = new FrameLayout.LayoutParams((int)(closeButton.getLayoutParams().width * this.factor), (int)(closeButton.getLayoutParams().height * this.factor));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.setMargins(0, 0, 0, (int)(((ViewGroup.MarginLayoutParams)closeButton.getLayoutParams()).bottomMargin * this.factor));
        closeButton.setLayoutParams(layoutParams);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButton.getTextSize() * this.factor);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GamePlayFragment.this.toggleGarbages();
            }
        });

        FrameLayout frameLayout;
        frameLayout = view.findViewById(R.id.garbages_background_view);
        layoutParams = (FrameLayout.LayoutParams)frameLayout.getLayoutParams();
        // Margins of the list background and the list itself are scaled by factor so the list
        // stays inside its background at any width.
        layoutParams.setMargins((int)(layoutParams.leftMargin * this.factor), (int)(layoutParams.topMargin * this.factor), (int)(layoutParams.rightMargin * this.factor), (int)(layoutParams.bottomMargin * this.factor));
        frameLayout.setLayoutParams(layoutParams);

        this.garbagesListView = view.findViewById(R.id.garbages_list_view);
        layoutParams = (FrameLayout.LayoutParams)this.garbagesListView.getLayoutParams();
        layoutParams.setMargins((int)(layoutParams.leftMargin * this.factor), (int)(layoutParams.topMargin * this.factor), (int)(layoutParams.rightMargin * this.factor), (int)(layoutParams.bottomMargin * this.factor));
        this.garbagesListView.setLayoutParams(layoutParams);

        try {
            PlistParser parser = new PlistParser();
            // Loads the parameter plist from the app's files directory under the name mapped to
            // "data_game_parameter" and casts the result to a map with string keys.
            this.paramDict = (HashMap<String, Object>)parser.parse(new FileInputStream(this.mainActivity.getFilesDir() + "/" + this.fileNames.get("data_game_parameter")));

            //表示準備
            bgImageView.setImageBitmap(this.mainActivity.decodeFile("image_game_bg" + (int)(Math.random() * 3 + 1)));
            pointsImageView.setImageBitmap(this.mainActivity.decodeFile("image_o02"));
            // Integer alpha on a 0–255 scale, so 204 draws the icon at 80% opacity.
            pointsImageView.setAlpha(204);
            timeImageView.setImageBitmap(this.mainActivity.decodeFile("image_o01"));
            timeImageView.setAlpha(204);
            recycleBoxImageView.setImageBitmap(this.mainActivity.decodeFile("image_f01"));
            this.starImageView.setImageBitmap(this.mainActivity.decodeFile("image_star"));
            this.okImageView.setImageBitmap(this.mainActivity.decodeFile("image_ok"));
            this.ngImageView.setImageBitmap(this.mainActivity.decodeFile("image_ng"));
            button.setImageBitmap(this.mainActivity.decodeFile("image_b13"));
            clearImageView.setImageBitmap(this.mainActivity.decodeFile("image_clear"));
            button12.setImageBitmap(this.mainActivity.decodeFile("image_b12"));
            button10.setImageBitmap(this.mainActivity.decodeFile("image_b10"));
            button09.setImageBitmap(this.mainActivity.decodeFile("image_b09"));
            button08.setImageBitmap(this.mainActivity.decodeFile("image_b08"));

            // Entries with gID "0" are skipped; every other entry goes to garbages, and those with
            // a "name" also go to recycles, so recycles is a subset of garbages in plist order.
            ArrayList<Object> arr = (ArrayList<Object>)paramDict.get("garbage");
            this.garbages = new ArrayList<Object>();
            this.recycles = new ArrayList<Object>();
            for(int i = 0; i < arr.size(); i++) {
                if(!((String)((HashMap<String, Object>)arr.get(i)).get("gID")).equals("0")) {
                    if(((HashMap<String, Object>)arr.get(i)).get("name") != null)
                        this.recycles.add(arr.get(i));
                    this.garbages.add(arr.get(i));
                }
            }
            this.trashNumber1 = Integer.parseInt((String)paramDict.get("trashNumber1"));
            this.trashNumber2 = Integer.parseInt((String)paramDict.get("trashNumber2"));
            // prepare needs the views and lists set above, so it runs last, and only on the first
            // creation.
            if(!this.initialized)
                this.prepare();
            this.initialized = true;
        } catch(FileNotFoundException ex) {
        } catch(NullPointerException ex) {
        }

        return view;
    }
    /**
     * Shows the first count at once, then calls onYourMark each second on a daemon timer, hopping
     * to the UI thread because views must not be touched from the timer thread. From a count of 3:
     * 3 now, 2 at 1 s, 1 at 2 s, 0 at 3 s, when start runs.
     */
    private void countdown() {
        this.onYourMark();
        mainActivity.soundPlay("countdown");
        this.onYourMarkTimer = new Timer(true);
        this.onYourMarkTimer.schedule(new TimerTask() {
            @Override public void run() {
                GamePlayFragment.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        GamePlayFragment.this.onYourMark();
                    }
                });
            }
        } , 1000, 1000);
    }

    /**
     * Resets a round: locks back navigation, restores the cover sheet, scatters new pieces,
     * rebuilds the list and score, and schedules the countdown; used at first creation and by
     * retry.
     */
    private void prepare() {
        //準備
        this.mainActivity.back_locked = true;
        this.comboCount =  0;
        this.paused = false;

        this.countLabel.setVisibility(View.INVISIBLE);
        this.clearView.setVisibility(View.INVISIBLE);

        //シートView
        this.sheetView.setVisibility(View.VISIBLE);
        this.sheetView.setClickable(true);
        // A zero-length fill-after animation from 1 to 1 overrides an earlier fill-after fade that
        // left the sheet transparent, so the sheet is fully opaque again on retry.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
        animation.setDuration(0);
        animation.setFillAfter(true);
        this.sheetView.startAnimation(animation);

        //シート2View
        this.sheet2View.setVisibility(View.INVISIBLE);
        this.sheet2View.setClickable(false);

        // 1秒毎にonYourMarkを呼び出す。
        this.onYourMarkTimer = null;
        this.onYourMarkCount = ONYOURMARKCOUNT;
        // The countdown begins 750 ms later; new Handler() binds to the calling thread's looper,
        // here the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            GamePlayFragment.this.countdown();
            }
        }, 750);

        // Pieces start below the trash box row. With width 640 (factor 2), stageWidth = 640 − 2 ×
        // 106 = 428 and x falls in [53, 481), so even the rightmost piece ends at 587, inside the
        // container.
        this.stageY = this.trashBox.getLayoutParams().height;
        Log.e("hoge", "stageY:" + this.stageY / this.factor);
        this.stageWidth = (int)(this.width - TRASHWIDTH * this.factor * 2);
        // Vertical room is the height minus the button bar, header and trash box row, minus 1.5
        // piece heights; with the half-piece offset on y, a piece's bottom edge reaches at most
        // height minus the button bar and header.
        this.stageHeight = (int)(this.height - this.stopButtonView.getLayoutParams().height - (this.headerView.getLayoutParams().height + this.stageY) - TRASHHEIGHT * this.factor * 1.5f);

        // ids1 is a shuffled order over indices 0..recycles.size()-1 and ids2 over the remaining
        // garbages.size()-recycles.size() indices, so each round draws pieces in a fresh random
        // order.
        ArrayList<Integer> ids1 = new ArrayList<Integer>();
        for(int i = 0; i < this.recycles.size(); i++)
            ids1.add(i);
        Collections.shuffle(ids1);
        ArrayList<Integer> ids2 = new ArrayList<Integer>();
        for(int i = 0; i < this.garbages.size() - this.recycles.size(); i++)
            ids2.add(i);
        Collections.shuffle(ids2);

        ImageButton button;
        this.trashes = new ArrayList<ImageButton>();
        // placed[i] marks the garbages entries that got at least one piece; only those appear in
        // the list.
        ArrayList<Boolean> placed = new ArrayList<Boolean>();
        this.items = new ArrayList<Object>();
        for(int i = 0; i < this.garbages.size(); i++)
            placed.add(false);

        FrameLayout.LayoutParams layoutParams;
        int tag;
        // Piece i < trashNumber1 takes a named entry, the rest an unnamed one; the modulo cycles
        // when there are more pieces than entries, e.g. 3 named entries and trashNumber1 = 5 use
        // ids1[0], ids1[1], ids1[2], ids1[0], ids1[1]. Each pool must be non-empty when its count
        // is positive.
        for(int i = 0; i < this.trashNumber1 + this.trashNumber2; i++) {
            button = new ImageButton(this.mainActivity);
            int x = (int)(Math.random() * this.stageWidth + TRASHWIDTH * this.factor / 2);
            int y = (int)(this.stageY + Math.random() * this.stageHeight + TRASHHEIGHT * this.factor / 2);
            layoutParams = new FrameLayout.LayoutParams((int)(TRASHWIDTH * this.factor), (int)(TRASHHEIGHT * this.factor));
            // LEFT|TOP gravity makes the margins act as absolute x/y positions inside stageView.
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.setMargins(x, y, 0, 0);
            if(i < this.trashNumber1) {
                tag = ids1.get(i % this.recycles.size());
            } else {
                // Unnamed indices are offset by recycles.size(), so the first recycles.size()
                // entries of garbages are taken to be the named ones; the plist must list named
                // entries first for the two pools to line up.
                tag = ids2.get((i - this.trashNumber1) % (this.garbages.size() - this.recycles.size()));
                tag += this.recycles.size();
            }
            // The view id is the entry's gID, used both for the image name and in onTouch's
            // recyclable test; pieces drawn from the same entry share an id.
            button.setId(Integer.parseInt((String) ((HashMap<String, Object>) this.garbages.get(tag)).get("gID")));
            placed.set(tag, true);
            button.setScaleType(ImageView.ScaleType.FIT_XY);
            button.setLayoutParams(layoutParams);
            button.setPadding(0, 0, 0, 0);
            // The image name is the gID padded to two digits, e.g. gID 7 gives "image_g07".
            button.setImageBitmap(this.mainActivity.decodeFile(String.format("image_g%02d", button.getId())));
            button.setBackgroundColor(Color.TRANSPARENT);
            // The "trash" tag is what onTouch uses to tell pieces from buttons.
            button.setTag("trash");
            button.setOnTouchListener(this);
            this.trashes.add(button);
        }
        // Shuffling before adding randomises the stacking, since children added later draw on top.
        Collections.shuffle(this.trashes);
        for(int i = 0; i < this.trashes.size(); i++) {
            this.stageView.addView(this.trashes.get(i));
        }

        //名前のあるもの（リサイクル品）は一覧の後ろに並べる
        ArrayList<Object> recycleItems = new ArrayList<Object>();
        for(int i = 0; i < this.garbages.size(); i++) {
            if(placed.get(i)) {
                if (((HashMap<String, Object>) this.garbages.get(i)).get("name") != null)
                    recycleItems.add(this.garbages.get(i));
                else
                    this.items.add(this.garbages.get(i));
            }
        }
        // Within each group, entries keep plist order.
        for(int i = 0; i < recycleItems.size(); i++)
            this.items.add(recycleItems.get(i));

        //人物animation
        AnimationDrawable anim2;
        // Four frames of 200 ms with the second frame repeated, so the loop plays forward and
        // back; decodeFile runs once per frame, so image_a02 is decoded twice.
        anim2 = new AnimationDrawable();
        anim2.addFrame(new BitmapDrawable(getResources(), this.mainActivity.decodeFile("image_a01")), 200);
        anim2.addFrame(new BitmapDrawable(getResources(), this.mainActivity.decodeFile("image_a02")), 200);
        anim2.addFrame(new BitmapDrawable(getResources(), this.mainActivity.decodeFile("image_a03")), 200);
        anim2.addFrame(new BitmapDrawable(getResources(), this.mainActivity.decodeFile("image_a02")), 200);

        anim2.setOneShot(false);
        this.aAnime.setImageDrawable(anim2);
        // start is posted so it runs once the view has been attached and laid out, not during
        // onCreateView.
        this.aAnime.post(new Runnable() {
            @Override
            public void run() {
                anim2.start();
            }
        });

        AnimationDrawable anim3;
        anim3 = new AnimationDrawable();
        // Holds the first frame for 2000 ms, then plays three 100 ms frames, and loops.
        anim3.addFrame(new BitmapDrawable(getResources(), this.mainActivity.decodeFile("image_e03")), 2000);
        anim3.addFrame(new BitmapDrawable(getResources(), this.mainActivity.decodeFile("image_e02")), 100);
        anim3.addFrame(new BitmapDrawable(getResources(), this.mainActivity.decodeFile("image_e01")), 100);
        anim3.addFrame(new BitmapDrawable(getResources(), this.mainActivity.decodeFile("image_e02")), 100);

        anim3.setOneShot(false);
        this.eAnime.setImageDrawable(anim3);
        this.eAnime.post(new Runnable() {
            @Override
            public void run() {
                anim3.start();
            }
        });

        // Clears the combo window reference along with the multiplier, score and sort count, so
        // each round starts from zero.
        this.comboTimer = null;
        this.points = 0;
        this.updatePoints();

        this.timeLabel.setText("00:00:00.0");
        this.comboFactor = 1.0f;
        this.classified = 0;

        //リスト
        this.garbagesListView.setAdapter(new ArrayAdapter<Object>(this.mainActivity, 0, this.items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated and scaled only when no view is recycled, so each row view's
                // text is scaled once rather than on every bind.
                if (convertView == null) {
                    convertView = GamePlayFragment.this.mainActivity.getLayoutInflater().inflate(R.layout.game_cell, null);
                    convertView.setLayoutParams(new AbsListView.LayoutParams((int)(GamePlayFragment.this.factor * 240), (int)(GamePlayFragment.this.factor * 36)));
                    TextView label;
                    label = convertView.findViewById(R.id.name_label);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * GamePlayFragment.this.factor);
                    label = convertView.findViewById(R.id.class_label);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * GamePlayFragment.this.factor);
                }

                // ゴミ情報を取得
                HashMap<String, Object> item = (HashMap<String, Object>) this.getItem(position);

                ImageView iconView = convertView.findViewById(R.id.icon_view);
                iconView.setImageBitmap(mainActivity.decodeFile(String.format("image_g%02d", Integer.parseInt((String)item.get("gID")))));

                TextView nameLabel = convertView.findViewById(R.id.name_label);
                // Named entries show "name"; the others fall back to "name2".
                nameLabel.setText((String) item.get(item.get("name") == null ? "name2" : "name"));
                TextView classLabel = convertView.findViewById(R.id.class_label);
                classLabel.setText((String) item.get("class"));
                return convertView;
            }
            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        });
    }

    /**
     * Mirrors points into the header label; called after every score change.
     */
    private void updatePoints() {
        this.pointsLabel.setText("" + this.points);
    }

    private void onYourMark() {
        //カウント
        if(this.paused)
            return;
        this.countLabel.setVisibility(View.VISIBLE);
        this.countLabel.setText("" + this.onYourMarkCount);
        // At 0 the label is hidden, the timer is cancelled and cleared, and play starts; the count
        // then drops to -1, and no later tick arrives because the timer is gone.
        if(this.onYourMarkCount == 0) {
            if (this.onYourMarkTimer != null) {
                this.countLabel.setVisibility(View.INVISIBLE);
                this.onYourMarkTimer.cancel();
                this.onYourMarkTimer = null;
                this.start();
            }
        }
        this.onYourMarkCount--;
    }

    /**
     * Unlocks back navigation, then after 700 ms fades the start label and cover sheet over 300
     * ms, and after those 300 ms hides them and starts the clock, so timing begins 1000 ms after
     * start is called.
     */
    private void start() {
        //開始
        this.mainActivity.back_locked = false;
        this.points = 0;
        this.startLabel.setVisibility(View.VISIBLE);
        // A zero-length 1→1 fill-after animation makes the label fully opaque again after the
        // previous round's fade.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
        animation.setDuration(0);
        animation.setFillAfter(true);
        this.startLabel.startAnimation(animation);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(300);
                animation.setFillAfter(true);
                GamePlayFragment.this.startLabel.startAnimation(animation);
                // The same animation instance drives both views, so they fade together.
                GamePlayFragment.this.sheetView.startAnimation(animation);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    GamePlayFragment.this.startLabel.setVisibility(View.INVISIBLE);

                    GamePlayFragment.this.sheetView.setVisibility(View.INVISIBLE);
                    // A clickable sheet takes every touch; making it non-clickable and invisible
                    // lets touches reach the pieces beneath.
                    GamePlayFragment.this.sheetView.setClickable(false);
                    // The clock restarts from zero only once the sheet is gone; the first tick
                    // comes 100 ms later.
                    GamePlayFragment.this.timeCount = 0;
                    GamePlayFragment.this.timer = new Timer(true);
                    GamePlayFragment.this.timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            GamePlayFragment.this.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GamePlayFragment.this.timeCountUp();
                                }
                            });
                        }
                    }, 100, 100);
                    }
                }, 300);
            }
        }, 700);
    }

    /**
     * Sets paused and asks through a dialog whether to leave; the text comes from "pause_message"
     * in paramDict.
     */
    private void pause() {
        //停止くんです
        this.paused = true;

        new AlertDialog.Builder(this.mainActivity)
                .setMessage((String)this.paramDict.get("pause_message"))
                .setPositiveButton(getString(R.string.はい), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving stops the countdown or the game clock, whichever runs.
                        if(GamePlayFragment.this.onYourMarkTimer != null)
                            GamePlayFragment.this.onYourMarkTimer.cancel();
                        if(GamePlayFragment.this.timer != null)
                            GamePlayFragment.this.timer.cancel();
                        GamePlayFragment.this.mainActivity.removeModal(GamePlayFragment.this);
                    }
                })
                .setNegativeButton(getString(R.string.いいえ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resuming only clears the flag; the countdown and clock timers were never
                        // stopped, so they carry on from where their counts froze.
                        GamePlayFragment.this.paused = false;
                    }
                })
                .show();
    }

    /**
     * Each call adds one tenth of a second and formats hours:minutes:seconds.tenths. Example: 3725
     * gives 3725/36000 = 0, (3725/600)%60 = 6, (3725/10)%60 = 12 and 3725%10 = 5, shown as
     * "00:06:12.5".
     */
    private void timeCountUp() {
        if(this.paused)
            return;
        this.timeCount++;
        this.timeLabel.setText(String.format("%02d:%02d:%02d.%d",
                this.timeCount / 36000, (this.timeCount / 600) % 60, (this.timeCount / 10) % 60, this.timeCount % 10));
    }

    /**
     * Scales width, height and all four margins of a FrameLayout child by factor; the cast throws
     * ClassCastException for any other kind of layout params.
     */
    private void setLayoutParams(View view) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        layoutParams.width = this.adjustParam(layoutParams.width);
        layoutParams.height = this.adjustParam(layoutParams.height);
        layoutParams.setMargins(this.adjustParam(layoutParams.leftMargin), this.adjustParam(layoutParams.topMargin), this.adjustParam(layoutParams.rightMargin), this.adjustParam(layoutParams.bottomMargin));
        view.setLayoutParams(layoutParams);
    }
    /**
     * Only positive values are scaled, so 0 and the negative MATCH_PARENT (-1) and WRAP_CONTENT
     * (-2) constants pass through unchanged; e.g. 40 with factor 2 becomes 80.
     */
    private int adjustParam(int param) {
        return param > 0 ? (int)(param * this.factor) : param;
    }

    @Override
    public Animation onCreateAnimation (int transit, boolean enter, int nextAnim){
        if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
            if(enter)
                return(AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_right));
            else
                return(AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_left));
        }else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
            if(enter)
                return(AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_left));
            else
                return(AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_right));
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = (MainActivity)activity;
    }

    //////////////////////////////////////////////////////////////////////////////
    // View onTouchListener
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView iv = (ImageView)v;
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Darkens the image while pressed with a translucent black filter (alpha 100 of 255).
            iv.setColorFilter(Color.argb(100, 0, 0, 0));
            if((v.getTag() != null) && (v.getTag().equals("trash"))) {
                // getRawX/Y are screen coordinates while getLeft/Top are parent-relative, so the
                // offset includes the parent's screen position, and subtracting it during a move
                // gives parent-relative positions again.
                this.diffX = event.getRawX() - v.getLeft();
                this.diffY = event.getRawY() - v.getTop();
                this.x0 = v.getLeft();
                this.y0 = v.getTop();
                // Brings the dragged piece above its siblings so it draws over other pieces.
                this.stageView.bringChildToFront(v);
                this.stageView.invalidate();
            }
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            if((v.getTag() != null) && (v.getTag().equals("trash"))) {
                int x = (int)(event.getRawX() - this.diffX);
                int y = (int)(event.getRawY() - this.diffY);
                if(y < 0)
                    y = 0;
                // Moves the piece with layout() directly, leaving its layout params untouched; y
                // is clamped at the top of stageView, x is not clamped.
                v.layout(x, y, x + v.getWidth(), y + v.getHeight());
            } else {
                // On a plain button, any movement drops the pressed tint.
                iv.setColorFilter(null);
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            iv.setColorFilter(null);
            if((v.getTag() != null) && (v.getTag().equals("trash"))) {
                // Hit tests use the piece's centre point.
                float x = v.getLeft() + TRASHWIDTH * this.factor / 2;
                float y = v.getTop() + TRASHHEIGHT * this.factor / 2;
                v.layout(v.getLeft(), v.getTop(), v.getLeft() + v.getWidth(), v.getTop() + v.getHeight());

                // Tolerance is half the horizontal gap between the trash box's right edge and the
                // recycle machine's left edge; a box at 20 with width 100 and a machine at 200
                // give (200 − 120) / 2 = 40 px of slack on every side of each target.
                float tolerance = (this.recycleMachine.getLeft() -(this.trashBox.getLeft() + this.trashBox.getWidth())) / 2.0f;

                // IDが リサイクル品の数以下ならリサイクル品
                boolean recyclable = v.getId() <= recycles.size();

                // The trash box is tested first, so a centre inside both enlarged areas counts as
                // a trash box drop; a drop outside both leaves the piece where it was released,
                // with no change in score.
                if(((this.trashBox.getLeft() - tolerance) <= x) && (x <= (this.trashBox.getLeft() + this.trashBox.getWidth() + tolerance))
                        && ((this.trashBox.getTop() - tolerance) <= y) && (y <= (this.trashBox.getTop() + this.trashBox.getHeight() + tolerance))
                        ) {
                    // A correct drop disables the piece, so its touch listener no longer fires,
                    // then shrinks, fades and slides it to the target centre over 500 ms; it stays
                    // in trashes until retry.
                    if(!recyclable) {
                        v.setEnabled(false);
                        this.showOK(false);
                        AnimationSet animationSet = new AnimationSet(true);
                        AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
                        animation1.setDuration(500);
                        animation1.setFillAfter(true);
                        animationSet.addAnimation(animation1);
                        ScaleAnimation animation2 = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f);
                        animation2.setDuration(500);
                        animationSet.addAnimation(animation2);
                        // Translation deltas run from the piece's current top-left to the target's
                        // centre.
                        TranslateAnimation animation3 = new TranslateAnimation(0, this.trashBox.getLeft() + this.trashBox.getWidth()/2.0f - v.getLeft(), 0, this.trashBox.getTop() + this.trashBox.getHeight()/2.0f - v.getTop());
                        animation3.setDuration(500);
                        animation3.setFillAfter(true);
                        animationSet.addAnimation(animation3);
                        v.startAnimation(animationSet);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Hidden when the 500 ms animation ends, so the piece stops
                                // drawing once its fill-after fade is finished.
                                v.setVisibility(View.INVISIBLE);
                            }
                        }, 500);
                    } else {
                        this.showNG();
                        // Wrong target: showNG costs points, and TranslateAnimationEx gets the
                        // piece, 200, its current left/top and the drag-start x0/y0 recorded at
                        // ACTION_DOWN.
                        TranslateAnimationEx action = new TranslateAnimationEx(v, 200, v.getLeft(), (int)x0, v.getTop(), (int)y0);
                        action.animate();
                    }
                } else if(((this.recycleMachine.getLeft() - tolerance) <= x) && (x <= (this.recycleMachine.getLeft() + this.recycleMachine.getWidth() + tolerance))
                        && ((this.recycleMachine.getTop() - tolerance) <= y) && (y <= (this.recycleMachine.getTop() + this.recycleMachine.getHeight() + tolerance))
                        ) {
                    // Mirrors the trash box branch, except that only recyclable pieces are correct
                    // here and showOK(true) adds the star effect.
                    if(recyclable) {
                        v.setEnabled(false);
                        this.showOK(true);
                        AnimationSet animationSet = new AnimationSet(true);
                        AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
                        animation1.setDuration(500);
                        animation1.setFillAfter(true);
                        animationSet.addAnimation(animation1);
                        ScaleAnimation animation2 = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f);
                        animation2.setDuration(500);
                        animationSet.addAnimation(animation2);
                        TranslateAnimation animation3 = new TranslateAnimation(0, this.recycleMachine.getLeft() + this.recycleMachine.getWidth()/2.0f - v.getLeft(), 0, this.recycleMachine.getTop() + this.recycleMachine.getHeight()/2.0f - v.getTop());
                        animation3.setDuration(500);
                        animation3.setFillAfter(true);
                        animationSet.addAnimation(animation3);
                        v.startAnimation(animationSet);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setVisibility(View.INVISIBLE);
                            }
                        }, 500);
                    } else {
                        this.showNG();
                        TranslateAnimationEx action = new TranslateAnimationEx(v, 200, v.getLeft(), (int)x0, v.getTop(), (int)y0);
                        action.animate();
                    }
                }
            }
        }
        return false;
    }
    /**
     * Scores a correct sort: shows OK, or the next combo image if the combo window is open,
     * optionally plays the star effect, restarts the one-second window, adds time-based points and
     * checks for the end of the round.
     */
    private void showOK(boolean recycle) {
        // Clearing all four effect animations first cuts off fades still running from the previous
        // result.
        this.okImageView.clearAnimation();
        this.ngImageView.clearAnimation();
        this.starImageView.clearAnimation();
        this.comboImageView.clearAnimation();
        this.ngImageView.setVisibility(View.INVISIBLE);
        // No pending comboTimer means there has been no correct sort yet, or the last one is more
        // than a second old.
        if(this.comboTimer == null) {
            mainActivity.soundPlay("OK");
            this.comboImageView.setVisibility(View.INVISIBLE);
            this.okImageView.setVisibility(View.VISIBLE);
            this.okImageView.setAlpha(255);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(200);
                    animation.setFillAfter(true);
                    GamePlayFragment.this.okImageView.startAnimation(animation);
                }
            }, 300);

        } else {
            mainActivity.soundPlay("combo");
            this.okImageView.setVisibility(View.INVISIBLE);
            this.comboCount++;
            // comboCount reaches 1 on the first combo, giving "image_combo01", then 02 and so on
            // while sorts keep landing within a second of each other.
            this.comboImageView.setImageBitmap(mainActivity.decodeFile(String.format("image_combo%02d", this.comboCount)));
            this.comboImageView.setVisibility(View.VISIBLE);
            this.comboImageView.setAlpha(255);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(200);
                    animation.setFillAfter(true);
                    GamePlayFragment.this.comboImageView.startAnimation(animation);
                }
            }, 300);
        }

        if(recycle) {
            this.starImageView.setVisibility(View.VISIBLE);
            // Hides the star at once with a zero-length fill-after alpha of 0, then places it at
            // half the machine's width and height before the delayed effect.
            AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
            animation.setDuration(0);
            animation.setFillAfter(true);
            this.starImageView.startAnimation(animation);
            int x = (int)(this.recycleMachine.getWidth()/2.0f);
            int y = (int)(this.recycleMachine.getHeight()/2.0f);
            this.starImageView.layout(x, y, x + this.starImageView.getWidth(), y + this.starImageView.getHeight());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimationSet animationSet = new AnimationSet(true);

                    AlphaAnimation animation1;
                    animation1 = new AlphaAnimation(0.0f, 1.0f);
                    animation1.setDuration(200);
                    animation1.setFillAfter(true);
                    animationSet.addAnimation(animation1);

                    RotateAnimation animation2;
                    // The rotation direction is random, −180° or +180°, about the star's centre.
                    animation2 = new RotateAnimation(0.0f, -((Math.random() < 0.5 ? 1 : -1) * 180), GamePlayFragment.this.starImageView.getWidth()/2.0f, GamePlayFragment.this.starImageView.getHeight()/2.0f);
                    animation2.setDuration(200);
                    animation2.setFillAfter(true);
                    animationSet.addAnimation(animation2);

                    ScaleAnimation animation3;
                    animation3 = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f);
                    animation3.setDuration(200);
                    animationSet.addAnimation(animation3);

                    TranslateAnimation animation4;
                    // The star rises 50 design units, scaled by factor.
                    animation4 = new TranslateAnimation(0, 0, 0, -50 * GamePlayFragment.this.factor);
                    animation4.setDuration(200);
                    animation4.setFillAfter(true);
                    animationSet.addAnimation(animation4);

                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animator) {
                            GamePlayFragment.this.starImageView.setVisibility(View.INVISIBLE);
                        }
                    });
                    GamePlayFragment.this.starImageView.startAnimation(animationSet);
                }
            }, 300);


        }

        // A correct sort inside the window sets comboFactor to 1.2 before the points below are
        // computed, so this sort itself is boosted.
        if(this.comboTimer != null) {
            this.comboTimer.cancel();
            this.comboTimer = null;
            this.comboFactor = 1.2f;
        }
        // Restarts the window: if no correct sort follows within 1000 ms, comboEnd resets the
        // multiplier and the combo count.
        this.comboTimer = new Timer(true);
        this.comboTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            GamePlayFragment.this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GamePlayFragment.this.comboEnd();
                }
            });
            }
        } , 1000);

        // Base points fall with elapsed tenths of a second: up to 10 s gives 100, 20 s 80, 30 s
        // 60, 60 s 40, later 30. Example: a combo sort at timeCount 250 scores (int)(60 × 1.2) =
        // 72.
        int point = 100;
        if(this.timeCount <= 100)
            point = 100;
        else if(this.timeCount <= 200)
            point = 80;
        else if(this.timeCount <= 300)
            point = 60;
        else if(this.timeCount <= 600)
            point = 40;
        else
            point = 30;

        this.points += (int)(point * this.comboFactor);
        this.updatePoints();

        // Only correct sorts are counted, and there are trashNumber1 + trashNumber2 pieces, so the
        // round ends once each piece is sorted.
        classified++;
        if(classified == (this.trashNumber1 + trashNumber2))
            clear();
    }
    /**
     * Ends the round: stops both timers, adds points to the running "totalPoints" in default
     * SharedPreferences, and fades in the result sheet with the time, the round's points and the
     * new total.
     */
    private void clear() {
        this.timer.cancel();
        this.timer = null;
        if(this.comboTimer != null) {
            this.comboTimer.cancel();
            this.comboTimer = null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // The total is 0 when nothing is stored yet; commit writes synchronously before the total
        // is displayed.
        long totalPoints = prefs.getLong("totalPoints", 0);
        totalPoints += this.points;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("totalPoints", totalPoints);
        editor.commit();

        this.sheet2View.setVisibility(View.VISIBLE);
        this.sheet2View.setClickable(true);
        this.clearView.setVisibility(View.VISIBLE);

        // Copies the header labels' final text, so the result shows exactly what was on screen.
        this.clearTimeLabel.setText(this.timeLabel.getText());
        this.clearPointsLabel.setText(this.pointsLabel.getText());
        this.clearTotalPointsLabel.setText("" + totalPoints);

        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        this.sheet2View.startAnimation(animation);
        this.clearView.startAnimation(animation);
    }
    /**
     * Closes the combo window if one is open, resetting the multiplier to 1.0 and the count to 0;
     * with no pending timer it does nothing.
     */
    private void comboEnd() {
        if(this.comboTimer != null) {
            this.comboTimer.cancel();
            this.comboTimer = null;
            this.comboFactor = 1.0f;
            this.comboCount = 0;
        }
    }
    /**
     * Handles a wrong drop: shows NG, hides the OK and star effects, ends any combo and takes off
     * 100 points with a floor of 0 (60 becomes 0, 250 becomes 150).
     */
    private void showNG() {
        mainActivity.soundPlay("NG");
        this.okImageView.clearAnimation();
        this.ngImageView.clearAnimation();
        this.starImageView.clearAnimation();
        this.okImageView.setVisibility(View.INVISIBLE);
        this.starImageView.setVisibility(View.INVISIBLE);
        this.ngImageView.setVisibility(View.VISIBLE);
        this.ngImageView.setAlpha(255);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(200);
            animation.setFillAfter(true);
            GamePlayFragment.this.ngImageView.startAnimation(animation);
            }
        }, 300);

        this.comboEnd();
        this.points -= 100;
        if(this.points < 0)
            this.points = 0;
        this.updatePoints();
    }
    /**
     * Removes the previous round's pieces and clears the result views' finished fade animations
     * before prepare hides those views and deals a new round.
     */
    private void retry() {
        for(int i = 0; i < trashes.size(); i++)
            this.stageView.removeView(this.trashes.get(i));
        this.clearView.clearAnimation();
        this.sheet2View.clearAnimation();
        this.prepare();
    }
    /**
     * Differs from button08's close only in setting openCollection first.
     */
    private void toCollection() {
        this.mainActivity.openCollection = true;
        this.mainActivity.removeModal(this);
    }
    private void toggleGarbages() {
        // Any state other than INVISIBLE, GONE included, becomes INVISIBLE.
        this.garbagesView.setVisibility(this.garbagesView.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
    }
}
