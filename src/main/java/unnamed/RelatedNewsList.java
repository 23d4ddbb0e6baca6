/*
 * Fetches news related to a channel, document and keyword, paging by offset through ListRequest.
 * Each reply goes to loadListener and to responseListener. loadListener filters the items through
 * apiListener and keeps the title, summary and URL the request returns, for the getters.
 * responseListener hands the reply to the base handleResult.
 */
package unnamed;

import java.util.LinkedList;

public class RelatedNewsList extends NewsListBase
{
        private String channelId = null;
        private String keywords = null;
        private String wordId = null;
        private String keywordType = null;
        private String docId = null;
        /**
         * Sent with every request; setSkipCache affects only later fetches.
         */
        private boolean skipCache = false;
        private String resultTitle;
        private String resultSummary;
        private String resultUrl;
        private ListRequest.Listener loadListener = new ListRequest.Listener() {
                @Override
                public void onResult(ListRequest request) {
                        apiListener.onResult(request);
                        // These are replaced on every reply, so they describe the most recent
                        // page.
                        resultTitle = request.getTitle();
                        resultSummary = request.getSummary();
                        resultUrl = request.getUrl();
                }
        };


        public RelatedNewsList(String channelId, String wordId, String keywords, String keywordType, String docId) {
                this.channelId = channelId;
                this.keywords = keywords;
                this.wordId = wordId;
                this.keywordType = keywordType;
                this.docId = docId;
        }

        @Override
        protected void fetchPage(int start, int count, boolean force) {
                ListRequest task = new ListRequest(responseListener);
                task.setListener(loadListener);
                // The end offset is start + count, e.g. start 30 with count 30 ends at 60.
                task.load(channelId, docId, wordId, keywords, keywordType, start, start+count, true, true, force, skipCache);
                task.execute();
        }

        @Override
        public void start(NewsListBase.Listener callback, LinkedList<NewsItem> cached)
        {
                addListener(callback);
                this.newsList = cached;
                // A supplied non-empty list is shown without a fetch; otherwise the first page is
                // requested from 0.
                if (newsList == null || newsList.size() < 1)
                {
                        fetchNews(0, DEFAULT_PAGE_SIZE, false);
                }
        }
        
        public void setSkipCache(boolean skipCache) {
                this.skipCache = skipCache;
        }
        
        public String getResultTitle() {
                return resultTitle;
        }
        
        public String getResultSummary() {
                return resultSummary;
        }
        
        public String getResultUrl() {
                return resultUrl;
        }
        
}
