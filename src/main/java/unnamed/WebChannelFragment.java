/*
 * Shows a web channel by loading channel.url in a WebView with a progress indicator. setChannel
 * has to be called before onCreateView, which reads the channel's url and id. The progress bar is
 * shown after loadUrl and hidden when the page finishes or the view is destroyed. The WebView is
 * destroyed when the view is rebuilt or the fragment is destroyed.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellatro.lastmile.R;

public class WebChannelFragment extends BaseFragment {
	private Channel channel;
	private WebView webView;
	private View progressBar;

	public void setChannel(Channel channel) {
		this.channel = channel;
	}
	
	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_view_channel, container, false);
		// A WebView kept from an earlier view is destroyed before the new layout's WebView
		// replaces it.
		if (webView != null) {
		    webView.destroy();
		}
		webView = (WebView) view.findViewById(R.id.webView);
		progressBar = view.findViewById(R.id.progressBar);
		
		WebSettings settings = webView.getSettings();
		// JavaScript, database and DOM storage are all enabled for the channel page.
		settings.setJavaScriptEnabled(true);
		// Enable database:
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		// Content access can only be switched off from API level 11 on
		if (Build.VERSION.SDK_INT > 10) {
		    settings.setAllowContentAccess(false);
		}
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	// Hides the progress bar after every page finish, including pages navigated to
		    	// inside the WebView.
		    	hideProgress();
		    }
		});
		webView.loadUrl(channel.url);
		showProgress();
		
		pageName = "uiWebViewChannel";
		// Reports the page view under the channel id.
		Analytics.trackPage(getActivity(), channel.id);
		return view;
	}
	
	@Override
	public void onDestroy() {
		if (webView != null) {
		    webView.destroy();
		    webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		hideProgress();
		super.onDestroyView();
	}
}
