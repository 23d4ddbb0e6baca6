/*
 * Launches shares of a ShareData. startShareActivityWithLike opens the picker screen, and
 * shareToApp then builds a send intent for the chosen package and activity, tagging the link with
 * a channel parameter and an app id. Targets whose class names match the two WeChat share screens
 * are handed to shareToWeChat, which sends a web-page message through the WeChat SDK with a scaled
 * thumbnail. Images reach intents as file URIs: getShareImageUri writes cached bytes to external
 * storage, and cacheShareImage copies a cached file to one fixed name in the cache root through
 * copyAssetOrFile.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.TextUtils;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.share.ShareAppPicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import unnamed.ShareData.ShareType;
import unnamed.ShareTextUtils.ShareChannel;

public class ShareLauncher {

    /**
     * Returns a file URI under the external ".lastmile" folder, named from
     * CacheDirs.getFileName(imageUrl, 3). It reuses the file if it already exists and otherwise
     * writes it from ImageCache bytes. It returns null when data or its imageUrl is null, when the
     * image is not in ImageCache, or when writing fails.
     */
    public static Uri getShareImageUri(ShareData data) {
        Uri uri = null;
        if (data != null && data.imageUrl != null) {
            String name = CacheDirs.getFileName(data.imageUrl, 3);
            String filePath = String.format(Environment.getExternalStorageDirectory().getPath() + "/%s/%s.jpg", ".lastmile", name);
            File file = new File(filePath);
            if (file.exists()) {//已经保存过图片了
                uri = Uri.fromFile(file);
            } else {
                if (ImageCache.hasImage(name)) {
                    byte[] imageBytes = ImageCache.getImage(name);
                    try {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(imageBytes);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        uri = Uri.fromFile(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Removes a partly written file so a later call does not find it and reuse
                        // it as a finished image.
                        file.delete();
                    }
                    //文件不存在，自己创建
                }
            }
        }
        return uri;
    }

    /**
     * Prefixes the URL with the API host's "image.php?url=" form unless it already starts with it,
     * then maps that URL through CacheDirs.getCachePath. Returns null if no such cached file
     * exists on disk.
     */
    public static String cacheShareImage(String iconUrl) {
        if (iconUrl != null) {
            String url = iconUrl;
            if (!iconUrl.startsWith(ApiConfig.getApiHost() + "image.php?"))
                url = ApiConfig.getApiHost() + "image.php?url=" + iconUrl;
            String localUrl = CacheDirs.getCachePath(url, 0);

            if (!new File(localUrl).exists()) {
                return null;
            }

            // Every call copies to this one fixed path, so the next call replaces the result of an
            // earlier one.
            String appedFile = String.format("%s/app_image_share.jpg", CacheDirs.getCacheRoot());
            File file = new File(appedFile);
            // copyAssetOrFile does nothing when the target already exists, so the old copy must be
            // deleted first or the previous image would be returned.
            if (file.exists()) {
                file.delete();
            }
            ShareLauncher.copyAssetOrFile(localUrl, appedFile);
            // copyAssetOrFile deletes the target on an IOException, so existence here is the only
            // sign that the copy worked.
            if (new File(appedFile).exists()) {
                return appedFile;
            }
        }
        return null;
    }

    public static void startShareActivity(Activity activity, final ShareData shareData) {
        startShareActivityWithLike(activity, shareData, false, false);
    }

    /**
     * Does nothing for a null share, a null activity, or an activity that is finishing. With the
     * like button shown, the picker is started for a result under request code 109, so the caller
     * receives the outcome in onActivityResult with that code; otherwise it is started plainly.
     */
    public static void startShareActivityWithLike(Activity activity, final ShareData shareData, boolean showLikeButton, boolean isLike) {
        if (shareData == null || activity == null || activity.isFinishing())
            return;

        Intent intent = new Intent(activity, ShareAppPicker.class);
        intent.putExtra("shareData", shareData);
        if (showLikeButton) {
            intent.putExtra("showLikeButton", true);
            intent.putExtra("isLike", isLike);
        }
        if (showLikeButton) {
            activity.startActivityForResult(intent, 109);
        } else {
            activity.startActivity(intent);
        }
        activity.overridePendingTransition(R.anim.slide_in_from_bot, 0);

    }

    /**
     * Builds an ACTION_SEND intent for packageName and className and starts it, with two
     * exceptions: the two WeChat screens go to shareToWeChat, and SMS gets a separate SENDTO
     * intent. Returns silently for an empty className or a null shareData.
     * channelShareForWeixinUrl is only read for the com.xiaomi.channel package, where it names an
     * image to attach.
     */
    public static final void shareToApp(Context context, final ShareData shareData, String packageName, String className, String channelShareForWeixinUrl) throws Exception {
        if (TextUtils.isEmpty(className) || shareData == null)
            return;
        String sinaweibo_intentproxy_TencentWeiboIntent = "com.tencent.WBlog.intentproxy.TencentWeiboIntent";
        String sms_sms_SMSIntent = "com.android.mms";
        String tencentmm_ShareImgUI = "com.tencent.mm.ui.tools.ShareImgUI";
        String tencentmm_pengyou = "com.tencent.mm.ui.tools.pengyou";
        // When articleId is set, the link is rebuilt from it and shareData.url is ignored; an
        // empty id gives a null link.
        String url;
        if (shareData.articleId != null)
            url = ShareTextUtils.buildArticleUrl(shareData.articleId);
        else
            url = shareData.url;
        // The checks run in order, so a com.tencent.mm class is matched before the "mail" test.
        // Classes that match none keep UNKNOWN, whose parameter is empty and is not appended.
        ShareChannel channel = ShareChannel.UNKNOWN;
        if (className.startsWith("com.tencent.mobileqq")) {
            channel = ShareChannel.QQ;
        } else if (className.startsWith("com.tencent.mm")) {
            // WeChat links get no channel parameter here
        } else if (className.startsWith("com.sina.weibo")) {
            channel = ShareChannel.WEIBO;
        } else if (className.startsWith("com.qzonex.module")) {
            channel = ShareChannel.QZONE;
        } else if (className.contains("mail")) {
            channel = ShareChannel.MAIL;
        } else if (className.startsWith("com.tencent.WBlog")) {
            channel = ShareChannel.TENCENT;
        }
        String param = ShareTextUtils.getShareChannelParam(channel);
        // Worked example: an article link shared to QQ becomes link + "?s=9", and the block below
        // then adds "&appid=lastmile".
        if (url != null && !TextUtils.isEmpty(param)) {
            if (url.contains("?")) {
                url = url + "&" + param;
            } else {
                url = url + "?" + param;
            }
        }
        // A null link gets no parameters and stays null for the text builders below.
        if (url == null) {
            // a share without a link (an image, or content without one)
        } else if (url.contains("?")) {
            url = url + "&appid=lastmile";
        } else {
            url = url + "?appid=lastmile";
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        intent.setType("text/*");

        String share_title = shareData.title + " " + context.getString(R.string.share_title);
        String share_from = context.getString(R.string.share_from);
        String share_content = "";

        // Microblog targets (a com.sina.weibo class or the intent-proxy class in the first
        // constant) get two kinds of text. Documents get a prefixed message with the title, link
        // and source line; channel and web shares get their ready-made text.
        if (className.startsWith("com.sina.weibo") || className.contains(sinaweibo_intentproxy_TencentWeiboIntent)) {
            if (shareData.shareType != ShareType.SHARE_CHANNEL && shareData.shareType != ShareType.WEB_SHARE) {
                share_content = ShareTextUtils.buildShareMessage(context, shareData.title, share_from, url);
            } else {
                if (shareData.text != null) {
                    share_content = shareData.text;
                } else {
                    share_content = shareData.description;
                }
            }
            intent.putExtra(Intent.EXTRA_TEXT, share_content);
            intent.putExtra("sms_body", share_content);
            intent.setType("text/plain");
        } else if (shareData.shareType == ShareType.SHARE_CHANNEL || shareData.shareType == ShareType.WEB_SHARE) {
            if (shareData.text != null) {
                share_content = shareData.text;
            } else {
                share_content = shareData.description;
            }
            intent.putExtra(Intent.EXTRA_TEXT, share_content);
        } else {
            // Default body: the title in 【】 brackets, then the link on its own line if present,
            // then the share_from string, with lines joined by CRLF.
            share_content = "【" + shareData.title + "】" + "\r\n" + (url != null ? url + "\r\n" : "") + share_from;

            intent.putExtra(Intent.EXTRA_TEXT, share_content);
        }

        // Mail targets replace EXTRA_TEXT with a plain-text rendering and attach the image from
        // getShareImageUri if one can be produced.
        if (className.contains("mail")) {
            // 分享到邮箱
            String FilePath = String.format("%s/app_share.jpg", CacheDirs.getCacheRoot());
            // Copies the bundled app_share.jpg asset into the cache root; copyAssetOrFile skips
            // this when the file is already there.
            copyAssetOrFile("file:///android_asset/app_share.jpg", FilePath);

            intent.setType("image/*");

            if (shareData.shareType == ShareType.SHARE_CHANNEL) {
                String channelText = shareData.text;
                intent.putExtra(Intent.EXTRA_TEXT, channelText);
                intent.putExtra(Intent.EXTRA_EMAIL, channelText);
                intent.putExtra(Intent.EXTRA_TITLE, "新闻速递频道：" + shareData.title);
            } else {
                // text is passed as null, so createShareSpanned takes its plain-text path of
                // title, source and link lines, and the publish date is not included.
                Spanned spanned = ShareTextUtils.createShareSpanned(null, shareData.title, shareData.publishDate, shareData.sourceName, url);
                intent.putExtra(Intent.EXTRA_TEXT, spanned.toString());
                intent.putExtra(Intent.EXTRA_EMAIL, spanned.toString());
                intent.putExtra(Intent.EXTRA_TITLE, shareData.title);

            }
            attachShareImage(shareData, intent);
        } else if (className.equals(tencentmm_ShareImgUI)) {
            // Both WeChat screens return here, so the SEND intent built above is not used for
            // them.
            shareToWeChat(context, shareData, false);
            return;
        } else if (className.equals(tencentmm_pengyou)) {
            shareToWeChat(context, shareData, true);
            return;
        }  else {
            // QQ targets and the SMS package get no image stream, only text.
            if (!className.startsWith("com.tencent.mobileqq") && !sms_sms_SMSIntent.equals(packageName))
                ShareLauncher.attachShareImage(shareData, intent);

            intent.putExtra(Intent.EXTRA_TEXT, share_content);

        }
        // For SMS the ACTION_SEND intent is dropped, and a SENDTO "smsto:" intent carrying only
        // the body is started.
        if (packageName.equals(sms_sms_SMSIntent)) {
            Uri smsToUri = Uri.parse("smsto:");
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            sendIntent.putExtra("sms_body", share_content);
            context.startActivity(sendIntent);
        } else {
            intent.putExtra(Intent.EXTRA_SUBJECT, share_title);
            intent.putExtra(Intent.EXTRA_TITLE, share_title);

            // version stays Integer.MAX_VALUE if the package is not found among the installed
            // packages, and that value selects the setPackage branch.
            if (packageName.equals("com.xiaomi.channel")) {
                int version = Integer.MAX_VALUE;
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
                for (PackageInfo packageInfo : apps) {
                    if (packageInfo.packageName.equals(packageName)) {
                        version = packageInfo.versionCode;
                        break;
                    }
                }

                // older versions are addressed by their explicit activity
                if (version < 1069) {
                    intent.setType("text/html");
                    intent.setClassName(packageName, className);
                } else {
                    intent.setPackage(packageName);
                }

                // With a channel image URL, the image is attached only if cacheShareImage finds it
                // cached. Without one, and with no imageUrl at all, the bundled logo_share.png is
                // copied to external storage and attached.
                if (channelShareForWeixinUrl != null) {
                    String result = cacheShareImage(channelShareForWeixinUrl);
                    if (result != null) {
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + result));
                    }
                } else if (shareData.imageUrl == null) {
                    String name = "miliao_share";
                    String filePath = String.format(Environment.getExternalStorageDirectory().getPath() + "/%s/%s.png", ".lastmile", name);
                    ShareLauncher.copyAssetOrFile("file:///android_asset/logo_share.png", filePath);
                    File file = new File(filePath);
                    if (file.exists()) {
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    }
                }

            } else {
                // Other packages are addressed by explicit component, so the intent goes straight
                // to that activity without a chooser.
                intent.setClassName(packageName, className);
            }

            // This is set last so that an image share's own file replaces any stream attached
            // above. imageFilePath must be non-null here, since new File(null) throws.
            if (shareData.shareType == ShareType.SHARE_IMAGE) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareData.imageFilePath)));
                intent.setType("image/*");
            }
            context.startActivity(intent);
        }
    }

    /**
     * Sends a web-page message to a chat (isPengyou false) or to the timeline (true). The link
     * gets the WEIXIN or PENGYOUQUAN parameter, and the title gains the share_title suffix. The
     * thumbnail comes from, in order: the bundled logo for the default app image, a scaled copy of
     * the cached share image, ImageCache bytes, or the logo when imageUrl is null. If registration
     * throws, a toast is shown and nothing is sent.
     */
    public static void shareToWeChat(final Context context, final ShareData shareData, boolean isPengyou) {
        if (shareData == null) {
            return;
        }
        final int WX_THUMB_SIZE = 150;
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);

        try {
            api.registerApp("YOUR_WECHAT_APP_ID");
        } catch (Exception e) {
            ToastUtil.show(R.string.operation_fail, false);
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();

        String weixinUrl = shareData.url;
        // Both links are built, but the ternary below uses only one; each is null when
        // shareData.url is empty.
        String puiyouquanUrl = ShareTextUtils.appendShareParams(shareData.url, ShareChannel.PENGYOUQUAN);
        if (!isPengyou)
            weixinUrl = ShareTextUtils.appendShareParams(shareData.url, ShareChannel.WEIXIN);
        webpage.webpageUrl = (!isPengyou) ? weixinUrl : puiyouquanUrl;
        Logger2.log("****", "---------- url = " + webpage.webpageUrl);
        WXMediaMessage msg = new WXMediaMessage(webpage);

        if (TextUtils.isEmpty(shareData.title)) {
            msg.title = context.getString(R.string.share_title);
        } else {
            msg.title = shareData.title + " " + context.getString(R.string.share_title);
        }
        if (shareData.shareType == ShareType.SHARE_CHANNEL) {
            msg.title = shareData.text.substring(0, shareData.text.indexOf("http://"));
        }
        if (TextUtils.isEmpty(shareData.text)) {
            msg.description = shareData.description;
        } else {
            msg.description = shareData.text;

            if (shareData.shareType == ShareType.SHARE_CHANNEL) {
                msg.description = shareData.text.substring(0, shareData.text.indexOf("http://"));
            }
        }

        Boolean Success = false;
        String AppShareUrl = "http://www.news-app.example/img/app_share.jpg";

        if (!TextUtils.isEmpty(shareData.imageUrl)) {
            if (shareData.imageUrl.equals(AppShareUrl)) // app share
            {
                Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_share);
                if (thumb != null) {
                    msg.setThumbImage(thumb);
                    Success = true;
                }
            } else {
                String result = cacheShareImage(shareData.imageUrl);

                if (result != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(result);
                    if (bitmap != null) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        // Only the height is guarded. For example, a 300×600 image gives a ratio
                        // of 2.0 and a 150×300 thumbnail: the width is fixed at 150 and the height
                        // follows the aspect ratio.
                        if (h == 0) h = 1;
                        float altio = (float) h / w;
                        int newH = (int) ((float) WX_THUMB_SIZE * altio);
                        Bitmap destBitmap = Bitmap.createScaledBitmap(bitmap, WX_THUMB_SIZE, newH, true);
                        msg.setThumbImage(destBitmap);
                        Success = true;
                    }
                }
            }

        }

        // Fallback when no thumbnail was set. An imageUrl that failed above, including a cached
        // file that could not be decoded, is looked up in ImageCache. Decode errors are printed,
        // and the message goes out without a thumbnail.
        if (!Success) {
            if (shareData.imageUrl != null) {
                String name = CacheDirs.getFileName(shareData.imageUrl, 3);
                if (ImageCache.hasImage(name)) {
                    byte[] imageBytes = ImageCache.getImage(name);
                    try {
                        msg.setThumbImage(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                msg.setThumbImage(((BitmapDrawable) context.getResources().getDrawable(R.drawable.logo_share)).getBitmap());
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "text" plus the current time in milliseconds, giving each request
        // its own id.
        req.transaction = appendTimestamp("text");
        req.message = msg;
        req.scene = (!isPengyou) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    public static void copyAssetOrFile(String oriUrl, String targetFilePath) {
        File targetFile = new File(targetFilePath);
        if (!targetFile.exists()) {
            try {
                targetFile.getParentFile().mkdirs();
                targetFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(targetFilePath);
                InputStream is = null;
                try {
                    if (oriUrl.startsWith("file:///android_asset/")) {
                        AssetManager assetManager = HipuApplication.getInstance().getApplicationContext().getResources().getAssets();
                        String assetsPath = oriUrl.substring("file:///android_asset/".length(), oriUrl.length());
                        is = assetManager.open(assetsPath);
                    } else { // copy
                        is = new FileInputStream(oriUrl);
                    }
                    // Copies in 4960-byte chunks until read returns -1 or 0.
                    byte[] buffer = new byte[4960];
                    int HaveReadLength; // 已经读取的内容的长度
                    if (is != null && fos != null) {
                        while ((HaveReadLength = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, HaveReadLength);
                        }
                        fos.flush();
                    }
                } finally {
                    // The finally blocks are nested so the input stream is closed even if closing
                    // the output throws.
                    try {
                        fos.close();
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                targetFile.delete();
            }
        }
    }

    public static void attachShareImage(ShareData shareData, Intent intent) {
        Uri uri = ShareLauncher.getShareImageUri(shareData);
        if (uri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
    }

    /**
     * A null prefix gives just the millisecond time.
     */
    static String appendTimestamp(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
    }
}
