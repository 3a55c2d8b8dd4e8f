/*
 * Shows the detail screen for one collected recycle item, chosen by the "tag" argument, over a
 * looping two-frame animation and a blinking overlay. onCreateView scales the layout by container
 * width / 320, reads the game parameter plist from the app files directory, and matches the tag to
 * one garbage group and one item in it. The "action" argument can first show a dialog with the
 * plist's "get_message". With action 2 the close button is hidden and back is locked until OK, and
 * two seconds after OK a GameCompleteFragment is added. onAttach must have run before
 * onCreateView, because onCreateView reads sizes, files and images through mainActivity.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class GameItemFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    private float factor;
    private HashMap<String, String> fileNames;
    /**
     * -1 means "not read yet". After that the field keeps its value across view recreations of the
     * same instance.
     */
    private int action   = -1;          //リサイクル品入手
    private int width;
    private int height;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_item, container, false);
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // The layout is built for a 320-wide screen, so every size and text size below is
        // multiplied by this. For example, a 640 px wide container gives 2.0, and 20 px text
        // becomes 40 px.
        factor = (float)width / 320;

        final ScrollView scrollView = view.findViewById(R.id.scroll_view);
        final FrameLayout topView = view.findViewById(R.id.top_view);
        final TextView recycleNameLabel = view.findViewById(R.id.recycle_name_label);
        recycleNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, recycleNameLabel.getTextSize() * factor);
        final ImageView titleImageView = view.findViewById(R.id.title_image_view);
        final ImageView i01ImageView = view.findViewById(R.id.i01_image_view);
        final ImageView bgImageView = view.findViewById(R.id.bg_image_view);
        final ImageView recycleImageView = view.findViewById(R.id.recycle_image_view);
        final ImageView aAnimeImageView = view.findViewById(R.id.a_anime);
        // The top area is set to the full container width, and its layout height is scaled by the
        // factor.
        final LinearLayout.LayoutParams topViewParams = new LinearLayout.LayoutParams(width, (int) (topView.getLayoutParams().height * factor));
        topView.setLayoutParams(topViewParams);
        final TextView descriptionTitleView = view.findViewById(R.id.description_title_text_view);
        descriptionTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionTitleView.getTextSize() * factor);
        LinearLayout.LayoutParams descriptionTitleViewParams = (LinearLayout.LayoutParams) descriptionTitleView.getLayoutParams();
        descriptionTitleViewParams.height = (int)(descriptionTitleView.getLayoutParams().height * factor);
        descriptionTitleViewParams.setMargins(0, (int)(descriptionTitleViewParams.topMargin * factor), 0, 0);
        descriptionTitleView.setLayoutParams(descriptionTitleViewParams);
        final TextView recycleTextView = view.findViewById(R.id.recycle_text_view);
        recycleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, recycleTextView.getTextSize() * factor);
        LinearLayout.LayoutParams scrollViewParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        scrollViewParams.setMargins(0, (int)(scrollViewParams.topMargin * factor), 0, (int)(scrollViewParams.bottomMargin * factor));
        scrollView.setLayoutParams(scrollViewParams);
        FrameLayout.LayoutParams aAnimeImageViewParams = (FrameLayout.LayoutParams) aAnimeImageView.getLayoutParams();
        aAnimeImageViewParams.width = (int)(aAnimeImageViewParams.width * factor);
        aAnimeImageViewParams.height = (int)(aAnimeImageViewParams.height * factor);
        aAnimeImageViewParams.setMargins((int)(aAnimeImageViewParams.leftMargin * factor), (int)(aAnimeImageViewParams.topMargin * factor), 0, 0);
        aAnimeImageView.setLayoutParams(aAnimeImageViewParams);

        // Keys such as "data_game_parameter" are mapped here to the actual file names on disk.
        fileNames = mainActivity.fileNames;
        final GameItemFragment that = this;
        final ImageButton button06 = view.findViewById(R.id.button06);
        button06.setOnTouchListener(this);
        button06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                mainActivity.removeModal(that);
            }
        });

        try {
            HashMap<String, Object> plistGame = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data_game_parameter")));
            ArrayList<HashMap<String, Object>> garbageArray = (ArrayList<HashMap<String, Object>>) plistGame.get("garbage");

            // Arguments are read only on the first view creation. Once the dialog's OK has set
            // action to 0, a recreated view shows neither the dialog nor the hidden-button state
            // again.
            if (action == -1) action = getArguments().getInt("action", 0);

            // Action 2 removes the way out of this screen: the close button is hidden and the
            // activity's back handling is flagged as locked.
            if (action == 2) {
                button06.setVisibility(View.INVISIBLE);
                mainActivity.back_locked = true;
            }
            else {
                button06.setVisibility(View.VISIBLE);
            }

            if (action > 0) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage((String)plistGame.get("get_message"))
                        // With action 2 only OK closes it, as only OK unlocks back and moves on.
                        .setCancelable(action != 2)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (action == 2) {
                                    // The Handler is created on the thread running the click, and
                                    // the task runs 2000 ms later. Only then is back unlocked and
                                    // the completion modal added on top.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainActivity.back_locked = false;
                                            GameCompleteFragment gcf = new GameCompleteFragment();
                                            mainActivity.addModal(gcf);
                                        }
                                    }, 2000);
                                }
                                // Setting action to 0 here is what stops a later onCreateView from
                                // showing the dialog again.
                                action = 0;
                            }
                        })
                        .show();
            }

            // The tag packs a group and an item number as gID * 1000 + pID. For example, tag 3012
            // gives gID 3 and pID 12, which selects items.get(11) of the group whose "gID" string
            // parses to 3, and the image "image_rl3_12".
            int tag = getArguments().getInt("tag");
            int gID = tag / 1000;
            int pID = tag - gID * 1000;
            HashMap<String, Object> recycleItem = null;
            String imageName = null;
            for (int i = 0; i < garbageArray.size(); i++) {
                // The first group whose gID matches, that has an "items" list, and whose list size
                // is at least pID is used. If none matches, recycleItem and imageName stay null.
                if (Integer.parseInt((String) garbageArray.get(i).get("gID")) == gID && garbageArray.get(i).get("items") != null && pID <= ((ArrayList<HashMap<String, Object>>) garbageArray.get(i).get("items")).size()) {
                    recycleItem = ((ArrayList<HashMap<String, Object>>) garbageArray.get(i).get("items")).get(pID - 1);
                    imageName = String.format("%d_%d", gID, pID);
                    break;
                }
            }

            // The two frames alternate every 500 ms, and with one-shot off they loop for as long
            // as the view shows them.
            AnimationDrawable anime = new AnimationDrawable();
            anime.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image_a04")), 500);
            anime.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image_a05")), 500);
            anime.setOneShot(false);
            aAnimeImageView.setImageDrawable(anime);
            // start is posted to the view's queue, so it runs after the view has been attached
            // rather than during inflation.
            aAnimeImageView.post(new Runnable() {
                @Override
                public void run() {
                    anime.start();
                }
            });

            i01ImageView.setImageBitmap(mainActivity.decodeFile("image_i01"));
            // The alpha goes from fully opaque to transparent over 750 ms, then reverses, without
            // end. That gives one full blink every 1.5 s.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(750);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            i01ImageView.startAnimation(alphaAnimation);
            titleImageView.setImageBitmap(mainActivity.decodeFile("image_r_collection_title"));
            button06.setImageBitmap(mainActivity.decodeFile("image_b07"));
            bgImageView.setImageBitmap(mainActivity.decodeFile("image_bg"));
            // With no matching item, the image, name and text views keep whatever the layout gave
            // them.
            if (imageName != null) recycleImageView.setImageBitmap(mainActivity.decodeFile("image_rl" + imageName));
            if (recycleItem != null) {
                recycleNameLabel.setText((CharSequence) recycleItem.get("name"));
                recycleTextView.setText((CharSequence) recycleItem.get("text"));
            }

        }
        catch (FileNotFoundException | NullPointerException e) {
        }

        return view;
    }

    /**
     * Opening slides the new screen in from the right and the old one out to the left. Closing
     * does the mirror image, and any other transit uses the default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This stores the host activity that onCreateView and all click handlers use. The cast
        // assumes the host is a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    /**
     * The button is darkened with a semi-transparent black tint while the finger is down. The tint
     * is cleared on release or on any move. Returning false lets the click listener still receive
     * the event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            ((ImageView) view).setColorFilter(null);
        }

        return false;
    }
}
