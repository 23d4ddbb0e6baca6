package unnamed;

import android.location.LocationListener;

import com.amap.api.location.AMapLocation;

/**
 * Hears a location request: the raw updates of Android's LocationListener, and onLocated with
 * the fix (its error code is 0 when a position was found).
 */
public interface LocationCallback extends LocationListener {
    void onLocated(AMapLocation location);
}
