/*
 * Builds the scrollable collection screen from the game parameter plist and the saved progress in
 * default preferences. Each garbage entry that has a name becomes a CollectionView card, stacked
 * vertically, holding a three-column grid of slots. A slot shows a tappable item (which opens
 * GameItemFragment with a packed tag) if its key appears in the saved "collection" string,
 * otherwise an empty frame. Any empty slot clears completed, which decides whether button11 opens
 * GameCompleteFragment or GameEatFragment. Before another modal opens, the scroll position is
 * saved in scrollY, and it is re-applied each time the view is built.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GameCollectionFragment extends Fragment implements View.OnTouchListener {
    private int width;
    private int height;
    /**
     * Scale from a 320-unit-wide design to the real container width: a 640-pixel container gives
     * 2.0, so every design size and margin below doubles.
     */
    private float factor;
    private MainActivity mainActivity;
    private HashMap<String, String> fileNames;
    /**
     * True only when every slot of every named group was found in the saved collection; it is
     * recomputed on each onCreateView.
     */
    private boolean completed;
    /**
     * Held on the fragment instance rather than the view, so a later onCreateView on this instance
     * scrolls back to the same place.
     */
    private int scrollY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_collection, container, false);

        // Read from the activity's container, which must already be laid out; before layout
        // getWidth returns 0 and every scaled size collapses to 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320.0f;

        final ScrollView scrollView = view.findViewById(R.id.scroll_view);
        RelativeLayout collectionView = view.findViewById(R.id.collection_view);
        LinearLayout headerView = view.findViewById(R.id.header_view);
        FrameLayout totalPointsView = view.findViewById(R.id.total_points_view);
        TextView balloonLabel = view.findViewById(R.id.balloon_label);
        // The size read back is already in pixels from the layout, so setting it as pixels times
        // factor scales the XML size by the design ratio.
        balloonLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * balloonLabel.getTextSize());
        TextView totalPointsTitleLabel = view.findViewById(R.id.total_points_title_label);
        totalPointsTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * totalPointsTitleLabel.getTextSize());
        TextView totalPointsLabel = view.findViewById(R.id.total_points_label);
        totalPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * totalPointsLabel.getTextSize());
        ImageView titleImageView = view.findViewById(R.id.title_image_view);
        ImageView c99ImageView = view.findViewById(R.id.c99_image_view);
        ImageView balloonImageView = view.findViewById(R.id.balloon_image_view);

        // The XML heights are treated as design units and scaled, while the width fills the
        // container.
        headerView.setLayoutParams(new LinearLayout.LayoutParams(
                width, (int) (headerView.getLayoutParams().height * factor)));

        totalPointsView.setLayoutParams(new LinearLayout.LayoutParams(
                width, (int) (totalPointsView.getLayoutParams().height * factor)));

        fileNames = mainActivity.fileNames;

        ImageButton button06 = view.findViewById(R.id.button06);
        ImageButton button11 = view.findViewById(R.id.button11);

        button06.setOnTouchListener(this);
        button06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                mainActivity.removeModal(GameCollectionFragment.this);
            }
        });

        button11.setOnTouchListener(this);
        button11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");

                // Saved before the modal replaces this screen, so the collection reopens at the
                // same offset.
                scrollY = scrollView.getScrollY();

                // Uses the completed value left by the last build of this view.
                if (completed) {
                    Fragment fragment = new GameCompleteFragment();
                    mainActivity.addModal(fragment);
                }
                else {
                    Fragment fragment = new GameEatFragment();
                    mainActivity.addModal(fragment);
                }
            }
        });

        // If the plist file is missing, or a null from a lookup is dereferenced, the catch below
        // ends the build early; cards added before that point stay on screen.
        try {
            PlistParser plistParser = new PlistParser();
            InputStream inputStream = new FileInputStream(mainActivity.getFilesDir() +
                    "/" + fileNames.get("data_game_parameter"));

            @SuppressWarnings("unchecked")
            HashMap<String, Object> objects = (HashMap<String, Object>) plistParser.parse(inputStream);

            balloonLabel.setText((String) objects.get("r_collection_lead"));
            c99ImageView.setImageBitmap(mainActivity.decodeFile("image_c99"));
            titleImageView.setImageBitmap(mainActivity.decodeFile("image_r_collection_title"));
            balloonImageView.setImageBitmap(mainActivity.decodeFile("image_hukidashi01"));

            button06.setImageBitmap(mainActivity.decodeFile("image_b06"));
            button11.setImageBitmap(mainActivity.decodeFile("image_b11"));

            // Entries without a name are skipped, so they get no card and do not count against
            // completion.
            ArrayList<HashMap<String, Object>> garbages = new ArrayList<>();
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> garbage = (ArrayList<HashMap<String, Object>>)objects.get("garbage");

            int i;
            for (i = 0; i < garbage.size(); i++) {
                if (garbage.get(i).get("name") != null) {
                    garbages.add(garbage.get(i));
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            totalPointsLabel.setText("" + preferences.getLong("totalPoints", 0L));

            // Saved as comma-separated keys of the form gID_item, with a 1-based item index; the
            // empty default splits to a single empty string, which matches no key.
            String collectionString = preferences.getString("collection", "");
            List<String> collection = Arrays.asList(collectionString.split(","));

            // Starts true and is cleared by any missing slot; if there are no named groups it
            // stays true.
            completed = true;

            for (i = 0; i < garbages.size(); i++) {
                int gID = Integer.parseInt((String)garbages.get(i).get("gID"));
                int count = ((ArrayList<?>) garbages.get(i).get("items")).size();
                // Card height in design units is 55 for the header plus 80 per row of three items:
                // 7 items give ceil(7/3) = 3 rows, so 55 + 240 = 295.
                int cvHeight = 55 + (int) Math.ceil(count / 3.0f) * 80;

                // The group image name is zero-padded to two digits, so gID 5 gives image_g05.
                Bitmap image = mainActivity.decodeFile(String.format("image_g%02d", gID));
                String name = (String) garbages.get(i).get("name");
                CollectionView cv = new CollectionView(mainActivity, image, name, cvHeight);

                RelativeLayout.LayoutParams cvLayoutParams = new RelativeLayout.LayoutParams(
                        (int) (294 * factor), (int) (cvHeight * factor));
                // Cards get ids 1 to n, and each card is placed below the id of the one before it;
                // the first card has no rule, so it sits at the top.
                cv.setId(i + 1);
                if (i > 0) {
                    cvLayoutParams.addRule(RelativeLayout.BELOW, i);
                }

                cv.setLayoutParams(cvLayoutParams);

                int j;
                for (j = 0; j < count; j++) {
                    // Slot origin: the column j%3 is 100 units apart and the row j/3 is 80 apart,
                    // offset 35 below the card top. For example, j = 4 gives x = 100, y = 115.
                    float x = (j % 3) * 100;
                    float y = (j / 3) * 80 + 35;

                    // Item keys are 1-based, so gID 3 with j = 0 looks up "3_1".
                    if (collection.contains(String.format("%d_%d", gID, j + 1))) {
                        ImageView wakuImageView = new ImageView(mainActivity);
                        wakuImageView.setImageBitmap(mainActivity.decodeFile("image_r_waku"));

                        FrameLayout.LayoutParams wakuLayoutParams = new FrameLayout.LayoutParams(
                                (int) (94 * factor), (int) (74 * factor));
                        wakuLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        // The 94x74 frame sits at the slot origin; the 82x62 item button below is
                        // inset by 6 on each side, which centres it inside the frame (94 - 82 =
                        // 12).
                        wakuLayoutParams.setMargins((int) (x * factor), (int) (y * factor), 0, 0);
                        wakuImageView.setLayoutParams(wakuLayoutParams);

                        cv.addView(wakuImageView);

                        ImageButton itemButton = new ImageButton(mainActivity);
                        FrameLayout.LayoutParams itemLayoutParams = new FrameLayout.LayoutParams(
                                (int) (82 * factor), (int) (62 * factor));
                        itemLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        itemLayoutParams.setMargins(
                                (int) ((x + 6) * factor),
                                (int) ((y + 6) * factor), 0, 0);
                        itemButton.setScaleType(ImageView.ScaleType.FIT_XY);
                        itemButton.setLayoutParams(itemLayoutParams);
                        itemButton.setPadding(0, 0, 0, 0);
                        itemButton.setImageBitmap(
                                mainActivity.decodeFile("image_r" + gID + "_" + (j + 1)));
                        itemButton.setBackgroundColor(Color.TRANSPARENT);

                        cv.addView(itemButton);

                        itemButton.setOnTouchListener(this);

                        // Packs the group and the 1-based item into one int: gID 3, item 2 gives
                        // 3002. This stays unique only while a group has fewer than 1000 items.
                        final int tag = gID * 1000 + j + 1;
                        itemButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mainActivity.soundPlay("button");

                                scrollY = scrollView.getScrollY();

                                Fragment fragment = new GameItemFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("tag", tag);
                                fragment.setArguments(bundle);
                                mainActivity.addModal(fragment);
                            }
                        });
                    }
                    else {
                        // A single uncollected slot in any group is enough to send button11 to the
                        // eat screen instead of the complete screen.
                        completed = false;

                        ImageView wakuNoneImageView = new ImageView(mainActivity);

                        FrameLayout.LayoutParams wakuNoneLayoutParams = new FrameLayout.LayoutParams(
                                (int) (94 * factor), (int) (74 * factor));
                        wakuNoneLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        wakuNoneLayoutParams.setMargins((int) (x * factor), (int) (y * factor), 0, 0);
                        wakuNoneImageView.setLayoutParams(wakuNoneLayoutParams);
                        wakuNoneImageView.setImageBitmap(mainActivity.decodeFile("image_r_waku_none"));

                        cv.addView(wakuNoneImageView);
                    }
                }

                collectionView.addView(cv);
            }
        }
        catch (FileNotFoundException | NullPointerException e) {
            // Missing game data leaves the collection empty.
        }

        // Deferred until after layout, because before layout the scroll view has no content height
        // to scroll into.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Open transactions slide in from the right and the outgoing screen slides out left, close
        // transactions slide the other way, and any other transit uses the default.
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
        // The activity's openCollection flag is reset as soon as this screen attaches, before its
        // view is built.
        mainActivity.openCollection = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Darkens the pressed button with a translucent black filter; any move or release removes
        // it, so dragging a finger drops the tint even while it is still down. Returning false
        // lets the click listener still fire.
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
