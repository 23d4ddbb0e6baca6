package unnamed;

import java.io.Serializable;

/** The content of a picture card (NewsItem.card): the picture's URL. */
public class ImageContent implements Serializable {
    public String imageUrl;
}
