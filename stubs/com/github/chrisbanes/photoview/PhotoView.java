// Stand-in for PhotoView's PhotoView (com.github.chrisbanes.photoview), own code: a plain
// ImageView without the zoom gestures.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
