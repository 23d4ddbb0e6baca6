/*
 * Maps a numeric list type and a Bundle of arguments to the NewsListBase subclass that serves it.
 * Types 0, 3, 7 and 15 read their arguments from the Bundle and yield null when the Bundle is
 * null. Type 5 and any type not listed also yield null, so callers must check the result.
 */
package unnamed;

import android.os.Bundle;

public class NewsListFactory {
	static public NewsListBase createNewsList(int newsType, Bundle params) {
		NewsListBase newsList = null;
		if (newsType == 1) {
			newsList = new PopularNewsList();
		} else if (newsType == 0) {
			if (params != null) {
				String channelId = params.getString("channelid");
				newsList = new ChannelNewsLoader(channelId);
			}
		} else if (newsType == 3) {
			if (params != null) {
				String keywords = params.getString("keywords");
				String wordId = params.getString("wordId");
				String keywordType = params.getString("keywordtype");
				String channelId = params.getString("doc_channelid");
				String docId = params.getString("doc_docid");
				// Arguments are passed in the constructor's order: channelId, wordId, keywords,
				// keywordType, docId.
				newsList = new RelatedNewsList(channelId, wordId, keywords, keywordType, docId);
			}
		} else if (newsType == 7) {
			if (params != null) {
				String sourceName = params.getString("sourcename");
				newsList = new UrlListTask(sourceName);
			}
		}   
		else if (newsType != 5) {
                // Types 6, 4, 13 and 15 are handled only in this branch, which type 5 never
                // enters.
                if (newsType == 6) {
                        newsList = new EmptyNewsList();
                } else if (newsType == 4) {
                        newsList = new HotNewsLoader();
                } else if (newsType == 13) {
                        newsList = new PushNewsList();
                } else if (newsType == 15) {
                        if (params != null) {
                                String channelId = params.getString("channelid");
                                newsList = new ChannelPushNewsList(channelId);
                        }
                }
		}
		return newsList;
	}
}
