package com.brisavel.uvpatch.eventtracker;

import android.content.Context;

import com.fenbenor.pritatix.Pritatix;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for tracking a Page or an Event.
 *
 * Usage example:
 *
 * List<String[]> extraData = new ArrayList<>();
 * extraData.add(new String[]{"Key1", "Value1"});
 * extraData.add(new String[]{"Key2", "Value2"});
 * PritatixTracker.trackPage(getActivity(), HOOK_PATH, extraData);
 *
 */

public class PritatixTracker {

    // Private method converting a List of Strings[] to a Json Object
    // Key must be a String[0]
    // Values must be a String[1]

    private static JSONObject stringListToJson(List<String[]> extraData) throws JSONException {
        // Each array needs at least two elements. A shorter one throws
        // ArrayIndexOutOfBoundsException, which the callers below do not catch. Elements after
        // index 1 are ignored.
        JSONObject jsonData = new JSONObject();
        for(String[] data : extraData){
            // A repeated key overwrites the earlier value, so the last pair with that key wins.
            jsonData.put(data[0], data[1]);
        }
        return jsonData;
    }

    /* **
    * Tracks when a user loads a page of your app.
    * @param currentContext    The current context
    * @param hookPath          A hierarchical value used to specify the page name
    */


    public static void trackPage(Context currentContext, String hookPath){
        Pritatix.trackPage(currentContext, hookPath, new JSONObject());
    }
    /**
     * Tracks when a user loads a page of your app.
     * @param currentContext    The current context
     * @param hookPath          A hierarchical value used to specify the page name
     * @param extraData         Optional data sent by the library
     */

    public static void trackPage(Context currentContext, String hookPath, List<String[]> extraData){
        try {
            Pritatix.trackPage(currentContext, hookPath, stringListToJson(extraData));
        } catch (JSONException e){
            Pritatix.trackPage(currentContext, hookPath, new JSONObject());
        }
    }

    /**
     * Tracks a specific action that a user makes.
     * @param currentContext    The current context
     * @param hookPath          A hierarchical value used to specify the event page name.
     */

    public static void trackEvent(Context currentContext, String hookPath){
        Pritatix.trackEvent(currentContext, hookPath, new JSONObject());
    }

    /**
     * Tracks a specific action that a user makes.
     * @param currentContext    The current context
     * @param hookPath          A hierarchical value used to specify the event page name.
     * @param extraData         Optional data sent by the library
     */

    public static void trackEvent(Context currentContext, String hookPath, List<String[]> extraData){
        try {
            Pritatix.trackEvent(currentContext, hookPath, stringListToJson(extraData));
        } catch ( JSONException e){
            Pritatix.trackEvent(currentContext, hookPath, new JSONObject());
        }
    }
}
