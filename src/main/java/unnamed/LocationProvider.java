package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;

/**
 * Single location fixes for the app. Stand-in for the device's location service (the map
 * vendor's location client cannot run here): a request answers with the newest position that
 * Android's LocationManager already knows, or with a failed fix when it knows none.
 */
public class LocationProvider {
    private static LocationProvider instance = null;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationCallback pending = null;

    private LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context);
        }
        return instance;
    }

    /**
     * Answers callback.onLocated once, on the main thread. provider names the kind of fix ("lbs"
     * for any); minTime and timeoutSeconds matter only to a real location client.
     */
    public void requestSingleLocation(String provider, int minTime, int timeoutSeconds, LocationCallback callback) {
        pending = callback;
        final AMapLocation fix = findLastKnown();
        handler.post(new Runnable() {
            @Override
            public void run() {
                LocationCallback callback = pending;
                pending = null;
                if (callback != null) {
                    callback.onLocated(fix);
                }
            }
        });
    }

    /** Drops the answer of a request still under way. */
    public void stop() {
        pending = null;
    }

    private AMapLocation findLastKnown() {
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String name : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(name);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Logger2.warn("LocationProvider", "no location permission");
        }
        if (best != null) {
            return new AMapLocation(best);
        }
        AMapLocation failed = new AMapLocation("lbs");
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        return failed;
    }
}
