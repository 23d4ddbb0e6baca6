package unnamed;

import java.io.Serializable;

/**
 * Base of the typed payloads a feed entry or card carries in its "extra" (news groups, channel
 * groups, ads, votes, images ...).
 */
public class ItemData implements Serializable {
    private static final long serialVersionUID = 1L;
}
