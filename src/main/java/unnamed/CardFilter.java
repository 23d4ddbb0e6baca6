/*
 * Turns a feed of NewsItem entries into the flat list of NewsListItem cards a list view renders,
 * and picks a layout for each card. buildCards walks the input once and keeps two counters.
 * groupIndex advances once per input entry, so all cards expanded from one entry share a group,
 * while order advances once per card created. Plain news maps to one card, while NEWSLIST and
 * CHANNELS entries expand into several cards plus an optional "more" card. A loading footer can be
 * appended after the walk.
 */
package unnamed;

import android.text.TextUtils;

import com.wellatro.lastmile.HipuApplication;

import java.util.ArrayList;
import java.util.LinkedList;

import unnamed.NewsItem.ItemType;
import unnamed.NewsItem.NewsItemLayout;

public class CardFilter {
    /**
     * When list is null the result is an empty list with no footer, even if hasFooter is true.
     * Example trace: [NEWS style 0, NEWSLIST of two items with a tip, NEWS style -1, NEWS style 1]
     * gives cards (group 0, order 0), (group 1, index 0, order 1), (group 1, index 1, order 2),
     * the more-news footer (group 1, order 3), then (group 3, order 4); group 2 yields no card.
     */
    public static ArrayList<NewsListItem> buildCards(LinkedList<NewsItem> list,
            boolean hasHeader, boolean hasFooter) {
        HipuApplication.getInstance().getApplicationContext();
        ArrayList<NewsListItem> result = new ArrayList<NewsListItem>();
        if (list != null) {
            // groupIndex counts input entries, not cards, and it also advances for entries that
            // produce no card, such as an ADVERTISE entry while ads are not allowed.
            int groupIndex = 0;
            int order = 0;
            try {
                for (NewsItem item : list) {
                    if (item.type == ItemType.NEWS) {
                        NewsListItem card;
                        // Style 10 is checked before the negative and switch cases, so such an
                        // entry becomes a JOKE card rather than a NEWS card.
                        if (item.style == 10) {
                            card = new NewsListItem(ItemType.JOKE, null, item, groupIndex);
                            card.setLayout(NewsItemLayout.JOKE);
                        } else if (item.style < 0) {
                            // A negative style drops the entry but still spends a group index;
                            // continue skips the increment at the end of the loop, so it is done
                            // here instead.
                            groupIndex++;
                            continue;
                        } else {
                            card = new NewsListItem(ItemType.NEWS, null, item, groupIndex);
                            // Styles not listed in this switch, for example 6, still produce a
                            // NEWS card, but this method sets no layout on it.
                            switch (item.style) {
                                case 0:
                                    card.setLayout(NewsItemLayout.NEWS_NO_IMAGE);
                                    break;
                                case 1:
                                case 5:
                                case 20:
                                    card.setLayout(NewsItemLayout.NEWS_ONE_IMAGE);
                                    break;
                                case 2:
                                case 4:
                                    card.setLayout(NewsItemLayout.NEWS_BIG_IMAGE);
                                    break;
                                case 3:
                                    card.setLayout(NewsItemLayout.NEWS_MULTI_IMAGE);
                                    break;
                            }
                        }
                        // order is only given to cards that are added, so it numbers them in the
                        // sequence they appear in result.
                        card.order = order++;
                        result.add(card);
                    } else if (item.type == ItemType.NEWSLIST) {
                        ItemData data = item.extra;
                        if (data instanceof NewsListData) {
                            NewsListData extra = (NewsListData) data;
                            ChannelItem footer = null;
                            final LinkedList<NewsItem> relatedList = extra.getItems();
                            if (relatedList != null) {
                                int index = 0;
                                for (NewsItem relatedNews : relatedList) {
                                    // Styles above 1 are lowered to 1 by writing into the input
                                    // NewsItem itself, so the caller's list is changed as well.
                                    if (relatedNews.style > 1)
                                        relatedNews.style = 1;
                                    String label = extra.name;
                                    // Only the first card of the group carries the tip, joined to
                                    // the list name with the "##-#" separator.
                                    if (index == 0 && !TextUtils.isEmpty(extra.tip)) {
                                        label += "##-#" + extra.tip;
                                    }
                                    NewsListItem relatedCard = new NewsListItem(ItemType.NEWSLIST,
                                            label, relatedNews, extra, groupIndex, index);
                                    relatedCard.order = order++;
                                    // The layout depends only on whether the entry has an image
                                    // URL, not on the style that was just lowered.
                                    if (TextUtils.isEmpty(relatedNews.imageUrl))
                                        relatedCard.setLayout(NewsItemLayout.NEWS_NO_IMAGE);
                                    else
                                        relatedCard.setLayout(NewsItemLayout.NEWS_ONE_IMAGE);
                                    result.add(relatedCard);
                                    index++;
                                }
                                // The more-news footer needs at least one related entry and a
                                // non-empty tip; it copies the list data's id, name, label and tip
                                // into a ChannelItem that becomes the card's payload.
                                if (relatedList.size() > 0 && !TextUtils.isEmpty(extra.tip)) {
                                    footer = new ChannelItem();
                                    footer.tip = extra.tip;
                                    footer.id = extra.id;
                                    footer.name = extra.name;
                                    footer.label = extra.label;
                                    NewsListItem footerCard = new NewsListItem(
                                            ItemType.RECOMMEND_MORE_NEWS, footer.label, footer, groupIndex);
                                    footerCard.order = order++;
                                    footerCard.setLayout(NewsItemLayout.MORE_CHANNEL);
                                    result.add(footerCard);
                                }
                            }
                        }
                    } else if (item.type == ItemType.CHANNELS) {
                        ItemData data = item.extra;
                        if (data instanceof ChannelGroup2) {
                            ChannelGroup2 extra = (ChannelGroup2) data;
                            LinkedList<ChannelItem> relatedList = extra.getChannels();
                            if (relatedList != null) {
                                int index = 0;
                                NewsListItem relatedCard = null;
                                for (ChannelItem relatedChannel : relatedList) {
                                    relatedCard = new NewsListItem(ItemType.CHANNELS, extra.name,
                                            relatedChannel, extra, groupIndex, index);
                                    // order advances before the channel-store check, so channels
                                    // already in the store leave gaps in the order sequence even
                                    // though no card is added for them.
                                    relatedCard.order = order++;
                                    // A Channel carrying only the id is built so the account's
                                    // channel store can be asked whether it already holds this
                                    // channel; only channels missing from the store become
                                    // REC_CHANNEL cards.
                                    Channel channel = new Channel();
                                    channel.id = relatedChannel.id;
                                    if (!AccountManager.getInstance().getChannelStore()
                                            .contains(channel)) {
                                        relatedCard.setLayout(NewsItemLayout.REC_CHANNEL);
                                        result.add(relatedCard);
                                    }
                                    index++;
                                }
                                // The explore footer is added whenever the server list had entries
                                // and hasMore is set, even if every channel was filtered out
                                // above.
                                if (relatedList.size() > 0 && extra.hasMore) {
                                    NewsListItem footerCard = new NewsListItem(
                                            ItemType.RECOMMEND_MORE_CHNS, extra.title, null, groupIndex);
                                    footerCard.setLayout(NewsItemLayout.REC_CHN_EXPLORE);
                                    footerCard.order = order++;
                                    result.add(footerCard);
                                }
                            }
                        }
                    } else if (item.type == ItemType.ADVERTISE && NetworkUtils.isAdsAllowed()) {
                        ItemData extra = item.extra;
                        if (extra instanceof AdItem) {
                            AdItem adItem = (AdItem) extra;
                            NewsListItem card = new NewsListItem(ItemType.ADVERTISE, "AD", item,
                                    groupIndex);
                            // An ad whose adType has no matching layout produces no card. An ad
                            // whose extra is not an AdItem produces no card either, but it still
                            // advances groupIndex.
                            if (NewsItemLayout.isSupported(adItem.adType)) {
                                card.setLayout(NewsItemLayout.forAd(adItem.adType));
                                card.order = order++;
                                result.add(card);
                            } else {
                                // an unsupported ad does not take up a group index
                                continue;
                            }
                        }
                    } else if (item.type == ItemType.YES_NO_QUESTION) {
                        NewsListItem card = new NewsListItem(ItemType.YES_NO_QUESTION, "", item,
                                groupIndex);
                        // The cast expects a VoteInfo extra; any other type throws, and the catch
                        // below then ends the walk with the cards built so far.
                        item.vote = ((VoteInfo) item.extra).vote;
                        card.setLayout(NewsItemLayout.PK);
                        card.order = order++;
                        result.add(card);
                    } else if (item.type == ItemType.TESTING) {
                        // As with the vote card, an extra of the wrong type here ends the walk
                        // through the catch.
                        TestingItem testingItem = (TestingItem) item.extra;
                        NewsListItem card = new NewsListItem(ItemType.TESTING, testingItem.name,
                                item, groupIndex);
                        item.vote = ((TestingItem) item.extra).vote;
                        card.setLayout(NewsItemLayout.TESTING);
                        card.order = order++;
                        result.add(card);
                    } else if (item.type == ItemType.HOT_SEARCH) {
                        HotSearchItem hotSearchItem = (HotSearchItem) item.extra;
                        NewsListItem card = new NewsListItem(ItemType.HOT_SEARCH, hotSearchItem.name,
                                item, groupIndex);
                        card.setLayout(NewsItemLayout.HOT_SEARCH);
                        card.order = order++;
                        result.add(card);
                    } else if (item.type == ItemType.FUNCTION_CARD) {
                        NewsListItem card = new NewsListItem(ItemType.FUNCTION_CARD, null, item,
                                groupIndex);
                        card.setLayout(NewsItemLayout.FUNCTION);
                        card.order = order++;
                        result.add(card);
                    } else if (item.type == ItemType.BAIKE) {
                        BaikeData functionCard = (BaikeData) item.extra;
                        NewsListItem card = new NewsListItem(ItemType.BAIKE, null, item,
                                groupIndex);
                        card.setLayout(NewsItemLayout.BAIKE);
                        card.order = order++;
                        result.add(card);
                    }
                    // Entries of any type not handled above also reach this line, so they spend a
                    // group index without producing a card.
                    groupIndex++;
                }
            } catch (Exception e) {
                // stop at the first failing item and keep the cards built so far
            }

            if (hasFooter) {
            	// The footer uses group -1 and gets no order value, which keeps it outside the
            	// numbering of feed cards.
            	NewsListItem card = new NewsListItem(ItemType.LOADING_FOOTER, "", null, -1);
            	card.setLayout(NewsItemLayout.LOADING_FOOTER);
            	result.add(card);
            }
        }
        
        return result;
    }
}
