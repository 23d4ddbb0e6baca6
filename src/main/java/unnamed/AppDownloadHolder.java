/*
 * Binds an app-download ad card into a list row and handles taps on the row and on its download
 * button. bindData fills the name, summary, source, count and icon from the card. It hides the
 * summary and icon when their text or URL is empty, and it blanks the source and count so a
 * recycled row shows no stale text. onClick branches on the tapped view's id. One branch opens the
 * click URL or downloads an .apk and reports the click. The other downloads the card's downloadUrl
 * at most once every two seconds and logs an analytics event.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;

public class AppDownloadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public YdNetworkImageView iconImage;
    public TextView nameView;
    public TextView summaryView;
    public TextView downloadButton;
    public TextView sourceView;
    public TextView countView;

    private NewsItem newsItem;
    private AdCard appInfo;
    private Context context;
    /**
     * Time of the last accepted download-button tap, in milliseconds. It starts at 0, so the first
     * tap always passes the two-second check.
     */
    private long lastClickTime;

    public AppDownloadHolder(View itemView) {
        super(itemView);
        // The whole row and the download button share this holder as their listener, and onClick
        // tells them apart by view id.
        itemView.setOnClickListener(this);
        iconImage = (YdNetworkImageView) itemView.findViewById(R.id.imgIcon);
        nameView = (TextView) itemView.findViewById(R.id.name);
        summaryView = (TextView) itemView.findViewById(R.id.summary);
        downloadButton = (TextView) itemView.findViewById(R.id.downloadBtn);
        downloadButton.setOnClickListener(this);
        sourceView = (TextView) itemView.findViewById(R.id.source);
        countView = (TextView) itemView.findViewById(R.id.txtCount);
        // The context is captured once here and reused by every click.
        this.context = itemView.getContext();
    }

    public void bindData(final AdCard appInfo, NewsItem data) {
        this.appInfo = appInfo;
        itemView.setTag(this.appInfo);
        newsItem = data;

        nameView.setText(this.appInfo.name);
        if (TextUtils.isEmpty(this.appInfo.summary)) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(this.appInfo.summary);
        }

        if (!TextUtils.isEmpty(this.appInfo.source)) {
            sourceView.setText(this.appInfo.source);
        } else {
            // Cleared explicitly so a recycled row does not keep the previous card's source text.
            sourceView.setText("");
        }

        if (!TextUtils.isEmpty(this.appInfo.countText)) {
            countView.setText(this.appInfo.countText);
        } else {
            countView.setText("");
        }

        if (!TextUtils.isEmpty(this.appInfo.imageUrl)) {
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setImageUrl(this.appInfo.imageUrl, 3, true);
        } else {
            iconImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps before the first bindData are ignored.
        if (appInfo != null) {
            if (id == R.id.doc_download_app) {
                String url = appInfo.clickUrl;
                if (!TextUtils.isEmpty(url)) {
                    // One timestamp is shared by the web view start and the click report, so both
                    // carry the same time.
                    long currentTime = System.currentTimeMillis();
                    if (url.endsWith(".apk")) {
                        String fileName = AdHelper.getFileName(url);
                        AdHelper.startDownload(context, appInfo, fileName, fileName + ".apk");
                    } else {
                        HipuWebViewActivity.start(context, appInfo.clickUrl, appInfo, currentTime);
                    }
                    // Both reports run on either branch, after the download or page start has been
                    // issued.
                    AdHelper.reportEvent(appInfo, "click");
                    AdHelper.reportClick(appInfo, currentTime, url);
                }
            } else if (id == R.id.downloadBtn) {
                long currentTime = System.currentTimeMillis();
                // ignore repeated taps within two seconds
                if (currentTime - lastClickTime >= 2000) {
                    lastClickTime = currentTime;
                    // The saved file name is the app's display name plus .apk; for example, a card
                    // named Foo saves as Foo.apk.
                    String fileName = String.format("%s.apk", appInfo.name);
                    // An empty downloadUrl still uses up the tap: lastClickTime has already been
                    // updated, so a retry within two seconds is ignored.
                    if (!TextUtils.isEmpty(appInfo.downloadUrl)) {
                        AdHelper.startDownload(context, appInfo, appInfo.name, fileName, false);

                        ContentValues cv = new ContentValues();
                        cv.put("aid", String.valueOf(appInfo.aid));
                        if (newsItem != null) {
                            cv.put("docId", newsItem.docId);
                        }
                        Analytics.logEventWithValues(context, "contentAppDownload", "content", cv);
                    }
                }
            }
        }
    }
}
