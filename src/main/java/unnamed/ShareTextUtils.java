/*
 * Builds the text and links used by the share code: article, search and snapshot URLs, the
 * per-channel "s=" query parameter, microblog messages and email bodies. createShareSpanned
 * chooses between plain CRLF text and an HTML mail from buildMailHtml, whose img tags are stripped
 * before Html.fromHtml parses it. Strings come from app resources, through the Context or the
 * HipuApplication instance.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareTextUtils {
    /**
     * Every value except UNKNOWN has its own query value in getShareChannelParam; UNKNOWN has
     * none.
     */
    public enum ShareChannel {
        UNKNOWN, WEIBO, QQ, QZONE, TENCENT, WEIXIN, PENGYOUQUAN, MILIAO, EVERNOTE, YOUDAO, SMS, MAIL
    }

    public static Spanned createShareSpanned(String text, String title, String date, String source, String url) {
        Spanned spanned = null;
        // If either text or title is null, the plain path is used: one CRLF-ended line each for a
        // non-empty title, text, source (with a label) and url. The date is not used here.
        if (text == null || title == null) {
            StringBuilder content = new StringBuilder();
            if (!TextUtils.isEmpty(title))
                content.append(title + "\r\n");
            if (!TextUtils.isEmpty(text))
                content.append(text + "\r\n");
            if (!TextUtils.isEmpty(source))
                content.append("来源：" + source + "\r\n");
            if (!TextUtils.isEmpty(url))
                content.append("原文链接：" + url + "\r\n");
            spanned = new SpannableString(content.toString());
        } else {
            String str = buildMailHtml(text, title, date, source, url);
            if (str == null)
                return spanned;
            // Images are removed before parsing, so Html.fromHtml gets no img tags to render.
            spanned = Html.fromHtml(removeImgTags(str));
        }
        return spanned;
    }

    /**
     * Layout: four spaces, the share_title_with_at string and a space, the title and a newline if
     * present, a blank line, the original-link label followed by url, a newline, then content.
     */
    public static String buildShareMessage(Context context, String title, String content, String url) {
        StringBuilder message = new StringBuilder();
        message.append("    ");
        message.append(context.getString(R.string.share_title_with_at));
        message.append(" ");
        if (!TextUtils.isEmpty(title)) {
            message.append(title);
            message.append("\n");
        }
        String share_original_link = context.getString(R.string.share_original_link);
        message.append("\n" + share_original_link + url + "\n" + content);
        return message.toString();
    }

    /**
     * Returns null for an empty keyword or if encoding fails. The keyword is URL-encoded as UTF-8,
     * so "a b" becomes "a+b" in the path.
     */
    public static String buildSearchUrl(String keyword) {
        String encodeKeyword = null;
        String url = null;
        if (!TextUtils.isEmpty(keyword)) {
            try {
                encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (encodeKeyword != null) {
                url = ("http://www.news-app.example/m/channel/keyword/" + encodeKeyword);
            }
        }
        return url;
    }

    public static String buildChannelShareText(String title, String link) {
        return HipuApplication.getInstance().getString(R.string.share_channel_message_find, title, link);
    }

    /**
     * Adds the channel parameter with "?" or "&", depending on whether url already has a query,
     * then always "&appid=lastmile". For example, a link with no query and WEIXIN ends in
     * "?s=3&appid=lastmile". An empty url gives null.
     */
    public static String appendShareParams(String url, ShareChannel channel) {
        String newUrl = null;
        if (!TextUtils.isEmpty(url)) {
            String param = getShareChannelParam(channel);
            if (url.contains("?")) {
                newUrl = url + "&" + param;
            } else {
                newUrl = url + "?" + param;
            }
            newUrl += "&appid=lastmile";
        }
        return newUrl;
    }

    /**
     * Callers test the result for emptiness; an empty string means no parameter.
     */
    public static String getShareChannelParam(ShareChannel channel) {
        if (channel == ShareChannel.PENGYOUQUAN) {
            return "s=8";
        } else if (channel == ShareChannel.WEIXIN) {
            return "s=3";
        } else if (channel == ShareChannel.QZONE) {
            return "s=10";
        } else if (channel == ShareChannel.WEIBO) {
            return "s=1";
        } else if (channel == ShareChannel.QQ) {
            return "s=9";
        } else if (channel == ShareChannel.EVERNOTE) {
            return "s=7";
        } else if (channel == ShareChannel.YOUDAO) {
            return "s=12";
        } else if (channel == ShareChannel.MILIAO) {
            return "s=11";
        } else if (channel == ShareChannel.MAIL) {
            return "s=4";
        } else if (channel == ShareChannel.TENCENT) {
            return "s=5";
        } else if (channel == ShareChannel.SMS) {
            return "s=6";
        }
        return "";
    }

    /**
     * Null for a null or empty id, which the share code treats as a share with no link.
     */
    public static String buildArticleUrl(String articleId) {
        String url = null;
        if (!TextUtils.isEmpty(articleId)) {
            url = "http://news-app.example/n/" + articleId;
        }
        return url;
    }

    /**
     * Returns null unless text and title are both set. The body holds the download banner, the
     * title, source and date, the text, the link, the share_mail_from line if any, and closing
     * promotion lines.
     */
    public static String buildMailHtml(String text, String title, String date, String source, String url) {
        String htmlText = null;
        if (text != null && title != null) {

            String mailFrom = HipuApplication.getInstance().getString(R.string.share_mail_from);

            StringBuilder builder = new StringBuilder();
            builder.append("<html>");

            String mailAbove = "(想看更多你关心的内容，马上下载「<a href=\"http://www.news-app.example/download\">新闻速递</a>」http://www.news-app.example/download)";
            builder.append(mailAbove);

            // The date is shortened from "yyyy-MM-dd HH:mm:ss" to "MM-dd HH:mm"; if it does not
            // parse, including a null date, the raw value is kept.
            String parsedDate = date;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date parseDate = format.parse(date);
                SimpleDateFormat outputSdf = new SimpleDateFormat("MM-dd HH:mm");
                parsedDate = outputSdf.format(parseDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            builder.append("<p>");
            builder.append(title);
            builder.append("<br/>");
            builder.append(source);
            builder.append("&nbsp;");
            builder.append(parsedDate);
            builder.append("<BR/>-----------------------------</p>");
            builder.append(text);
            builder.append("<p>" + "原文链接：" + url + "</p>");
            builder.append("<p>-----------------------------</p>");
            if (mailFrom != null) {
                builder.append("<p>" + mailFrom + "</p>");
            }

            String mailUnder = "「新闻速递」是一款全球高品位高效能人士都在使用的个性化新闻应用，依照你的新闻口味、给你独家阅读体验！";
            builder.append("<p>" + mailUnder + "</p>");

            String mailJump = "点击下载<a href=\"http://www.news-app.example/download\">  新闻速递  </a>：http://www.news-app.example/download";
            builder.append(mailJump);

            builder.append("</body></html>");
            htmlText = builder.toString();
        }
        return htmlText;
    }

    public static String lowerCase(String text) {
        return text == null ? null : text.toLowerCase();
    }

    /**
     * A null or empty id gives null; otherwise the id is appended unencoded as the snapshot URL's
     * docid parameter.
     */
    public static String buildWeiboSnapUrl(String oid) {
        if (oid == null || oid.equals(""))
            return null;

        StringBuilder weiboUrl = new StringBuilder();
        String servletUrl = "http://m.news-cdn.example/weibo/snapjoke?docid=";
        weiboUrl.append(servletUrl);
        weiboUrl.append(oid);
        return weiboUrl.toString();
    }

    /**
     * Content must be non-null. "<img ...>" tags are removed, self-closed or not. The first "<img"
     * with no later ">" stops the loop and is kept.
     */
    private static String removeImgTags(String Content)
    {
        String content = null;

        content = Content;
        int beginIndex = content.indexOf("<img", 0);

        while (beginIndex != -1) {
            int end = content.indexOf(">", beginIndex);
            if (end == -1) {
                break;
            }
            String tagString = content.substring(beginIndex, end + 1);

            // replace removes every copy of this exact tag in one pass, and the search restarts at
            // 0 because the string has changed.
            content = content.replace(tagString, "");

            beginIndex = content.indexOf("<img", 0);
        }

        return content;
    }
}
