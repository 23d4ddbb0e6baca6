/*
 * A pair of a card item type and its data, both fixed at construction, with a toString that prints
 * the two.
 */
package unnamed;

public class CommentViewItem<E> {
    public final CardViewState.ItemType type;
    public final E data;

    public CommentViewItem(CardViewState.ItemType type, E data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        return "CommentViewItem{" +
                "type=" + type +
                ", data=" + data +
                '}';
    }
}
