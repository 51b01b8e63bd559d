/*
 * Finds the device's position and reports its city name, temperature in Celsius and Fahrenheit,
 * and UV index to a listener. start picks a position from the override store or the last known
 * fix, or else waits for the first location update, then hands it to requestWeather.
 * requestWeather chains two GET requests against a server whose base URL is read from the
 * "servers" shared preferences. The weather request is only queued from inside the geocode success
 * callback, so the city is known before weather is fetched. Both requests go on the static queue
 * held by BaseActivity, and network or parse failures in this chain reach onWeatherError.
 */
package com.brisavel.uvpatch.weather;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAccess {

	/**
	 * Used for shared preferences, for creating the request queue and for string resources, so it
	 * must outlive any request in flight.
	 */
	private final Activity activity;
	private final WeatherAccessListener listener;


	/**
	 * Values arrive as text; the temperatures are whole numbers, and the UV index is never below
	 * "0" on the requestWeather path.
	 */
	public interface WeatherAccessListener {
		void onDataRetrieved(String city, String temperatureC, String temperatureF, String uvi, Location location);
		void onWeatherError(Exception e);
	}

	public WeatherAccess(final Activity activity, WeatherAccessListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Read on every call, so a changed preference takes effect on the next request; the built-in
	 * default applies only when the key is unset.
	 */
	private String weatherUrl() {
		return activity.getSharedPreferences("servers", Context.MODE_PRIVATE).getString("weather_url", "https://203.0.113.10");
	}

	private void getWeatherFromWeatherOnline(final String backupUVI, final Location location, final String city, final String temperature_C, final String temperature_F){
		String url = "https://api.worldweatheronline.com/free/v2/weather.ashx?key=YOUR_WWO_API_KEY&q=%s,%s&format=json";
		url = String.format(url,String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));

		StringRequest strReq = new StringRequest(
				url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				String uvi = "";
				boolean isUVValueAcceptable = false;
				try {
					JSONObject object = new JSONObject(response);
					JSONObject todayWeather = object.getJSONObject("data").getJSONArray("weather").getJSONObject(0);
					uvi = todayWeather.getString("uvIndex");

					try{
						float uvVal = Float.parseFloat(uvi);
						if (uvVal > 0) isUVValueAcceptable = true;
					}
					catch (NumberFormatException e)
					{

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (isUVValueAcceptable){
					listener.onDataRetrieved(city, temperature_C,temperature_F, uvi,location);
				}
				else{
					listener.onDataRetrieved(city,temperature_C,temperature_F,backupUVI,location);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				listener.onWeatherError(error);
			}
		});
		BaseActivity.queue.add(strReq);
	}

	private void getWeatherFromAeris(String backupUVI, final Location location, final String city, final String temperature_C, final String temperature_F){
		String url = "https://api.aerisapi.com/forecasts/closest?p=%s,%s&client_id=YOUR_AERIS_CLIENT_ID&client_secret=YOUR_AERIS_CLIENT_SECRET";
		url = String.format(url,String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));

		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String uvi = "";
						boolean isUVValueAcceptable = false;
						try {
							JSONObject object = new JSONObject(response);
							JSONArray responses = object.getJSONArray("response");
							JSONObject todayWeather = responses.getJSONObject(0).getJSONArray("periods").getJSONObject(0);
							uvi = todayWeather.getString("uvi");

							try{
								float uvVal = Float.parseFloat(uvi);
								if (uvVal > 0) isUVValueAcceptable = true;
							}
							catch (NumberFormatException e){
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (isUVValueAcceptable){
							listener.onDataRetrieved(city, temperature_C,temperature_F, uvi,location);
						}
						else{
							listener.onDataRetrieved(city,temperature_C,temperature_F,backupUVI,location);
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onDataRetrieved(city,temperature_C,temperature_F,backupUVI,location);
			}
		});

// Add the request to the RequestQueue.
		BaseActivity.queue.add(stringRequest);
	}


    /**
     * A null location makes this a silent no-op: no request and no listener call.
     */
    private void requestWeather(final Location location) {
		if (location != null) {

			// The queue is static and shared, so it is created once on demand and reused by later
			// calls.
			if (BaseActivity.queue == null) BaseActivity.queue = Volley.newRequestQueue(getActivity());

			// String.valueOf keeps full double precision, e.g. 51.5074 becomes "51.5074" in both
			// URLs.
			final String latString = String.valueOf(location.getLatitude());
			final String lonString = String.valueOf(location.getLongitude());

			// Geocode first to get the city name, then fetch temperature and UV index
			final String url = String.format(weatherUrl() + "/api/geocode?lat=%s&long=%s",latString,lonString);

// Request a string response from the provided URL.
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {

							try {

								JSONObject object = new JSONObject(response);
								// A missing "result", "weather" or "addresses" key throws here,
								// which goes to onWeatherError and skips the weather request.
								JSONObject geocode = object.getJSONObject("result").getJSONObject("weather");
								JSONArray addresses = geocode.getJSONArray("addresses");
								final String city;
								// With no address match the city falls back to the localised
								// "current location" string instead of failing.
								if (addresses.length() > 0){
									city = addresses.getJSONObject(0).getString("locality");
								}
								else{
									city = getActivity().getString(R.string.current_location);
								}

							// The base URL is read again here, so both requests target the same
							// server unless the preference changes between them.
							final String url = String.format(weatherUrl() + "/api/weather?lat=%s&long=%s",latString,lonString);
							StringRequest stringRequest2 = new StringRequest(url,
									new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {

											try {

												JSONObject weatherWrapper = new JSONObject(response);
												JSONObject weather = weatherWrapper.getJSONObject("result").getJSONObject("weather");
												JSONObject current = weather.getJSONObject("observation");

												// getInt truncates a fractional reading, e.g. 21.7
												// becomes 21, and Fahrenheit is then derived from
												// that truncated value.
												int temp = current.getJSONObject("metric").getInt("temp");

                                                String temperature_C = String.valueOf(temp);
                                                String temperature_F = String.valueOf(Utils.getTemperatureInFahrenheiht(temp));

												// A negative or zero index is reported as "0", e.g.
												// -1 gives "0" and 5 gives "5".
												int uvi = current.getInt("uv_index");

												boolean isValueAcceptable = false;
												if (uvi > 0) isValueAcceptable = true;

												if (isValueAcceptable){
                                                    listener.onDataRetrieved(city, temperature_C, temperature_F, String.valueOf(uvi),location);
												}
												else{
                                                    listener.onDataRetrieved(city, temperature_C, temperature_F, String.valueOf(0),location);
												}
											} catch (JSONException e) {
                                                listener.onWeatherError(e);
											}

										}
									}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
                                    listener.onWeatherError(error);
								}
							});

// Add the request to the RequestQueue.
							BaseActivity.queue.add(stringRequest2);

						} catch (JSONException e) {
							// A geocode parse failure is both logged and reported, so callers
							// still get a callback.
							e.printStackTrace();
                            listener.onWeatherError(e);
						}
					}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
                    listener.onWeatherError(error);
				}
			});
