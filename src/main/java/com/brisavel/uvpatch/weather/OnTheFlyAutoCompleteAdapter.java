package com.brisavel.uvpatch.weather;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.register.WeatherUndergroundLocations;

import java.util.List;

/**
 * Suggests places while the user types: each new text is searched off the main thread through
 * autocomplete, in the country given by the translations, and the list shows the results.
 */
public abstract class OnTheFlyAutoCompleteAdapter extends ArrayAdapter<WeatherUndergroundLocations.Result> implements Filterable
{
    private final String countryCode;

    public OnTheFlyAutoCompleteAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
        countryCode = ((UVApplication) context.getApplicationContext()).getTranslationObject().getTranslationFor("WEATHER_API_COUNTRY_CODE");
    }

    protected abstract List<WeatherUndergroundLocations.Result> autocomplete(String input, String countryCode);

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                // Empty text searches nothing and keeps the current list.
                if (constraint != null && constraint.length() > 0)
                {
                    List<WeatherUndergroundLocations.Result> results = autocomplete(constraint.toString(), countryCode);
                    filterResults.values = results;
                    filterResults.count = results.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults)
            {
                // Results replace the list. An empty search leaves it as it was.
                if (filterResults.values != null)
                {
                    clear();
                    addAll((List<WeatherUndergroundLocations.Result>) filterResults.values);
                }
            }
        };
    }
}
