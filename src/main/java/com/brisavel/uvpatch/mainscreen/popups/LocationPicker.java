/*
 * A popup for picking a city by search. start() loads the country code from the translation table
 * and then shows a dialog holding a search field and a result list. Each text change cancels any
 * pending search by flagging its Handler false in handlerBooleanMap, then schedules a new one 1200
 * ms later. A search that is still live runs on an AsyncTask, and its results replace the list
 * only if the search text has not changed since. Row 0 is always a "current location" entry that
 * reports null; any other row reports a Location built from its result. Both choices close the
 * dialog.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.dialogs.StandardDialogNonSupport;
import com.brisavel.uvpatch.register.WeatherUndergroundLocations;
import com.brisavel.uvpatch.weather.Location;
import com.brisavel.uvpatch.weather.LocationAutoCompleteAdapter;

import jack.advancedwidgets.AdvancedHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationPicker implements IPopupCreator<LocationPicker> {

    private OnFinishedListener onFinishedListener;
    /**
     * Set in start() and passed to every lookup, so start() must run before the first search.
     */
    String countryCode;
    private AdvancedHelper.TranslationObject translationObject;
    private LocationPickerInterface locationPickerInterface;
    /**
     * Quiet period in milliseconds that typing must leave before a search runs.
     */
    private final int TIME_LIMIT_FOR_SEARCH = 1200;
    /**
     * The Handler of the newest scheduled search; it is reset to null once that search fires.
     */
    private Handler currentHandler;
    /** The text in the search field; a search's results are shown only while it is still there. */
    private String searchText;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Maps each scheduled search's Handler to whether it is still wanted: true while pending,
     * false once a later text change supersedes it.
     */
    private Map<Handler, Boolean> handlerBooleanMap = new HashMap<>();
    /**
     * Backs the adapter directly; index 0 is the placeholder and any search results follow it.
     */
    private List<WeatherUndergroundLocations.Result> locationResults = new ArrayList<>();
    /**
     * Kept so row clicks can close the popup after reporting a choice.
     */
    private StandardDialogNonSupport dialog;


    public LocationPicker setLocationPickerInterface(LocationPickerInterface locationPickerInterface) {
        this.locationPickerInterface = locationPickerInterface;
        return this;
    }


    public String getTag() {
        return "LocationPicker";
    }

    private synchronized void setCurrentHandler(Handler currentHandler) {
        this.currentHandler = currentHandler;
    }

    private synchronized Handler getCurrentHandler() {
        return currentHandler;
    }

    // The first entry is a placeholder for the "current location" row
    void initialiseLocationsResults() {
        // Clearing first means each search replaces the earlier results instead of adding to them.
        locationResults.clear();
        locationResults.add(new WeatherUndergroundLocations.Result());
    }

    /**
     * Fills the list with the placeholder before any view binds, so the adapter never sees an
     * empty list.
     */
    public LocationPicker() {
        super();
        initialiseLocationsResults();
    }

    public LocationPicker build() {
        return this;
    }

    @Override
    public void start(BaseActivity context) {
        UVApplication application = (UVApplication) context.getApplication();
        this.translationObject = application.getTranslationObject();
        countryCode = translationObject.getTranslationFor("WEATHER_API_COUNTRY_CODE");
        showPopup(context);
    }

    @Override
    public LocationPicker onFinished(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }


    // Debounces typing: a search only runs if no newer text change invalidated this handler
    private void attemptSearch(final String s) {
        // A fresh Handler per attempt gives each one its own map entry; it posts on the calling
        // thread's looper, which here is the UI thread that runs onTextChanged.
        final Handler handler = new Handler();
        setCurrentHandler(handler);
        handlerBooleanMap.put(handler, true);
        getCurrentHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // For example, typing "Pa" and then "Par" within 1200 ms flags the "Pa" handler
                // false, so its run() does nothing and only "Par" is searched.
                if (handlerBooleanMap.get(handler)) {
                    handlerBooleanMap.remove(handler);
                    setCurrentHandler(null);
                    doSearch(s);
                }
            }
        }, TIME_LIMIT_FOR_SEARCH);
    }

    public void doSearch(final String s) {
        // onPreExecute and onPostExecute run on the UI thread, so the views are touched there;
        // only the lookup runs in the background.
        new AsyncTask<Void, Void, List<WeatherUndergroundLocations.Result>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<WeatherUndergroundLocations.Result> doInBackground(Void... voids) {
                // An IOException leaves this null, so onPostExecute leaves the list unchanged and
                // only hides the progress bar.
                List<WeatherUndergroundLocations.Result> choicesForString = null;
                try {
                    choicesForString = LocationAutoCompleteAdapter.getChoicesForString(progressBar.getContext(), s, countryCode);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return choicesForString;
            }

            @Override
            protected void onPostExecute(List<WeatherUndergroundLocations.Result> results) {
                super.onPostExecute(results);
                // Drops replies for text the user has since changed. For example, a slow "Par"
                // result arriving after "Pari" was typed is ignored; a kept result replaces
                // everything after the placeholder.
                if (results != null && s.equals(searchText)) {
                    initialiseLocationsResults();
                    locationResults.addAll(results);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        }.execute();
    }

    private void showPopup(final BaseActivity context) {
        dialog = new AMainScreenDialog() {
            // Kept as a field so the keyboard can be requested for it once the enter animation
            // ends.
            public EditText search;

            @Override
            public void dismissAllowingStateLoss() {
                // onFinishing is sent before the dismissal starts; onClosed follows after the exit
                // animation.
                if (onFinishedListener != null) {
                    onFinishedListener.onFinishing(getTag());
                }
                super.dismissAllowingStateLoss();
            }

            @Override
            public int getLayoutID() {
                return R.layout.location_picker;
            }

            @Override
            public int getPopupContainer() {
                return R.id.popup_container;
            }

            @Override
            public boolean setupView(final View v) {
                super.setupView(v);
                search = v.findViewById(R.id.search);
                View close = v.findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });
                progressBar = v.findViewById(R.id.progress);
                recyclerView = v.findViewById(R.id.recycler);
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public synchronized void onTextChanged(CharSequence s, int start, int before, int count) {
                        searchText = s.toString();
                        final Handler pendingHandler = getCurrentHandler();
                        if (pendingHandler != null) {
                            handlerBooleanMap.put(pendingHandler, false);
                        }
                        if (s.length() >= 1) {
                            attemptSearch(s.toString());
                        } else {
                            initialiseLocationsResults();
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new RecyclerView.Adapter<SearchResultViewHolder>() {


                    @Override
                    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                        return new SearchResultViewHolder(context.getLayoutInflater().inflate(R.layout.search_location_item, parent, false));
                    }

                    @Override
                    public void onBindViewHolder(SearchResultViewHolder holder, int position) {
                        holder.bind(position);
                    }


                    @Override
                    public int getItemCount() {
                        // The count includes the placeholder, so the list always shows at least
                        // the current-location row.
                        return locationResults.size();
                    }
                });
                return true;
            }

            @Override
            public void onAnimateOutFinished() {
                super.onAnimateOutFinished();
                if (onFinishedListener != null) {
                    onFinishedListener.onClosed(getTag());
                }
            }

            @Override
            public void onAnimateInFinished() {
                // The keyboard is requested only after the popup has finished animating in.
                super.onAnimateInFinished();
                InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        context.showDialogFragment(dialog, getTag());
    }

    private class SearchResultViewHolder extends RecyclerView.ViewHolder {
        private final TextView text;

        public SearchResultViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
        }


        /**
         * Position 0 shows the current-location label; any other position shows the result's name
         * and reports that result when tapped.
         */
        public void bind(int i) {

            final WeatherUndergroundLocations.Result result = locationResults.get(i);
            if (i > 0) {
                text.setText(result.getName());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (locationPickerInterface != null) {
                            // Latitude and longitude are parsed from strings, and a value that
                            // does not parse throws NumberFormatException. Without an interface
                            // set, the tap does nothing and the popup stays open.
                            locationPickerInterface.onLocationPicked(new Location(Double.parseDouble(result.getLat()), Double.parseDouble(result.getLon())).setCity(result.getName()));
                            dialog.dismissAllowingStateLoss();
                        }
                    }
                });
            } else {
                text.setText(R.string.current_location);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports null instead of a Location for the current-location row.
                        locationPickerInterface.onLocationPicked(null);
                        dialog.dismissAllowingStateLoss();
                    }
                });
            }
        }
    }


    /**
     * Receives the chosen Location, or null when the current-location row was picked.
     */
    public interface LocationPickerInterface {
        void onLocationPicked(final Location location);
    }
}
