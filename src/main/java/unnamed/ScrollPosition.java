package unnamed;

/**
 * How far down the reader had scrolled an article, kept per document id in
 * AccountManager.scrollPositions while the app runs.
 */
public class ScrollPosition {
    public int position = 0;
}
