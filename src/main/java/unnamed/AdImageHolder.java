/*
 * Binds one image ad card into a list row and acts on taps on its image. bindData stores the ad
 * and the surrounding news item and loads the ad image. onClick reads both back, so a tap before
 * any bind does nothing. The ad's action type chooses between opening the click URL in a web view
 * and starting a download. Each path logs its own analytics event, tagged with the ad id and, when
 * there is one, the document id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;

public class AdImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private YdNetworkImageView imageView;
    private NewsItem newsItem;
    private AdCard adInfo;

    public AdImageHolder(View itemView) {
        super(itemView);

        imageView = (YdNetworkImageView) itemView.findViewById(R.id.large_image);
        // Only the image takes clicks, so taps elsewhere in the row are not handled here.
        imageView.setOnClickListener(this);
    }

    public void bindData(final AdCard adInfo, NewsItem data) {
        this.adInfo = adInfo;
        this.newsItem = data;
        imageView.setImageUrl(this.adInfo.imageUrl, 1, true);
        // The ad is stored as the row's tag, so the bound card can be reached from the row view
        // itself.
        itemView.setTag(this.adInfo);
    }

    @Override
    public void onClick(View v) {
        if (adInfo != null) {
            String url = adInfo.clickUrl;
            if (!TextUtils.isEmpty(url)) {
                ContentValues cv = new ContentValues();
                cv.put("aid", String.valueOf(adInfo.aid));
                if (newsItem != null) {
                    cv.put("docId", newsItem.docId);
                }

                // Any action type other than the two below does nothing and logs nothing.
                Context context = itemView.getContext();
                // 103 opens a web page, 101 starts a download
                if (adInfo.actionType == 103) {
                    HipuWebViewActivity.start(context, url, adInfo, System.currentTimeMillis());
                    Analytics.logEventWithValues(context, "contentAdDisplay", "content", cv);
                } else if (adInfo.actionType == 101) {
                    // The click URL is copied into downloadUrl before the download starts,
                    // replacing any value the ad already carried.
                    adInfo.downloadUrl = url;
                    // For an .apk URL, a name taken from the URL is passed along with that name
                    // plus .apk. Other URLs use the helper's two-argument form.
                    if (url.endsWith(".apk")) {
                        String fileName = AdHelper.getFileName(url);
                        AdHelper.startDownload(context, adInfo, fileName, fileName + ".apk");
                    } else {
                        AdHelper.startDownload(context, adInfo);
                    }
                    Analytics.logEventWithValues(context, "contentAdDownload", "content", cv);
                }
            }
        }
    }
}
