package jp.selmetia.app.Selmetia0064ML;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Hosts every screen in main_container. The game's files are copied from the assets folder "game"
 * into the files dir on start, and fileNames maps each file name without its extension to it.
 */
public class MainActivity extends FragmentActivity {
    private static final String[] SOUNDS = {"button", "complete", "countdown", "OK", "combo", "NG"};

    public FrameLayout mainContainer;
    public HashMap<String, String> fileNames = new HashMap<String, String>();
    /** Set by GamePlayFragment.toCollection: the title screen then opens the collection. */
    public boolean openCollection = false;
    /** While set, the back key does nothing. */
    public boolean back_locked = false;
    SoundPool soundPool;
    private HashMap<String, Integer> soundIds = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainContainer = findViewById(R.id.main_container);
        try {
            for (String name : getAssets().list("game")) {
                InputStream in = getAssets().open("game/" + name);
                OutputStream out = new FileOutputStream(getFilesDir() + "/" + name);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                in.close();
                out.close();
                fileNames.put(name.substring(0, name.lastIndexOf('.')), name);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        soundPool = new SoundPool.Builder().setMaxStreams(SOUNDS.length).build();
        for (String key : SOUNDS) {
            soundIds.put(key, soundPool.load(getFilesDir() + "/" + fileNames.get("sound_" + key), 1));
        }
        // The fragments read the container's size as soon as they build their views, so the title
        // screen is added once the container has been laid out.
        if (savedInstanceState == null) {
            mainContainer.post(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction().add(R.id.main_container, new GameTitleFragment()).commit();
                }
            });
        }
    }

    public Bitmap decodeFile(String key) {
        return BitmapFactory.decodeFile(getFilesDir() + "/" + fileNames.get(key));
    }

    public void soundPlay(String key) {
        soundPool.play(soundIds.get(key), 1, 1, 0, 0, 1);
    }

    /**
     * Shows the fragment in place of the current screen. The screen below rebuilds its view when
     * the modal is removed.
     */
    public void addModal(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.main_container, fragment)
                .addToBackStack(backStackName(fragment))
                .commit();
    }

    /**
     * Closes that modal and any opened above it. A second call for the same modal does nothing.
     */
    public void removeModal(Fragment fragment) {
        getSupportFragmentManager().popBackStack(backStackName(fragment), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private String backStackName(Fragment fragment) {
        return String.valueOf(System.identityHashCode(fragment));
    }

    public void showMenu() {
        new AlertDialog.Builder(this)
                .setItems(R.array.menu_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment[] screens = {new GamePlayFragment(), new GameCollectionFragment(), new GameHowToFragment()};
                        addModal(screens[which]);
                    }
                })
                .show();
    }

    /**
     * Called each time the title screen shows: no screen that locked back is open any more.
     */
    public void onFragmentChanged() {
        back_locked = false;
    }

    @Override
    public void onBackPressed() {
        // With no modal open, the default leaves the app.
        if (!back_locked) super.onBackPressed();
    }
}
