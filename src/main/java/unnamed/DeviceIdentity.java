/*
 * Builds and caches two device identifiers, a guest id and a push token, both kept in the
 * "guest_name" SharedPreferences file. getGuestId tries the static field first, then the stored
 * value, and only then derives a new id from the Wi-Fi MAC address (or the telephony device id)
 * plus a time-seeded random suffix, which it saves. getPushToken returns the stored token or
 * builds one from the stripped MAC and the device id. getMacAddress wraps getWifiMacAddress, which
 * re-polls WifiManager briefly and falls back to the fixed value "10:10:10:10:10:10" when nothing
 * is found.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.wellatro.lastmile.HipuApplication;

import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceIdentity {

    private static final String TAG = DeviceIdentity.class.getSimpleName();

    public static String guestId = null;

    public static String getGuestId() {
        // A cached id counts only if it is longer than 6 characters; null or shorter values fall
        // through to the stored copy and then to regeneration.
        if (guestId != null && guestId.length() > 6) {
            return guestId;
        }
        guestId = readGuestName();
        if (guestId != null && guestId.length() > 6) {
            return guestId;
        }
        String macAddr = getMacAddress();
        // getMacAddress returns "10:10:10:10:10:10" when Wi-Fi gives nothing, so that value is
        // treated like an empty MAC and the telephony device id is used instead; if that is also
        // null, "1000000" is used.
        if (TextUtils.isEmpty(macAddr) || macAddr.equals("10:10:10:10:10:10")) {
            macAddr = ((TelephonyManager) HipuApplication.getInstance()
                    .getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
            if (macAddr == null) {
                macAddr = "1000000";
            }
        }
        // Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; with a random 42 appended it
        // becomes "HG_aabbccddeeff42". The suffix (0 to 9999) is not zero-padded, so the id length
        // varies, but it always exceeds 6 characters and passes the check above on later calls.
        macAddr = macAddr.replaceAll(":", "");
        Random r = new Random();
        r.setSeed(new Date().getTime());
        macAddr += String.valueOf(r.nextInt(10000));
        guestId = "HG_" + macAddr.toLowerCase();
        // Persisting the id lets later calls and app restarts reuse it instead of producing a new
        // random suffix.
        saveGuestName(guestId);
        return guestId;
    }

    /**
     * Reads the MAC once; if that read is empty, retries up to three more times, sleeping 100 ms
     * before the second and third retry, so at most four reads and about 200 ms of waiting.
     */
    private static String getWifiMacAddress(Context context) {
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        String wifiAddr = getWifiMac(wifimanager);
        if (TextUtils.isEmpty(wifiAddr)) {
            boolean shouldReset = shouldRetryWifi(wifimanager);
            for (int i = 0; i < 3; i++) {
                if (i != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                wifiAddr = getWifiMac(wifimanager);
                if (!TextUtils.isEmpty(wifiAddr)) {
                    break;
                }
            }
            if (shouldReset) {
                resetWifi(wifimanager);
            }
        }
        return wifiAddr;
    }

    /**
     * commit() writes synchronously, so the value is on disk before the caller continues.
     */
    private static void saveGuestName(String guestId) {
        SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("guest_name", 0);
        preferences.edit().putString("guest_name", guestId).commit();
    }

    private static boolean shouldRetryWifi(WifiManager wifimanager) {
        return false;
    }

    public static void clearGuestId() {
        // Storing null through SharedPreferences.Editor removes the key, so readGuestName returns
        // null and the next getGuestId builds a fresh id.
        saveGuestName(null);
        guestId = null;
    }

    private static void resetWifi(WifiManager wifimanager) {
    }

    /**
     * Uses the same preferences file as the guest id but a separate key, so clearGuestId leaves
     * the push token in place.
     */
    private static void savePushToken(String token) {
        SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("guest_name", 0);
        preferences.edit().putString("push_token", token).commit();
    }

    public static String getPushToken() {
        String pushToken = readPushToken();
        if (TextUtils.isEmpty(pushToken)) {
            String macAddr = getMacAddress();
            // This check has to run before the stripping below, which removes the colons the
            // comparison depends on.
            boolean isFakeMac = macAddr.equals("10:10:10:10:10:10");
            // Removes every non-alphanumeric character and uppercases, e.g. "aa:bb:cc:dd:ee:ff"
            // becomes "AABBCCDDEEFF" and the fixed fallback becomes "101010101010".
            Pattern p = Pattern.compile("[^0-9a-zA-Z]");
            Matcher m = p.matcher(macAddr);
            macAddr = m.replaceAll("").toUpperCase();
            String deviceId = ((TelephonyManager) HipuApplication.getInstance().
                    getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "00000000";
                // The user id is used only when both the MAC and the device id are missing; it is
                // zero-padded to 8 digits, e.g. userId 1234 gives "00001234" and the token
                // "10101010101000001234".
                if (isFakeMac) {
                    UserInfo ui = AccountManager.getInstance().getCurrentUser();
                    if (ui != null && ui.userId > 0) {
                        deviceId = String.format("%08d", ui.userId);
                    }
                }
            }
            pushToken = macAddr + deviceId;
            if (AppConfig.debugEnabled) {
                pushToken = "MMPP" + pushToken;
            }
            Logger2.debug(TAG, "pushtoken: " + pushToken);
            // Once saved, later calls return this token unchanged, even if a real MAC or device id
            // becomes available afterwards.
            savePushToken(pushToken);
        }
        return pushToken;
    }

    /**
     * Returns null when there is no connection info or its MAC is empty, so callers test with
     * isEmpty.
     */
    private static String getWifiMac(WifiManager wifimanager) {
        WifiInfo wifiinfo = wifimanager.getConnectionInfo();
        if (wifiinfo != null && !TextUtils.isEmpty(wifiinfo.getMacAddress())) {
            return wifiinfo.getMacAddress();
        } else {
            return (null);
        }
    }

    public static String getMacAddress() {
        String macAddr = getWifiMacAddress(HipuApplication.getInstance());
        // Never returns an empty value; callers compare against "10:10:10:10:10:10" to detect that
        // no MAC was found.
        return TextUtils.isEmpty(macAddr) ? "10:10:10:10:10:10" : macAddr;
    }

    public static String getDeviceId2() {
        String deviceId = ((TelephonyManager) HipuApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        // Falls back to fifteen zeros when the telephony service reports no device id.
        return TextUtils.isEmpty(deviceId) ? "000000000000000" : deviceId;
    }

    public static boolean isDebugMode() {
        return false;
    }

    private static String readGuestName() {
        SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("guest_name", 0);
        // Returns null if no id was ever saved or if it was cleared.
        String guestId = preferences.getString("guest_name", null);
        return guestId;
    }

    private static String readPushToken() {
        SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("guest_name", 0);
        String pushToken = preferences.getString("push_token", null);
        return pushToken;
    }

}
