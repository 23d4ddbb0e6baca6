/*
 * Loads pages of news from a fixed URL through ApiRequest, and forwards each result to the list's
 * apiListener.
 */
package unnamed;

import java.util.LinkedList;

public class UrlListTask extends NewsListBase {

    String url = null;
    
    private ApiRequest.Listener listener = new ApiRequest.Listener() {

        @Override
        public void onResult(ApiRequest request) {
            apiListener.onResult(request);
        }

    };

    public UrlListTask(String url) {
        super();
        this.url = url;
    }

    @Override
    protected void fetchPage(int start, int number, boolean f) {
        ApiRequest apiTask = new ApiRequest(responseListener);
        apiTask.setListener(listener);
        apiTask.load(url, start, number, true, true, f);
        apiTask.execute();
    }

    @Override
    public void start(Listener listener, LinkedList<NewsItem> newsList) {
        this.addListener(listener);
        this.newsList = newsList;
        // A first page is requested only when no list was passed in or it is empty; otherwise the
        // given list is reused.
        if (this.newsList == null || this.newsList.size() < 1) {
            fetchNews(0, DEFAULT_PAGE_SIZE, false);
        }
    }

}
