package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Reverse geocoding: the address and nearby places of a point. Stand-in for the map vendor's
 * geocoding service, which cannot be reached from this build: every query answers its listener
 * on the main thread with failure code 1 and no result.
 */
public class GeocodeSearch {
    public interface GeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rcode);

        void onGeocodeSearched(GeocodeResult result, int rcode);
    }

    private GeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setListener(GeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void queryAddress(RegeocodeQuery query) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(null, 1);
                }
            }
        });
    }
}