// Add the request to the RequestQueue.
			BaseActivity.queue.add(stringRequest);
		}
	}

	public void start(Context context, boolean useOverrideLocation) {
		LocationAccess locationAccess = new LocationAccess();
		Location position = null;

		if (useOverrideLocation) {
			position = locationAccess.getLocation(context);
		} else {
			android.location.Location lastKnown = locationAccess.getLastKnownAndroidLocation(context);
			if (lastKnown != null) {
				position = new Location(lastKnown.getLatitude(),lastKnown.getLongitude());
			}
		}

		if(position == null) {

			// Runs only when no position is available yet; the weather request is then deferred
			// until the first fix.
			locationAccess.setupLocationListener(context, new LocationListener() {
				@Override
				public void onLocationChanged(android.location.Location location) {
					// Removing the listener on the first fix means each start call issues at most
					// one weather request from this path.
					locationAccess.removeListeners(context, this);
					// The stored last location comes from the last known fix, not from the
					// location passed to this callback.
					BaseActivity.lastLocation = locationAccess.getLastKnownAndroidLocation(context);
					requestWeather(new Location(location.getLatitude(),location.getLongitude()));
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			});
		} else {
			// Keeps BaseActivity.lastLocation updated on the immediate path as well.
			BaseActivity.lastLocation = locationAccess.getLastKnownAndroidLocation(context);
			requestWeather(position);
		}
	}

	/**
	 * Defaults to the override location.
	 */
	public void start(Context context) {
		start(context, true);
	}

}
