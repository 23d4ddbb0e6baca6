// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif). The served AAR
// (1.2.29) decodes through a native library built only for Android ABIs (it needs
// libjnigraphics, libandroid, ...), which cannot load on the host JVM under Robolectric.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that shows a GifDrawable; the drawable plays itself once started. */
public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
