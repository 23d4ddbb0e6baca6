/*
 * Locates the device and reports the position to a server along two paths. requestLocation asks
 * LocationProvider for a single AMap fix, at most once every five minutes and never while a
 * request is pending. A successful fix updates the static coordinates and address JSON. If the
 * address changed or a day has passed since the last successful report, it saves the location and,
 * for a known user, looks up nearby points of interest. Those points are sent with
 * LocationReportRequest, and a successful response records the geo info and report time.
 * Separately, reverseGeocode runs GeocodeTask, which gets the city from a web reverse-geocoding
 * endpoint and sends a one-time report. Timestamps and the last address live in the
 * "location_setting" preferences file.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.wellatro.lastmile.HipuApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

		public static String TAG = "LocationUtils";
		private static String city;
	    /**
	     * Each platform location update triggers a reverse geocode; GeocodeTask removes this
	     * listener from locationManager once a city has been found.
	     */
	    private static final LocationListener locationListener = new LocationListener() {

	        @Override
	        public void onLocationChanged(Location location) {
	            Logger2.debug(TAG, "onLocationChange event caught");
	            reverseGeocode(location.getLatitude(), location.getLongitude());
	        }

	        @Override
	        public void onProviderDisabled(String provider) {
	        }

	        @Override
	        public void onProviderEnabled(String provider) {
	        }

	        @Override
	        public void onStatusChanged(String provider, int status, Bundle extras) {
	        }
	    };
	    /**
	     * Coordinates of the latest reverseGeocode call; -1 until the first call.
	     */
	    static double requestLongitude = -1;
	    static double requestLatitude = -1;
	    /**
	     * Holds the "result" object of the last parsed geocoding response, as JSON text.
	     */
	    static String geocodeResult = null;
	    private static LocationManager locationManager = null;
	    /**
	     * Runs the HTTP request off the main thread; the parameters are latitude then longitude,
	     * in the order reverseGeocode passes them.
	     */
	    static class GeocodeTask extends
	            AsyncTask<Double, String, Void> {

	        @Override
	        protected Void doInBackground(Double... arg0) {
	            // Request to geocode
	            URL url;
	            final int BUFFER_SIZE = 1024;
	            // Locale.US keeps '.' as the decimal separator whatever the device locale; %f
	            // prints six decimals, e.g. 39.9 becomes "39.900000".
	            final String format = String
	                    .format(Locale.US, "https://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&output=json&pois=0&location=%f,%f",
	                            arg0[0], arg0[1]);
	            Logger2.debug(TAG, "geocode url=" + format);
	            try {
	                url = new URL(format);
	            } catch (MalformedURLException e1) {
	                e1.printStackTrace();
	                return null;
	            }
	            String line = "";
	            final char buffer[] = new char[BUFFER_SIZE];
	            final StringBuilder out = new StringBuilder();
	            URLConnection openConnection;
	            try {
	                openConnection = url.openConnection();
	                if (openConnection != null) {
	                    final InputStreamReader reader = new InputStreamReader(
	                            openConnection.getInputStream(), "UTF-8");
	                    try {
	                    final BufferedReader br = new BufferedReader(reader);
	                    int rsz = 0;
	                    // Reads chunks of up to 1024 characters until read returns -1, collecting
	                    // the whole response body in out.
	                    while ((rsz = reader.read(buffer, 0, buffer.length)) > -1) {
	                        out.append(buffer, 0, rsz);
	                    }
	                    } finally {
	                        // Closing in finally releases the connection stream even when a read
	                        // throws.
	                        reader.close();
	                    }
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	                // Any network failure ends the task without changing city or geocodeResult.
	                return null;
	            }
	            line = out.toString();
	            if (!TextUtils.isEmpty(line)) {
	                JSONObject root;
	                try {
	                    root = new JSONObject(line);
	                    JSONObject jresult = root.optJSONObject("result");
	                    if (jresult != null) {
	                        JSONObject addressComponent = jresult
	                                .optJSONObject("addressComponent");
	                        // city is static, so a response with no addressComponent leaves the
	                        // previous city in place; a missing "city" key gives "" through
	                        // optString.
	                        if (addressComponent != null)
	                            city = addressComponent.optString("city");
	                        geocodeResult = jresult.toString();
	                    }
	                } catch (JSONException e) {

	                }

	                // A non-empty city stops further platform updates and allows the report below.
	                if (!TextUtils.isEmpty(city)) {
	                    if (locationManager != null) {
	                        locationManager.removeUpdates(locationListener);
	                    }
	                    final UserInfo userInfo = AccountManager.getInstance()
	                            .getCurrentUser();
	                    // The stored "reportLocation" flag makes this report happen once for a
	                    // signed-in user with userId above 0; later successful geocodes skip it.
	                    // This request is built with a null argument and has no result handling
	                    // here.
	                    if (!Prefs.getBoolean("reportLocation", false)
	                            && userInfo != null && userInfo.userId > 0) {
	                        // Report Last Location
	                        final LocationReportRequest request = new LocationReportRequest(
	                                null);
	                        request.execute();
	                        Prefs.putBoolean("reportLocation", true);
	                        ActionLimiter
	                                .record(ActionLimiter.ActionType.REPORT_LOCATION);
	                    }
	                }
	            }
	            return null;
	        }
	    }
		/**
		 * Set before the single-location request and cleared in onLocated, so overlapping calls
		 * return early.
		 */
		static boolean isLocating = false;
		/**
		 * Address JSON from the latest fix, later extended with a "POI" array; it is shared
		 * between onLocated and fetchNearbyPois and may be null when the fix had no city.
		 */
		static JSONObject locationExtras = null;
		/**
		 * Coordinates of the latest successful fix, read later when the report is actually sent.
		 */
		static double lastLongitude = 0;
		static double lastLatitude = 0;
		
	public static void requestLocation() {
	    // isLocateDue compares against the time saved in onLocated. A call 4 minutes after the
	    // last result returns here; a call 6 minutes after proceeds.
	    if (!isLocateDue()) {
	    	return;
	    }
	    if (isLocating) {
	    	return;
	    }
	    
	    isLocating = true;
	    		
		LocationProvider locationProvider = LocationProvider.getInstance(HipuApplication.getInstance());
		locationProvider.requestSingleLocation(
				"lbs", -1, 20, new LocationCallback() {
					@Override
					public void onLocationChanged(Location location) {
						
					}
					
					@Override
					public void onProviderEnabled(String provider) {
						
					}
					
					@Override
					public void onProviderDisabled(String provider) {
						
					}
					
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
						
					}
					
					@Override
					public void onLocated(AMapLocation amapLocation) {
						isLocating = false;
						// The locate time is saved even when the fix fails, so a failure also
						// postpones the next attempt by five minutes.
						saveLocateTime();
						// Only a fix with error code 0 is used; otherwise the provider is just
						// stopped.
						if (amapLocation != null && amapLocation.getErrorCode() == 0) {
							lastLatitude = amapLocation.getLatitude();//获取纬度
							lastLongitude = amapLocation.getLongitude();//获取经度
							locationExtras = buildLocationJson(amapLocation);
							String lastAddress = getLastAddress();
							String currentAddress = amapLocation.getAddress();
							// Proceeds only when the address changed to a non-empty value, or
							// 24 hours have passed since the last report.
							if ((!TextUtils.equals(lastAddress, currentAddress)
									&& !TextUtils.isEmpty(currentAddress)) || isReportDue()) {
								// The address is saved before the report is sent, so the next
								// comparison uses it even if the report fails. Because the report
								// time is saved only on success, a failed report leaves
								// isReportDue true and the next fix retries.
								saveLastLocation((float)lastLatitude, (float)lastLongitude, currentAddress);
								// Accepts userId 0 or above, a looser test than the userId above 0
								// required in GeocodeTask.
								if (isLocationReportable()) {
									fetchNearbyPois(amapLocation);
								}
							}
						}
						// The provider is stopped after every callback, whether or not the fix was
						// usable.
						locationProvider.stop();
					}
					
					// Returns null when the fix has no city, which leaves locationExtras null for
					// the POI step; any failure while filling the object leaves it partly filled.
					private JSONObject buildLocationJson(AMapLocation location) {
						JSONObject locationJson = null;
						if (location != null && !TextUtils.isEmpty(location.getCity())) {
							locationJson = new JSONObject();
							try {
								locationJson.put("province", location.getProvince());
								locationJson.put("city", location.getCity());
								locationJson.put("cityCode", location.getCityCode());
								locationJson.put("district", location.getDistrict());
								locationJson.put("districtCode", location.getAdCode());
								locationJson.put("street", location.getStreet());
								locationJson.put("address", location.getAddress());
								locationJson.put("extras", location.getExtras());
							} catch (Exception e) {
								//do nothing
							}
						}
						return locationJson;
					}
				});
	}
	
	/**
	 * Records the requested coordinates and starts a new GeocodeTask each time, so repeated calls
	 * can run at the same time.
	 */
	public static void reverseGeocode(double latitude, double longitude) {
	    requestLatitude = latitude;
	    requestLongitude = longitude;
	    new GeocodeTask().execute(latitude, longitude);
	}
	
	/**
	 * On success it stores the response data as last_geo_info and updates last_report_time, which
	 * resets the 24-hour rule in isReportDue; a failure or cancel stores nothing.
	 */
	private static void reportLocation(double latitude, double longitude, String extras) {
        LocationReportRequest request = new LocationReportRequest(new TaskListener() {
            @Override
            public void onTaskFinished(Task task) {
            	LocationReportRequest request = (LocationReportRequest) task;
                if (request.getApiResult().isSuccessful()) {
                    String respJson = request.getData().toString();
                    saveGeoInfo(respJson);
                    saveReportTime();
                }
            }
			@Override
			public void onCancel() {
				
			}
			@Override
			public void onTaskStarted(Task task) {
				
			}
        }, null);
        request.setLocation((float)latitude, (float)longitude, extras);
        request.execute();
	}
	
	/**
	 * Coordinates are stored as floats, which keep about 7 significant digits of the double
	 * values.
	 */
	private static void saveLastLocation(final float latitude, final float longitude, final String extras) {
		SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("location_setting", 0);
        preferences.edit().putFloat("last_latitude", latitude).putFloat("last_longitude", longitude)
        	.putString("last_address", extras).commit();
	}
		
	
	 private static void fetchNearbyPois(AMapLocation amapLocationResult) {
	        // Reverse-geocodes the fix with a 200 metre search radius so the result includes
	        // nearby points of interest.
	        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(amapLocationResult.getLatitude(), amapLocationResult.getLongitude()), 200, "autonavi");
	        GeocodeSearch geocodeSearch = new GeocodeSearch(
	                HipuApplication.getInstance().getBaseContext());
	        geocodeSearch
	                .setListener(new GeocodeSearch.GeocodeSearchListener() {

	                    @Override
	                    public void onRegeocodeSearched(RegeocodeResult result,
	                            int rcode) {
	                        // Only rcode 0 with a non-null address takes the POI path; anything
	                        // else falls through to the warning below and reports without POIs.
	                        if (rcode == 0
	                                && result != null
	                                && result.getAddressResult() != null
	                                && result.getAddressResult()
	                                        .getRegeocodeAddress() != null) {
	                            List<PoiItem> pois = result.getAddressResult().getPois();
	                            JSONArray array = new JSONArray();
	                            if (pois != null) {
	                                for (PoiItem poi : pois) {
	                                    JSONObject poiJson = new JSONObject();
	                                    JsonUtils.putString(poiJson, "id", poi.getPoiId());
	                                    // '=' and '&' are replaced with spaces, e.g. "A&B=C"
	                                    // becomes "A B C", before the text is placed in the
	                                    // extras.
	                                    String title = poi.getTitle().replace('=', ' ').replace('&', ' ');
	                                    String type = poi.getTypeDes().replace('=', ' ').replace('&', ' ');
	                                    JsonUtils.putString(poiJson, "title", title);
	                                    JsonUtils.putString(poiJson, "type", type);
	                                    JsonUtils.putInt(poiJson, "distance", poi.getDistance());
	                                    try {
	                                        array.put(poiJson);
	                                    } catch (Exception e) {
	                                    }
	                                }
	                                // With no address JSON from the fix, the extras hold only the
	                                // POI array.
	                                if (locationExtras == null) {
	                                	locationExtras = new JSONObject();
	                                }
	                                try {
	                                	locationExtras.put("POI", array);
								} catch (Exception e) {
								}
	                                Logger2.debug("****", "loc extras:" + locationExtras.toString());
	                                // The report uses the stored lastLatitude and lastLongitude,
	                                // not the point from the query result; the return skips the
	                                // fallback report below.
	                                reportLocation(lastLatitude, lastLongitude, locationExtras.toString());
	                                return;
	                            }
	                        }
	                        Logger2.warn(TAG, "fetch POI failed");
	                        // A report is still sent when the POI lookup fails, carrying just the
	                        // address JSON, or null extras if there is none.
	                        String extras = locationExtras != null ? locationExtras.toString() : null;
	                        reportLocation(lastLatitude, lastLongitude, extras);
	                    }

						@Override
						public void onGeocodeSearched(GeocodeResult result,
								int rcode) {
							Logger2.info(TAG, "onGeocodeSearch returned");
						}
	                });
	        // The query is asynchronous; the listener above runs when it completes.
	        geocodeSearch.queryAddress(query);
	    }
	
	
	private static void saveGeoInfo(String geoInfo) {
		SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("location_setting", 0);
        preferences.edit().putString("last_geo_info", geoInfo).commit();
	}
	
	private static boolean isLocationReportable() {
        final UserInfo userInfo = AccountManager.getInstance()
                .getCurrentUser();
        // Returns false when no user is signed in.
        return (userInfo != null && userInfo.userId >= 0);
    }
	
	private static void saveReportTime() {
		SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("location_setting", 0);
		long now = System.currentTimeMillis();
        // Read by isReportDue; written only after a successful report.
        preferences.edit().putLong("last_report_time", now).commit();
	}
	
	private static void saveLocateTime() {
		SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("location_setting", 0);
		long now = System.currentTimeMillis();
        // Read by isLocateDue to throttle requestLocation.
        preferences.edit().putLong("last_locate_time", now).commit();
	}
	
	private static boolean isReportDue() {
		SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("location_setting", 0);
		long lastReportTime = preferences.getLong("last_report_time", 0);
		long now = System.currentTimeMillis();
		// 24 hours is 86,400,000 ms; with nothing stored the last time is 0, so the first check is
		// always due.
		return (now - lastReportTime) > (long)(24 * 60 * 60 * 1000);
	}
	
	private static boolean isLocateDue() {
		SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("location_setting", 0);
		long lastLocateTime = preferences.getLong("last_locate_time", 0);
		long now = System.currentTimeMillis();
		// 5 minutes is 300,000 ms; a missing value (0) makes the first request due.
		return (now - lastLocateTime) > (long)(5 * 60 * 1000);
	}
	
	private static String getLastAddress() {
		SharedPreferences preferences = HipuApplication.getInstance()
                .getSharedPreferences("location_setting", 0);
		// Returns null before the first save, so any non-empty address counts as changed.
		String address = preferences.getString("last_address", null);
		return address;
	}
}
