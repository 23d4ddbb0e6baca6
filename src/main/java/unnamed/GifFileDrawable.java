package unnamed;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * A downloaded GIF file as a drawable (GifPlayerActivity): sized like the GIF, it plays its frames
 * once started. Throws IOException when the file is missing or is not an image.
 */
public class GifFileDrawable extends GifDrawable {
    public GifFileDrawable(String path) throws IOException {
        super(path);
    }
}
