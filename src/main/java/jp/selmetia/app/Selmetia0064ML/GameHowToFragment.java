/*
 * Shows the how-to screen: a full-width image plus text from the "howto" entry of the game
 * parameter plist, sized to a 320-unit design width. A close button plays a sound and removes this
 * modal.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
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

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class GameHowToFragment extends Fragment implements View.OnTouchListener {
  private MainActivity mainActivity;
  private int width, height;
  private float factor;
  private HashMap<String, String> fileNames;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    final GameHowToFragment that = this;
    View rootView = inflater.inflate(R.layout.fragment_game_how_to, container, false);
    width = mainActivity.mainContainer.getWidth();
    height = mainActivity.mainContainer.getHeight();
    // Same scale as GameEatFragment: container width over 320, so a 640 px container doubles every
    // authored size.
    factor = width / 320f;
    fileNames = mainActivity.fileNames;
    ImageView howtoImageView = rootView.findViewById(R.id.howto_image_view);
    howtoImageView.setImageBitmap(mainActivity.decodeFile("image_how_to"));
    
    FrameLayout.LayoutParams flp;
    // Image and text panel heights come from the layout file and are scaled by factor.
    flp = new FrameLayout.LayoutParams(width, (int) (howtoImageView.getLayoutParams().height * factor));
    howtoImageView.setLayoutParams(flp);
    LinearLayout howtoView = rootView.findViewById(R.id.howto_view);
    flp = new FrameLayout.LayoutParams(width, (int) (howtoView.getLayoutParams().height * factor));
    howtoView.setLayoutParams(flp);
    TextView howtoTextView = rootView.findViewById(R.id.howto_text_view);
    howtoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, howtoTextView.getTextSize() * factor);
    
    final ImageButton button06 = rootView.findViewById(R.id.button06);
    button06.setOnTouchListener(this);
    button06.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mainActivity.soundPlay("button");
        mainActivity.removeModal(that);
      }
    });
    final String filesDir = mainActivity.getFilesDir().toString();
    // A missing parameter file, or a null from the parse, leaves the text and the close button
    // image unset. The view is still returned.
    try {
      HashMap<String, Object> paramDict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(filesDir + "/" + fileNames.get("data_game_parameter")));
      howtoTextView.setText((String)paramDict.get("howto"));
      button06.setImageBitmap(mainActivity.decodeFile("image_b06"));
    } catch (FileNotFoundException|NullPointerException e) {
    }
    return rootView;
  }
  
  
  
  /**
   * Same slide directions as GameEatFragment: in from the right on open, out to the right on
   * close.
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
   * Sets mainActivity before onCreateView, which depends on it for sizes and file names.
   */
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mainActivity = (MainActivity) activity;
  }
  
  
  /**
   * Darkens a pressed view. On release, a view with id menu_button is tinted solid blue through
   * SRC_IN, and any other view is cleared. Moves and cancels leave the tint as it is. Returns
   * false so clicks still fire.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if(event.getAction() == MotionEvent.ACTION_DOWN) {
      ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      if (v.getId() == R.id.menu_button) {
        ((ImageView)v).setColorFilter(Color.rgb(0, 94, 174), PorterDuff.Mode.SRC_IN);
      } else {
        ((ImageView)v).setColorFilter(null);
      }
    }
    return false;
  }
}
