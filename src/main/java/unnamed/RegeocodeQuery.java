package unnamed;

import com.amap.api.services.core.LatLonPoint;

/**
 * A reverse geocoding query: the point, the radius in metres for nearby places, and the
 * coordinate system of the point ("autonavi" or "gps").
 */
public class RegeocodeQuery {
    public final LatLonPoint point;
    public final int radius;
    public final String latLonType;

    public RegeocodeQuery(LatLonPoint point, int radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }
}
