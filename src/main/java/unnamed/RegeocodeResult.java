/*
 * Holds a reverse geocoding answer: the constructor wraps the address and the nearby places in an
 * AddressResult, which getAddressResult returns.
 */
package unnamed;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;

import java.util.List;

/**
 * The answer to a reverse geocoding query: the address of the point and the places near it.
 */
public class RegeocodeResult {
    private final AddressResult addressResult;

    public RegeocodeResult(RegeocodeAddress address, List<PoiItem> pois) {
        addressResult = new AddressResult(address, pois);
    }

    public AddressResult getAddressResult() {
        return addressResult;
    }

    public static class AddressResult {
        private final RegeocodeAddress address;
        private final List<PoiItem> pois;

        AddressResult(RegeocodeAddress address, List<PoiItem> pois) {
            this.address = address;
            // The list is stored as passed, so later changes to it show here.
            this.pois = pois;
        }

        public RegeocodeAddress getRegeocodeAddress() {
            return address;
        }

        public List<PoiItem> getPois() {
            return pois;
        }
    }
}
