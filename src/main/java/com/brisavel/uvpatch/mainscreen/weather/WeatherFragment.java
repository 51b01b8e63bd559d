/*
 * Shows the current UV index, temperature and city in a small panel and reports weather progress
 * to the host activity. refreshWeather hides the UV label behind a progress bar and starts a
 * WeatherAccess request with this fragment as listener. onDataRetrieved stores the result and,
 * while the fragment is added, updateUx fills the views and tells the host. The host is held as
 * WeatherFragmentInterface from onAttach to onDetach. onCreateView must have run before
 * refreshWeather, because refreshWeather uses the progress and UV views it finds.
 */
package com.brisavel.uvpatch.mainscreen.weather;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.weather.Location;
import com.brisavel.uvpatch.weather.WeatherAccess;
import com.brisavel.uvpatchlib.UVTagReader;

import jack.advancedwidgets.AdvancedHelper;

public class WeatherFragment extends Fragment implements WeatherAccess.WeatherAccessListener
{
    /**
     * Parsed from the UV string of the last result; 0 when that string is not a whole number.
     */
    private int uvIndex;
    private String city;
    /**
     * Both units are kept as received so the label can switch units without a new request.
     */
    private String temperature_c;
    private String temperature_f;
    private TextView uvTV, temperature_TV;
    private TextView cityTV;
    private ProgressBar progress;
    private WeatherFragmentInterface weatherFragmentInterface;
    private Location location;
    private EventTracker eventTracker;
    /**
     * Reset by refreshWeather and set once updateUx sends EV0, so a refresh sends at most one EV0
     * event.
     */
    private boolean weatherRequested;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement the interface leaves this null, and the null checks below
        // then skip its callbacks.
        if(context instanceof WeatherFragmentInterface)
            weatherFragmentInterface = (WeatherFragmentInterface) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        weatherFragmentInterface = null;
    }

    public void refreshWeather(Activity activity)
    {
        // Clearing the flag lets the next successful result send a fresh EV0 event.
        weatherRequested = false;
        if(weatherFragmentInterface != null)
            weatherFragmentInterface.startingWeatherRequest();
        progress.setVisibility(View.VISIBLE);
        uvTV.setVisibility(View.INVISIBLE);
        // Each refresh creates a new WeatherAccess; its outcome comes back through onDataRetrieved
        // or onWeatherError.
        new WeatherAccess(activity, this).start(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.include_weather, container, false);
        uvTV = v.findViewById(R.id.uv_TV);
        progress = v.findViewById(R.id.progress);
        temperature_TV = v.findViewById(R.id.temperature_TV);
        // updateUx later sends events through this tracker, so it must exist before any data
        // arrives.
        eventTracker = new EventTracker(getActivity(), weatherFragmentInterface.getUserProfile());
        cityTV = v.findViewById(R.id.city_TV);
        v.findViewById(R.id.city_container).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(weatherFragmentInterface != null)
                    weatherFragmentInterface.onCityClicked();
            }
        });
        return v;
    }

    /**
     * Fills the rectangle with the visible part of the UV label in window coordinates.
     */
    public Rect getUVTextRect()
    {
        Rect r = new Rect();
        uvTV.getGlobalVisibleRect(r);
        return r;
    }

    public int getUVIndex()
    {
        return uvIndex;
    }

    @Override
    public void onDataRetrieved(String city, String temperature_c, String temperature_f, String uv, Location location)
    {
        // Prefers the location's city and keeps only the text before the first comma, so "Paris,
        // France" becomes "Paris"; falls back to the city argument when the location has none.
        this.city = location.getCity() != null ? location.getCity().split(",")[0] : city;
        this.temperature_c = temperature_c;
        this.temperature_f = temperature_f;
        try
        {
            // A value such as "5.7" or "N/A" throws here and is stored as 0.
            uvIndex = Integer.parseInt(uv);
        }catch(NumberFormatException e)
        {
            uvIndex = 0;
        }
        this.location = location;
        // When the fragment is not added, the values are stored but no views are touched and the
        // host is not told.
        if(isAdded())
        {
            updateUx();
            if(weatherFragmentInterface != null)
                weatherFragmentInterface.onWeatherDataRetrieved();
        }
    }

    @Override
    public void onWeatherError(Exception e)
    {
        if(weatherFragmentInterface != null)
            weatherFragmentInterface.onErrorGettingWeather(e);
    }

    private void updateUx()
    {
        uvTV.setText(String.format("%s %d", getString(R.string.UV_INDEX), getUVIndex()));

        UVApplication uvApplication = (UVApplication) getActivity().getApplication();
        final AdvancedHelper.TranslationObject translationObject = uvApplication.getTranslationObject();

        // Fahrenheit is chosen when the saved preference is true or the translation entry is "F";
        // otherwise Celsius is shown.
        boolean useFahrenheit = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getBoolean("use_fahrenheit", false);
        if(useFahrenheit || translationObject.getTranslationFor("C_FOR_CELSIUS_OR_F_FOR_FARENHEIT").equals("F"))
        {
            temperature_TV.setText(String.format("%sºF", temperature_f));
        }
        else
        {
            temperature_TV.setText(String.format("%sºC", temperature_c));
        }
        temperature_TV.setTag(temperature_f);
        temperature_TV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current unit is read from the label text: showing "21ºC" switches to "70ºF"
                // and saves use_fahrenheit as true; any other text switches to Celsius and saves
                // false. commit writes the preference before returning.
                if(temperature_TV.getText().toString().equals(String.format("%sºC", temperature_c)))
                {
                    temperature_TV.setText(String.format("%sºF", temperature_f));
                    getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("use_fahrenheit", true).commit();
                }
                else
                {
                    temperature_TV.setText(String.format("%sºC", temperature_c));
                    getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("use_fahrenheit", false).commit();
                }
            }
        });

        cityTV.setText(city.toUpperCase());
        cityTV.requestLayout();
        Log.i("JACK", city);


        // Runs once per refresh, however often updateUx is called.
        if(!weatherRequested)
        {
            float lat = (float) location.getLatitude();
            float lon = (float) location.getLongitude();
            // Used as the ozone value when the lookup below throws.
            float ozone = 252f;
            try
            {
                ozone = UVTagReader.getOzoneValue( lat, lon);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            weatherRequested = true;
            // The EV0 payload carries the Fahrenheit temperature, ozone and UV index, all as
            // strings.
            String EV0_request = eventTracker.EV0(temperature_f, String.valueOf(ozone), String.valueOf(getUVIndex()));
            eventTracker.sendEvent(eventTracker.generate_event("EV0", EV0_request));
        }

        // Reverses the visibility swap made in refreshWeather.
        progress.setVisibility(View.INVISIBLE);
        uvTV.setVisibility(View.VISIBLE);
    }

    public interface WeatherFragmentInterface
    {
        void startingWeatherRequest();
        void onWeatherDataRetrieved();
        void onCityClicked();
        void onErrorGettingWeather(Exception e);
        UserProfile getUserProfile();
        Location getLocation();
    }
}
