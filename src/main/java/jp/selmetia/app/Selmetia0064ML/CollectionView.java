/*
 * Builds one card of the collection screen as a frame layout: a pale background at least `height`
 * design units tall, with the group's image and bold orange name laid over its top 35 units. Sizes
 * come in design units of a 320-wide screen and are scaled to the real container width.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One card of the collection: the group's image and name in a 35-unit header, above the slots that
 * GameCollectionFragment adds. Sizes are units of a 320-wide design, like the fragments'.
 */
public class CollectionView extends FrameLayout {
    public CollectionView(Context context, Bitmap image, String name, int height) {
        super(context);
        // The context must be MainActivity, and its container must already be laid out; a width of
        // 0 gives a factor of 0 and shrinks every size to 0. A 640-pixel container gives factor 2,
        // so the 35-unit header is 70 pixels.
        float factor = ((MainActivity) context).mainContainer.getWidth() / 320f;
        setBackgroundColor(Color.rgb(255, 248, 225));
        // Only a minimum height, so the slots added later can make the card taller.
        setMinimumHeight((int) (height * factor));

        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The 31-unit image, 2 units from the top, fits inside the 35-unit header with 2 units to
        // spare.
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams((int) (31 * factor), (int) (31 * factor));
        imageLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        imageLayoutParams.setMargins((int) (4 * factor), (int) (2 * factor), 0, 0);
        imageView.setLayoutParams(imageLayoutParams);
        addView(imageView);

        TextView nameLabel = new TextView(context);
        nameLabel.setText(name);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factor);
        nameLabel.setTextColor(Color.rgb(217, 107, 14));
        nameLabel.setTypeface(Typeface.DEFAULT_BOLD);
        nameLabel.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams nameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (35 * factor));
        nameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The label starts at 42 units, past the image's 4-unit margin and 31-unit width, and is
        // as tall as the header so its text is centred in it.
        nameLayoutParams.setMargins((int) (42 * factor), 0, 0, 0);
        nameLabel.setLayoutParams(nameLayoutParams);
        addView(nameLabel);
    }
}
