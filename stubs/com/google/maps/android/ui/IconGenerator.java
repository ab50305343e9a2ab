// Stand-in for android-maps-utils' IconGenerator, own code: renders its content view (by default a
// TextView) over the optional background into a bitmap; makeIcon(text) puts the text into the
// first TextView of the content view.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IconGenerator {
    private View contentView;
    private TextView textView;
    private Drawable background;

    /**
     * Starts with no background; the real generator defaults to a white bubble background.
     */
    public IconGenerator(Context context) {
        textView = new TextView(context);
        contentView = textView;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /**
     * Takes the first TextView found depth-first, whereas the real one uses only a view with the
     * library's amu_text id.
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
        this.textView = firstTextView(contentView);
    }

    public Bitmap makeIcon(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
        return makeIcon();
    }

    public Bitmap makeIcon() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(unspecified, unspecified);
        int width = Math.max(1, contentView.getMeasuredWidth());
        int height = Math.max(1, contentView.getMeasuredHeight());
        contentView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        contentView.draw(canvas);
        return bitmap;
    }

    private static TextView firstTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = firstTextView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
