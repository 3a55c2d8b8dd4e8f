/*
 * Builds the game's title screen. It has three image buttons that open the play, collection and
 * how-to modals, and a toolbar menu button that opens the activity menu. Sizes are scaled by
 * container width / 320, as in the other game screens. All four handlers share one lock that
 * ignores further taps for 500 ms, so a quick double tap opens only one screen. After the view is
 * built, the activity is told the fragment changed, and a posted check opens the collection
 * directly if the activity's openCollection flag is set.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class GameTitleFragment extends Fragment implements View.OnTouchListener{
    private MainActivity mainActivity;
    private float factor;
    private int width;
    /**
     * True for 500 ms after any handled tap. Every button handler returns early while it is set.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_title, container, false);
        width = mainActivity.mainContainer.getWidth();
        factor = (float)width / 320;

        TextView titleTextView = view.findViewById(R.id.title_label);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextView.getTextSize() * factor);
        FrameLayout toolBar = view.findViewById(R.id.toolbar);
        // The toolbar keeps its layout width and gets its height scaled by the factor.
        LinearLayout.LayoutParams toolBarParams = new LinearLayout.LayoutParams(toolBar.getLayoutParams().width, (int) (toolBar.getLayoutParams().height * factor));
        toolBar.setLayoutParams(toolBarParams);
        ImageView titleImageView = view.findViewById(R.id.title_image_view);
        titleImageView.setImageBitmap(mainActivity.decodeFile("image_title"));
        // The title image is set to the full container width. Its height and top margin are scaled
        // from the layout values, and it is pinned to the top-left.
        FrameLayout.LayoutParams titleImageViewParams = new FrameLayout.LayoutParams(width, (int) (titleImageView.getLayoutParams().height * factor));
        titleImageViewParams.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)titleImageView.getLayoutParams()).topMargin * factor), 0, 0);
        titleImageViewParams.gravity = Gravity.TOP | Gravity.LEFT;
        titleImageView.setLayoutParams(titleImageViewParams);
        LinearLayout buttonsView = view.findViewById(R.id.buttons_view);
        FrameLayout.LayoutParams buttonsViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (buttonsView.getLayoutParams().height * factor));
        buttonsView.setLayoutParams(buttonsViewParams);
        ImageButton button01 = view.findViewById(R.id.button01);
        ImageButton button02 = view.findViewById(R.id.button02);
        ImageButton button03 = view.findViewById(R.id.button03);

        button01.setOnTouchListener(this);
        button01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the lock before setting it means only the first tap within the 500 ms
                // window plays the sound and adds a modal.
                if (locked) return;
                setLock();
                mainActivity.soundPlay("button");
                GamePlayFragment gpf = new GamePlayFragment();
                mainActivity.addModal(gpf);
            }
        });

        button02.setOnTouchListener(this);
        button02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                mainActivity.soundPlay("button");
                GameCollectionFragment gcf = new GameCollectionFragment();
                mainActivity.addModal(gcf);
            }
        });

        button03.setOnTouchListener(this);
        button03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                mainActivity.soundPlay("button");
                GameHowToFragment ghf = new GameHowToFragment();
                mainActivity.addModal(ghf);
            }
        });

        ImageButton menuButton = view.findViewById(R.id.menu_button);
        // SRC_IN paints the icon's visible pixels in solid blue, keeping only its shape. onTouch
        // restores this same tint after a press.
        menuButton.setColorFilter(Color.rgb(0, 94, 174), PorterDuff.Mode.SRC_IN);
        // Only the width is scaled; the height fills the toolbar.
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });

        try {
            button01.setImageBitmap(mainActivity.decodeFile("image_b01"));
            button02.setImageBitmap(mainActivity.decodeFile("image_b02"));
            button03.setImageBitmap(mainActivity.decodeFile("image_b03"));
        }
        catch (NullPointerException e) {
        }

        mainActivity.onFragmentChanged();

        // This is posted so it runs after onCreateView has returned. The flag is cleared before
        // the modal is added, so the collection opens only once per request.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mainActivity.openCollection) {
                    mainActivity.openCollection = false;
                    GameCollectionFragment gcf = new GameCollectionFragment();
                    mainActivity.addModal(gcf);
                }
            }
        });

        return view;
    }

    /**
     * A tap can only get this far while unlocked, so at most one reset is pending at a time.
     */
    private void setLock() {
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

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
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // On release the menu button gets its blue tint back, because clearing the filter
            // would leave its icon without it. The other buttons are cleared to show their
            // original image.
            if (view.getId() == R.id.menu_button) {
                ((ImageView) view).setColorFilter(Color.rgb(0, 94, 174), PorterDuff.Mode.SRC_IN);
            }
            else {
                ((ImageView) view).setColorFilter(null);
            }
        }

        return false;
    }
}
