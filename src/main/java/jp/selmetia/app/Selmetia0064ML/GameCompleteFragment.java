/*
 * Shows the completion modal: it scales the background to the container, fills the message and
 * images from the game parameter plist, and plays the "complete" sound. After a delay it fades in
 * the text box. button06 closes the modal, and touched buttons are tinted while pressed as on the
 * collection screen.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.app.Activity;
import android.graphics.Color;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

public class GameCompleteFragment extends Fragment implements View.OnTouchListener {
    private int width;
    private int height;
    private float factor;
    private MainActivity mainActivity;
    private HashMap<String, String> fileNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_complete, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Same 320-unit design scale as the collection screen: a 960-pixel-wide container gives
        // 3.0.
        factor = width / 320.0f;

        FrameLayout bgView = view.findViewById(R.id.bg_view);

        // The layout height is scaled by factor while the width fills the container, keeping the
        // background at its design proportion.
        bgView.setLayoutParams(new FrameLayout.LayoutParams(
                width, (int) (bgView.getLayoutParams().height * factor)));

        TextView messageLabel = view.findViewById(R.id.message_label);
        messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * messageLabel.getTextSize());
        final FrameLayout textboxView = view.findViewById(R.id.textbox_view);
        ImageView titleImageView = view.findViewById(R.id.title_image_view);
        ImageView mainImageView = view.findViewById(R.id.main_image_view);
        ImageView bgImageView = view.findViewById(R.id.bg_image_view);
        ImageView textboxImageView = view.findViewById(R.id.textbox_image_view);

        fileNames = mainActivity.fileNames;

        ImageButton button06 = view.findViewById(R.id.button06);
        button06.setOnTouchListener(this);
        button06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                mainActivity.removeModal(GameCompleteFragment.this);
            }
        });

        try {
            PlistParser plistParser = new PlistParser();
            InputStream inputStream = new FileInputStream(mainActivity.getFilesDir() +
                    "/" + fileNames.get("data_game_parameter"));

            @SuppressWarnings("unchecked")
            HashMap<String, Object> objects = (HashMap<String, Object>) plistParser.parse(inputStream);

            messageLabel.setText((String) objects.get("complete_message"));

            // The close button here uses image_b07, not the image_b06 used on the collection
            // screen.
            button06.setImageBitmap(mainActivity.decodeFile("image_b07"));
            bgImageView.setImageBitmap(mainActivity.decodeFile("image_comp_bg"));
            textboxImageView.setImageBitmap(mainActivity.decodeFile("image_comp_txtbox"));
            titleImageView.setImageBitmap(mainActivity.decodeFile("image_complete"));
            mainImageView.setImageBitmap(mainActivity.decodeFile("image_d01"));

            // Created on the thread building the view, so the delayed runnable runs on that same
            // thread's looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 1500 ms after the view is built, the text box is shown and faded from
                    // transparent to opaque over 750 ms; setFillAfter keeps it opaque once the
                    // animation ends.
                    textboxView.setVisibility(View.VISIBLE);

                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(750);
                    animation.setFillAfter(true);
                    textboxView.startAnimation(animation);
                }
            }, 1500);
        }
        catch (FileNotFoundException | NullPointerException e) {
            // Missing game data leaves the screen without its content.
        }

        // Played whether or not the data loaded.
        mainActivity.soundPlay("complete");

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Slides right-in and left-out on open, and the reverse on close, matching
        // GameCollectionFragment.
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
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The tint goes on at press and comes off on release or any move; returning false leaves
        // click handling to the listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if ((event.getAction() == MotionEvent.ACTION_UP) ||
                 (event.getAction() == MotionEvent.ACTION_MOVE)) {
            ((ImageView) v).setColorFilter(null);
        }
        return false;
    }
}
