/*
 * Runs the feeding screen, where the player spends a fixed number of saved points on one garbage
 * type and receives a random item not yet in their collection. onCreateView reads the game
 * parameter plist, lays out one button per named garbage entry and calls checkItems to decide
 * which buttons can be used. A button click goes to confirm, then to feed, which charges the
 * points, picks and stores the item, and plays a timed animation. The last frame of that animation
 * schedules toItem, which opens the item screen. Points and the collection are kept in the default
 * SharedPreferences under "totalPoints" and "collection".
 */
package jp.selmetia.app.Selmetia0064ML;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GameEatFragment extends Fragment implements View.OnTouchListener {
  private MainActivity mainActivity;
  private int width, height;
  private float factor;
  private HashMap<String, String> fileNames;
  
  /**
   * The garbage entry whose gID is "0". Its items form a shared pool that every feed can draw
   * from, and it gets no button.
   */
  private HashMap<String, Object> recycle0;
  /**
   * Named garbage entries other than gID 0, in plist order. Index k here matches button k in
   * gButtons.
   */
  private ArrayList<HashMap<String, Object>> recycles;
  private ArrayList<ImageButton> gButtons;
  private HashMap<String, Object> paramDict;
  private List<String> eatingAnime;
  private FrameLayout eatingView;
  private TextView eatingLabel;
  private TextView totalPointsLabel;
  private ImageView feedImageView, aAnime2;
  /**
   * eatingCount is the position in eatingAnime for the next tick. eatingNumber is the frame number
   * last shown, and is used to skip reloading an unchanged image.
   */
  private int eatingNumber, eatingCount;
  private Timer eatingTimer;
  private int eatPoints;
  /**
   * Encoded item chosen by the last feed: gID * 1000 + item position. For example, 3002 is item 2
   * of gID 3, and 4 is item 4 of the shared pool.
   */
  private int newItem;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    final GameEatFragment that = this;
    View rootView = inflater.inflate(R.layout.fragment_game_eat, container, false);
    // Needs mainActivity from onAttach and a container that has already been laid out; before
    // layout, both sizes read as 0.
    width = mainActivity.mainContainer.getWidth();
    height = mainActivity.mainContainer.getHeight();
    // All sizes are authored for a 320-unit-wide screen. A 1080 px wide container gives factor
    // 3.375, so a 70-unit button becomes 236 px.
    factor = width / 320f;
    FrameLayout headerView = rootView.findViewById(R.id.header_view);
    FrameLayout gButtonsView = rootView.findViewById(R.id.g_buttons_view);
    eatingView = rootView.findViewById(R.id.eating_view);
    FrameLayout eatingInnerView = rootView.findViewById(R.id.eating_inner_view);
    FrameLayout totalPointsView = rootView.findViewById(R.id.total_points_view);
    TextView messageLabel = rootView.findViewById(R.id.message_label);
    messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageLabel.getTextSize() * factor);
    eatingLabel = rootView.findViewById(R.id.eating_label);
    eatingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, eatingLabel.getTextSize() * factor);
    TextView totalPointsTitleLabel = rootView.findViewById(R.id.total_points_title_label);
    totalPointsTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, totalPointsTitleLabel.getTextSize() * factor);
    totalPointsLabel = rootView.findViewById(R.id.total_points_label);
    totalPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, totalPointsLabel.getTextSize() * factor);
    ImageView aAnime = rootView.findViewById(R.id.a_anime);
    aAnime2 = rootView.findViewById(R.id.a_anime2);
    ImageView balloonImageView = rootView.findViewById(R.id.balloon_image_view);
    feedImageView = rootView.findViewById(R.id.feed_image_view);
    
    // Header and panel heights come from the layout file and are scaled by factor. The width is
    // the full container width.
    LinearLayout.LayoutParams headerViewParams = new LinearLayout.LayoutParams(width, (int) (headerView.getLayoutParams().height * factor));
    headerView.setLayoutParams(headerViewParams);
    FrameLayout.LayoutParams eatingInnerViewParams = new FrameLayout.LayoutParams(width, (int) (eatingInnerView.getLayoutParams().height * factor));
    eatingInnerView.setLayoutParams(eatingInnerViewParams);
    LinearLayout.LayoutParams totalPointsViewParams = new LinearLayout.LayoutParams(width, (int) (totalPointsView.getLayoutParams().height * factor));
    totalPointsView.setLayoutParams(totalPointsViewParams);
    
    fileNames = mainActivity.fileNames;
    
    FrameLayout.LayoutParams recycleLabelLayoutParams, gButtonLayoutParams;
    final ImageButton button06 = rootView.findViewById(R.id.button06);
    button06.setOnTouchListener(this);
    button06.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mainActivity.soundPlay("button");
        mainActivity.removeModal(that);
      }
    });
    final String filesDir = mainActivity.getFilesDir().toString();
    
    // A missing parameter file, or a null from any absent key below, ends setup here. The view is
    // still returned, with whatever was built before that point.
    try {
      paramDict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(filesDir + "/" + fileNames.get("data_game_parameter")));
      // eat_animation is a comma-separated list of frame numbers, and feed shows one per 100 ms
      // tick.
      eatingAnime = Arrays.asList(((String)paramDict.get("eat_animation")).split(","));
      
      button06.setImageBitmap(mainActivity.decodeFile("image_b07"));
      balloonImageView.setImageBitmap(mainActivity.decodeFile("image_hukidashi02"));
      messageLabel.setText((String)paramDict.get("eat_message"));
      // Cost of one feed. It is subtracted in feed and compared against the saved total in
      // checkItems.
      eatPoints = Integer.parseInt((String)paramDict.get("eat_points"));
      
      // Idle loop of four 250 ms frames, c09, c10, c11, c10, with c10 repeated so the sequence
      // swings back and forth.
      final AnimationDrawable anim = new AnimationDrawable();
      anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image_c09")), 250);
      anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image_c10")), 250);
      anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image_c11")), 250);
      anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image_c10")), 250);
      anim.setOneShot(false);
      aAnime.setImageDrawable(anim);
      // Started from a posted runnable so the drawable begins after the view is attached.
      aAnime.post(new Runnable() {
        @Override
        public void run() {
          anim.start();  // Start the animation
        }
      });
      
      
      ArrayList<HashMap<String,Object>> garbage = (ArrayList<HashMap<String, Object>>) paramDict.get("garbage");
      recycles = new ArrayList<HashMap<String, Object>>();
      gButtons = new ArrayList<ImageButton>();
      for (int m=0; m < garbage.size(); m++) {
        // gID 0 is kept aside as the shared pool and gets no button. Entries with no name are
        // skipped as well.
        if ((garbage.get(m)).get("gID").equals("0")) {
          recycle0 = garbage.get(m);
          continue;
        }
        if ((garbage.get(m)).get("name") == null) continue;
        int gID = Integer.parseInt((String)(garbage.get(m)).get("gID"));
        TextView recycleLabel = new TextView(mainActivity);
        recycleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * factor);
        recycleLabel.setGravity(Gravity.CENTER);
        recycleLabel.setTextColor(Color.rgb(217, 107, 14));
        recycleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        recycleLabel.setText((String)(garbage.get(m)).get("name"));
        recycleLabelLayoutParams = new FrameLayout.LayoutParams((int)(80 * factor), (int)(40 * factor));
        recycleLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // n = gButtons.size() is this button's slot, three per row, at column n % 3 and row n / 3.
        // Slot n = 4 puts the label at x 120, y 280 and the button at x 125, y 320, before
        // scaling.
        recycleLabelLayoutParams.setMargins((int) ((30 + 90 * (gButtons.size() % 3)) * factor), (int) ((165 + 115 * (gButtons.size() / 3)) * factor), 0, 0);
        recycleLabel.setLayoutParams(recycleLabelLayoutParams);
        gButtonsView.addView(recycleLabel);
        final ImageButton gButton = new ImageButton(mainActivity);
        gButtonLayoutParams = new FrameLayout.LayoutParams((int) (70 * factor), (int) (70 * factor));
        gButtonLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        gButtonLayoutParams.setMargins((int) ((35 + 90 * (gButtons.size() % 3)) * factor), (int) ((205 + 115 * (gButtons.size() / 3)) * factor), 0, 0);
        gButton.setScaleType(ImageView.ScaleType.FIT_XY);
        gButton.setLayoutParams(gButtonLayoutParams);
        gButton.setPadding(0, 0, 0, 0);
        // Image name is built from the gID, so gID 3 gives image_gl03.
        gButton.setImageBitmap(mainActivity.decodeFile(String.format("image_gl%02d", gID)));
        gButton.setBackgroundColor(Color.TRANSPARENT);
        gButtons.add(gButton);
        gButtonsView.addView(gButton);
        gButton.setOnTouchListener(this);
        // Starts disabled; checkItems decides which buttons become usable.
        gButton.setEnabled(false);
        // Captured before recycles.add below, so it equals this entry's index in both recycles and
        // gButtons.
        final int index = recycles.size();
        gButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            mainActivity.soundPlay("button");
            confirm(index);
          }
        });
        
        recycles.add(garbage.get(m));
      }
      // Runs only after every button exists, because it indexes gButtons in step with recycles.
      checkItems();
      
    } catch (FileNotFoundException|NullPointerException e) {
    }
    return rootView;
  }
  
  /**
   * Asks before spending points. confirm_message is a format string given the lowercased item name
   * with each "pet" turned into "PET", so "Pet Bottle" shows as "PET bottle". Only the positive
   * button goes on to feed.
   */
  private void confirm(final int index) {
    final HashMap<String, Object> recycle = recycles.get(index);
    AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
    dialog.setMessage(String.format((String)paramDict.get("confirm_message"), (((String) (recycle.get("name"))).toLowerCase().replaceAll("pet", "PET"))))
        .setPositiveButton(getString(R.string.はい), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dlg, int whichButton) {
            feed(index);
          }
        })
        .setNegativeButton(getString(R.string.いいえ), null).show();
    
  }
  
  /**
   * Charges eatPoints, chooses and saves a new item, and starts the eating animation. The points
   * and the collection are each written with commit() before the animation starts.
   */
  private void feed(final int index) {
    eatingView.setVisibility(View.VISIBLE);
    SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(mainActivity);
    // Clamped at 0, so a total of 30 with eatPoints 50 is saved as 0, not -20.
    long totalPoints = data.getLong("totalPoints", 0) - eatPoints;
    if (totalPoints < 0) {
      totalPoints = 0;
    }
    SharedPreferences.Editor editor;
    editor = data.edit();
    editor.putLong("totalPoints", totalPoints);
    editor.commit();
    String collectionS = data.getString("collection","");
    // An empty saved string splits to one empty element, which matches no "gID_n" key.
    List<String> collection = Arrays.asList(collectionS.split(","));
    
    ArrayList<Integer> candidate = new ArrayList<Integer>();
    HashMap<String, Object> recycle = recycles.get(index);
    eatingCount = 0;
    eatingNumber = 0;
    // Daemon timer that ticks every 100 ms starting now; each tick hops to the UI thread.
    // back_locked stays true until the last frame.
    eatingTimer = new Timer(true);
    mainActivity.back_locked = true;
    eatingTimer.schedule(
        new TimerTask(){
          @Override
          public void run() {
            mainActivity.runOnUiThread(new Runnable(){
              public void run(){
                // Ticks queued on a busy UI thread can run after the cancel below, and are dropped.
                if (eatingTimer == null) return;
                // With a list of 20 frame numbers, the last one is shown about 1.9 s after the
                // start.
                int number = Integer.parseInt(eatingAnime.get(eatingCount));
                if (eatingNumber != number) {
                  aAnime2.setImageBitmap(mainActivity.decodeFile(String.format("image_c%02d", number)));
                }
                eatingNumber = number;
                // On the last frame the timer is cancelled and nulled, which also drops queued
                // ticks through the check above. toItem runs 250 ms later.
                if (eatingCount == eatingAnime.size() - 1) {
                  if (eatingTimer != null) {
                    eatingTimer.cancel();
                    eatingTimer = null;
                    mainActivity.back_locked = false;
                    new Handler().postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        toItem();
                      }
                    }, 250);
                  }
                }
                eatingCount++;
              }
            });
          }
        }
        , 0
        , 100
    );
    
    feedImageView.setImageBitmap(mainActivity.decodeFile(String.format("image_gl%02d", Integer.parseInt(((String) recycle.get("gID")))))
    );
    // Each missing item of the chosen garbage is added ten times and each missing shared item
    // once. With 2 missing own items and 5 missing shared ones, each own item has a 10/25 chance
    // and each shared one 1/25.
    ArrayList items1 = (ArrayList) recycle.get("items");
    for (int i=0; i < items1.size(); i++) {
      if (!collection.contains(((String)recycle.get("gID")) + "_" + (i+1))) {
        for (int k=0; k < 10; k++) {
          // Encoded as gID * 1000 + 1-based position, so item 2 of gID 3 is 3002. Shared items are
          // just their position.
          candidate.add(Integer.parseInt(((String)recycle.get("gID"))) * 1000 + (i+1));
        }
      }
    }
    items1 = (ArrayList) recycle0.get("items");
    for (int i=0; i < items1.size(); i++) {
      if (!collection.contains("0_" + (i+1))) {
        candidate.add(0 + (i+1));
      }
    }
    // Math.random() is below 1, so the index stays within candidate.
    newItem = candidate.get((int) (Math.random() * candidate.size()));
    // Re-read after the points commit, then appended with a leading comma unless it is empty. 3002
    // is saved as "3_2" and 4 as "0_4".
    collectionS = data.getString("collection","");
    editor = data.edit();
    editor.putString("collection", collectionS + (collectionS.equals("") ? "" : ",") + (newItem / 1000) + "_" + (newItem % 1000));
    editor.commit();
    
    // The label blinks, fading out and back every 500 ms without end, while the overlay fades in
    // once and keeps its final opacity.
    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setDuration(500);
    anim.setRepeatCount(Animation.INFINITE);
    anim.setRepeatMode(Animation.REVERSE);
    eatingLabel.startAnimation(anim);
    anim = new AlphaAnimation(0.0f, 1.0f);
    anim.setDuration(500);
    anim.setFillAfter(true);
    eatingView.startAnimation(anim);
  }
  
  /**
   * Opens the item screen for newItem. action is 2 when every item of every button entry and of
   * the shared pool is in the collection, otherwise 1. The collection read here already includes
   * the item that feed just saved.
   */
  private void toItem() {
    List<String> collection;
    int action;
    SharedPreferences data;
    data = PreferenceManager.getDefaultSharedPreferences(mainActivity);
    collection = Arrays.asList(data.getString("collection","").split(","));
    action = 2;
    for (int k=0, gID, i; k < recycles.size(); k++) {
      gID = Integer.parseInt((String) recycles.get(k).get("gID"));
      ArrayList items = (ArrayList) recycles.get(k).get("items");
      for (i=0; i < items.size(); i++) {
        if (!collection.contains(String.format("%d_%d", gID, 1 + i))) {
          action = 1;
          break;
        }
      }
      // The inner loop only ends early on a missing item. So i < items.size() means one was found,
      // and no further entries need checking.
      if (i < items.size()) break;
    }
    ArrayList items = (ArrayList) recycle0.get("items");
    for (int i = 0; i < items.size(); i++) {
      if (!collection.contains(String.format("0_%d", 1 + i))) {
        action = 1;
        break;
      }
    }
    final Fragment fragment = new GameItemFragment();
    final Bundle bundle = new Bundle();
    bundle.putSerializable("tag", newItem);
    bundle.putSerializable("action", action);
    fragment.setArguments(bundle);
    mainActivity.addModal(fragment);
  }
  
  /**
   * A button is enabled when its own items are incomplete, and all buttons are enabled while any
   * shared item is missing. All are disabled when the saved total is below eatPoints. Disabled
   * buttons are drawn at half opacity. Also hides the eating overlay and shows the current total.
   */
  private void checkItems() {
    eatingView.setVisibility(View.INVISIBLE);
    SharedPreferences data;
    data = PreferenceManager.getDefaultSharedPreferences(mainActivity);
    List<String> collection = Arrays.asList(data.getString("collection","").split(","));
    for (int k=0, gID, i; k < recycles.size(); k++) {
      gID = Integer.parseInt((String) recycles.get(k).get("gID"));
      ArrayList items = (ArrayList) recycles.get(k).get("items");
      int count = 0;
      for (i=0; i < items.size(); i++) {
        if (collection.contains(String.format("%d_%d", gID, 1 + i))) {
          count++;
        }
      }
      // count >= size means every item of this entry is collected.
      gButtons.get(k).setEnabled(!(count >= items.size()));
    }
    ArrayList items = (ArrayList) recycle0.get("items");
    int count = 0;
    for (int i=0; i < items.size(); i++) {
      if (collection.contains("0_" + (i+1))) {
        count++;
      }
    }
    if (count < items.size()) {
      for (int k=0; k < gButtons.size(); k++) {
        gButtons.get(k).setEnabled(true);
      }
    }
    
    long totalPoints = data.getLong("totalPoints", 0);
    totalPointsLabel.setText("" + totalPoints);
    if (totalPoints < eatPoints) {
      for (int k=0; k < gButtons.size(); k++) {
        gButtons.get(k).setEnabled(false);
      }
    }
    
    for (int k=0; k < gButtons.size(); k++) {
      ImageButton gButton = gButtons.get(k);
      if (gButton.isEnabled()) {
        gButton.setAlpha(255);
      } else {
        gButton.setAlpha(127);
      }
    }
  }
  
  
  
  
  /**
   * Slides in from the right on open and out to the right on close. Other transitions use the
   * default.
   */
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
      if (enter) {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
      } else {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
      }
    } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      if (enter) {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
      } else {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
      }
    } else {
      return super.onCreateAnimation(transit, enter, nextAnim);
    }
  }
  
  /**
   * Keeps the host so onCreateView can read its container size and file names. The host must be a
   * MainActivity, or the cast fails.
   */
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mainActivity = (MainActivity) activity;
  }
  
  
  /**
   * Darkens an image button while pressed and clears the tint on release or move. Returning false
   * lets the click listeners still run.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if(event.getAction() == MotionEvent.ACTION_DOWN) {
      ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
    } else if (event.getAction() == MotionEvent.ACTION_UP
        || event.getAction() == MotionEvent.ACTION_MOVE) {
      ((ImageView)v).setColorFilter(null);
    }
    return false;
  }
}
