/*
 * Steps through a fixed array of drawable ids, decoding each picture once and keeping it in the
 * shared BitmapCache under its id as a string. Both buttons call showImage with the current
 * position plus or minus one. showImage enables each button only when a neighbouring image exists
 * in that direction.
 */
package tools.powersports.motorscan.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.fragment.demo.BitmapCache;

/**
 * Picture tour of the app: one demo image at a time with previous/next buttons.
 */
public class DemoActivity extends CommonActivity {

    /**
     * Sets the order of the tour; its length decides where the Next button is disabled.
     */
    public static int[] imageResIds = {
            R.drawable.demo_1,
            R.drawable.demo_2,
            R.drawable.demo_3};

    private int mPosition = 0;
    private ImageView mImage;
    private Button mPrevious, mNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        mImage = (ImageView) findViewById(R.id.demo_image);
        mPrevious = (Button) findViewById(R.id.demo_previous);
        mNext = (Button) findViewById(R.id.demo_next);

        mPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(mPosition - 1);
            }
        });
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(mPosition + 1);
            }
        });

        showImage(0);
    }

    /**
     * Relies on the button states to keep the position within 0 to imageResIds.length - 1; with
     * three ids, Next is disabled at position 2, so position 3 is never requested.
     */
    private void showImage(int position) {
        mPosition = position;
        int resID = imageResIds[position];
        String key = String.valueOf(resID);
        // BitmapCache.initialize must have run before this, because getInstance returns null until
        // then.
        Bitmap bitmap = BitmapCache.getInstance().getBitmapFromMemCache(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), resID);
            BitmapCache.getInstance().addBitmapToMemCache(key, bitmap);
        }
        mImage.setImageBitmap(bitmap);
        mPrevious.setEnabled(position > 0);
        mNext.setEnabled(position < imageResIds.length - 1);
    }
}
