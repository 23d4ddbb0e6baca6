/*
 * Shows a feedback conversation from a cursor of messages, picking one of four row layouts by
 * message type (sent or received, text or image) and by day or night mode. Binding parses each row
 * into a FeedbackMessage and loads the avatar and image URLs. It also turns http and https
 * addresses in text into tappable spans that open an in-app web view. A timestamp appears only
 * where a message falls on a different calendar day from the previous one. Image taps go to an
 * optional ImageClickListener set by the host, and reloadCursor replaces the data with a fresh
 * query of all messages.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FeedbackAdapter extends CursorAdapter {

	/**
	 * A link span that opens the in-app web view activity with the URL passed as the "url" extra,
	 * drawn underlined in the link colour.
	 */
	static class UrlClickableSpan extends ClickableSpan {
		private String url;

		public UrlClickableSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(widget.getContext(), HipuWebViewActivity.class);
			intent.putExtra("url", url);
			widget.getContext().startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(HipuApplication.getInstance().getResources().getColor(R.color.link_text));
			ds.setUnderlineText(true);
		}
	}

	/**
	 * Built lazily on the first parseDate call and shared by all adapter instances.
	 */
	private static volatile SimpleDateFormat dateFormat = null;

	/**
	 * Parses text of the form "yyyy-MM-dd HH:mm:ss" as China time; on a parse failure it prints
	 * the stack trace and returns null.
	 */
	public static Date parseDate(String date) {
		if (dateFormat == null) {
			synchronized (DateUtil.class) {
				if (dateFormat == null) {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
					dateFormat.setTimeZone(TimeZone.getTimeZone("PRC"));
				}
			}
		}
		Date dateTime = null;
		try {
			dateTime = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateTime;
	}

	private Activity activity;

	private ImageClickListener listener;

	public FeedbackAdapter(Activity ctx, Cursor c) {
		super(ctx, c, false);
		this.activity = ctx;
	}

	private void linkifyUrls(TextView txvMessage, final String message) {
		// 处理一条消息中的一个或多个超链接
		ArrayList<String> urls = new ArrayList<String>();
		int curIdx = 0;
		int idx = 0;
		// curIdx is left on the terminating char, so the next search starts past this link;
		// reaching the end of the text also ends the outer loop.
		while (curIdx < message.length() && (idx = message.indexOf("http://", curIdx)) != -1) {
			curIdx = idx;
			while (curIdx < message.length()) {
				char c = message.charAt(curIdx);
				if (c == ' ' || c > 255) {
					String url = message.substring(idx, curIdx);
					urls.add(url);
					break;
				} else {
					curIdx = curIdx + 1;
				}
			}
			if (curIdx == message.length()) {
				String url = message.substring(idx, curIdx);
				urls.add(url);
			}
		}
		curIdx = 0;
		idx = 0;
		while (curIdx < message.length() && (idx = message.indexOf("https://", curIdx)) != -1) {
			curIdx = idx;
			while (curIdx < message.length()) {
				char c = message.charAt(curIdx);
				if (c == ' ' || c > 255) {
					String url = message.substring(idx, curIdx);
					urls.add(url);
					break;
				} else {
					curIdx = curIdx + 1;
				}
			}
			if (curIdx == message.length()) {
				String url = message.substring(idx, curIdx);
				urls.add(url);
			}
		}

		// 去掉非法链接
		for (int i = 0; i < urls.size(); i++) {
			try {
				URL url = new URL(urls.get(i));
			} catch (MalformedURLException e) {
				// url非法
				urls.remove(i);
				// Steps back after a removal so the element that shifted into slot i is checked
				// too.
				i = i - 1;
			}
		}
		// The fixed-phrase replacement applies only to messages with no links; messages with links
		// keep their text unchanged.
		if (urls.isEmpty()) {
			// 显示普通文本
			txvMessage.setText(message.replaceAll("示例快报", "最后一公里"));
		} else {
			// 创建多个可点击的链接
			SpannableStringBuilder ssb = new SpannableStringBuilder(message);
			for (String url : urls) {
				String mark = url;
				// Spans the first occurrence of each link text that ends where a link ends, so
				// repeated links share that position.
				idx = message.indexOf(mark);
				while (idx + mark.length() < message.length() && message.charAt(idx + mark.length()) != ' ' && message.charAt(idx + mark.length()) <= 255) {
					idx = message.indexOf(mark, idx + 1);
				}
				ClickableSpan clickable = new UrlClickableSpan(url);
				ssb.setSpan(clickable, idx, idx + url.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			txvMessage.setText(ssb);
			// LinkMovementMethod is needed so that taps on the spans reach their onClick.
			txvMessage.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public FeedbackMessage getItemAt(int position) {
		return FeedbackMessageDao.parseCursor((Cursor) this.getItem(position));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		FeedbackMessage item = FeedbackMessageDao.parseCursor(cursor);
		YdNetworkImageView imvProfile = (YdNetworkImageView) view.findViewById(R.id.imv_profile);
		// Types above 1 show the app logo; all other types load item.profile, with a fallback
		// icon.
		if (item.type > 1) { // 使用APP LOGO
			imvProfile.setDefaultImageResId(R.drawable.logo);
		} else {
			imvProfile.setImageUrl(item.profile, 3, true);
			imvProfile.setDefaultImageResId(R.drawable.weibo_icon);
		}
		if (item.isImage()) {
			// 图片消息
			YdNetworkImageView imvMessage = (YdNetworkImageView) view.findViewById(R.id.imv_message);
			imvMessage.setImageUrl(item.image, 0, true);
			// A new listener is attached on each bind and reads the listener field at click time,
			// so a listener set after binding still receives clicks.
			imvMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onImageClick((ImageView) v);
					}
				}
			});
		} else {
			// 文本消息
			TextView txvMessage = (TextView) view.findViewById(R.id.txv_message);
			linkifyUrls(txvMessage, item.text);
		}

		// 只有与前一条消息不在同一天时才显示时间
		TextView txvTime = (TextView) view.findViewById(R.id.txv_time);
		Date curDate = parseDate(item.date);
		// Compares with the previous row by position; the first row never shows a time.
		int idx = cursor.getPosition();
		if (idx > 0) {
			Date pre = parseDate(getItemAt(idx - 1).date);
			Calendar curCal = Calendar.getInstance();
			curCal.setTime(curDate);

			Calendar preCal = Calendar.getInstance();
			preCal.setTime(pre);

			if (curCal.get(Calendar.YEAR) == preCal.get(Calendar.YEAR) && curCal.get(Calendar.DAY_OF_YEAR) == preCal.get(Calendar.DAY_OF_YEAR)) {
				txvTime.setVisibility(View.GONE);
			} else {
				// 不是同一天
				StringBuilder sb = new StringBuilder();
				sb.append(curCal.get(Calendar.YEAR));
				sb.append("年");
				// Calendar months are zero-based, hence the +1; minutes are padded to two digits
				// (5 becomes "05") but hours are not.
				sb.append(curCal.get(Calendar.MONTH) + 1);
				sb.append("月");
				sb.append(curCal.get(Calendar.DATE));
				sb.append("日 ");
				sb.append(curCal.get(Calendar.HOUR_OF_DAY));
				sb.append(":");
				sb.append(String.format(Locale.CHINA, "%02d", curCal.get(Calendar.MINUTE)));
				txvTime.setText(sb.toString());
				txvTime.setVisibility(View.VISIBLE);
			}
		} else {
			txvTime.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The message type doubles as the view type. Types outside 0..3 use the received text
		// view type, matching the layout newView inflates for them.
		int type = getItemAt(position).type;
		return (type >= 0 && type < 4) ? type : 2;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 to 3.
		return 4;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		FeedbackMessage item = FeedbackMessageDao.parseCursor(cursor);
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		View view;
		boolean nt = HipuApplication.getInstance().nightMode;
		// The layout is picked from the row's type at creation, and getItemViewType keeps recycled
		// views within the same type, so bindView finds the view ids of that layout.
		switch (item.type) {
		case 0:
			if (nt) {
				view = inflater.inflate(R.layout.feedback_text_send_item_nt, parent, false);
			} else {
				view = inflater.inflate(R.layout.feedback_text_send_item, parent, false);
			}
			break;
		case 1:
			if (nt) {
				view = inflater.inflate(R.layout.feedback_image_send_item_nt, parent, false);
			} else {
				view = inflater.inflate(R.layout.feedback_image_send_item, parent, false);
			}
			break;
		case 2:
			if (nt) {
				view = inflater.inflate(R.layout.feedback_text_receive_item_nt, parent, false);
			} else {
				view = inflater.inflate(R.layout.feedback_text_receive_item, parent, false);
			}
			break;
		case 3:
			if (nt) {
				view = inflater.inflate(R.layout.feedback_image_receive_item_nt, parent, false);
			} else {
				view = inflater.inflate(R.layout.feedback_image_receive_item, parent, false);
			}
			break;
		default:
			if (nt) {
				view = inflater.inflate(R.layout.feedback_text_receive_item_nt, parent, false);
			} else {
				view = inflater.inflate(R.layout.feedback_text_receive_item, parent, false);
			}
			break;
		}
		return view;
	}

	public void reloadCursor() {
		Cursor cursor = FeedbackMessageDao.queryAll();
		// changeCursor swaps in the new cursor and closes the old one.
		this.changeCursor(cursor);
	}

	public void setImageClickListener(ImageClickListener listener) {
		this.listener = listener;
	}

	public interface ImageClickListener {
		public void onImageClick(ImageView imv);
	}
}
