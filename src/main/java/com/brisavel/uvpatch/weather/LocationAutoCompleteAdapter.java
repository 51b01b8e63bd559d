/*
 * Supplies location suggestions for an autocomplete field by querying a search endpoint with the
 * typed text and a language code, then parsing the JSON reply with Gson into result objects. An
 * IOException during the request becomes an empty suggestion list.
 */
package com.brisavel.uvpatch.weather;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.brisavel.uvpatch.register.WeatherUndergroundLocations;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class LocationAutoCompleteAdapter extends OnTheFlyAutoCompleteAdapter
{
    /**
     * Default server base, used when the "servers" preferences hold no search_url override.
     */
    private static final String url = "http://203.0.113.9";

    public LocationAutoCompleteAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
    }

    @Override
    protected List<WeatherUndergroundLocations.Result> autocomplete(String input, String countryCode)
    {
        List<WeatherUndergroundLocations.Result> choicesForString;

        try
        {
            // The request runs directly in this call; an IOException yields an empty suggestion
            // list instead of propagating.
            choicesForString = getChoicesForString(getContext(), input, countryCode);
        }
        catch (IOException e)
        {
            choicesForString = new ArrayList<WeatherUndergroundLocations.Result>();
        }

        return choicesForString;
    }

    public static List<WeatherUndergroundLocations.Result> getChoicesForString(Context context, String searchText, String countryCode) throws IOException
    {
        StringBuilder jsonResults = new StringBuilder();
        String server = context.getSharedPreferences("servers", Context.MODE_PRIVATE).getString("search_url", url);
        // The search text is encoded with Uri.encode, while countryCode is appended as it is, as
        // the language parameter.
        URL searchUrl = new URL(server + "/api/searchlocation?address=" + Uri.encode(searchText)+"&language="+countryCode);
        URLConnection connection = searchUrl.openConnection();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                connection.getInputStream()));

        String line;
        try {
            // Lines are joined without separators; line breaks are not needed for JSON parsing.
            while ((line = in.readLine()) != null) {
                jsonResults.append(line);
            }
        } finally {
            in.close();
        }

        WeatherUndergroundLocations weatherUndergroundLocations = new Gson().fromJson(jsonResults.toString(), WeatherUndergroundLocations.class);

        // Gson returns null for an empty body, which yields an empty list; otherwise getResults()
        // is passed through as it is.
        return weatherUndergroundLocations != null ? weatherUndergroundLocations.getResults() : new ArrayList<WeatherUndergroundLocations.Result>();
    }
}
