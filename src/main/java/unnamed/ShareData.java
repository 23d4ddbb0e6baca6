/*
 * Holds everything one share needs (title, texts, link, image and a ShareType) and is passed as a
 * Serializable intent extra to the picker screen, then read by ShareLauncher. Each constructor
 * fills the fields for one kind of share. The NewsItem constructor derives the article link,
 * description and image from a news item.
 */
package unnamed;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ShareData implements Serializable{
	public String title;
	public String description;
	/**
	 * Only set by the NewsItem constructor, from the "content" key of the item's JSON; it stays
	 * null if that JSON fails to parse.
	 */
	private String content;

	public String url;
	public String imageUrl;
	public String text; // WX&weibo
	public String publishDate = "";
	public String sourceName = "";

	public String imageFilePath;
	
	public ShareType shareType = ShareType.SHARE_DOC;
	
	public String articleId;
	public String keyword;
	
	public enum ShareType {SHARE_CHANNEL, SHARE_DOC, SHARE_JOKE, RECOMMEND_US, WEB_SHARE, SHARE, SHARE_IMAGE}

	public ShareData() {

	}

	// channel share
	public ShareData(String keyword) {
		this.title = keyword;
		this.keyword = keyword;
		this.shareType = ShareType.SHARE_CHANNEL;
		// buildSearchUrl returns null for an empty keyword, which leaves url null.
		String url = ShareTextUtils.buildSearchUrl(keyword);
		this.text = ShareTextUtils.buildChannelShareText(keyword, url);
		this.url = url;
		this.imageUrl = "http://www.news-app.example/img/app_share.jpg";
	}

	public ShareData(String text, String webUrl, String imgUrl) {
		this.text = text;
		this.imageUrl = imgUrl;
		this.url = webUrl;
		this.shareType = ShareType.SHARE;
	}

	public ShareData(String title, String text, String webUrl, String imgUrl) {
		this.title = title;
		this.description = text;
		this.url = webUrl;
		this.imageUrl = imgUrl;
		this.shareType = ShareType.SHARE;
	}

	public ShareData(NewsItem newsItem) {
		if (newsItem != null) {
			this.articleId = newsItem.docId;
			this.title = newsItem.title;
			
			try {
				JSONObject json = new JSONObject(newsItem.contentJson);
				content = JsonUtils.optString(json, "content");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The summary wins; the parsed content is only a fallback and may itself be null.
			if (newsItem.summary != null)	
				this.description = newsItem.summary;
			else
				this.description = content;
			
			this.url = ShareTextUtils.buildArticleUrl(newsItem.docId);
			
			this.publishDate = newsItem.date;
			this.sourceName = newsItem.source;

			// weibo items share a snapshot image
			if (newsItem.displayType == 10)
				this.imageUrl = ShareTextUtils.buildWeiboSnapUrl(newsItem.docId);
			else
				this.imageUrl = newsItem.imageUrl;
			this.shareType = ShareType.SHARE_DOC;
			// The test reads newsItem.imageUrl, not the field, so an item with no image gets the
			// default image even when the snapshot URL was chosen above.
			if (TextUtils.isEmpty(newsItem.imageUrl)) {
				this.imageUrl = "http://www.news-app.example/img/app_share.jpg";
			}
		}
	}

}
