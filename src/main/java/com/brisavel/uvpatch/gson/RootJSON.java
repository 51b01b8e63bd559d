/*
 * Gson model for the root JSON file. It holds a default locale, a string-to-string map of android
 * locales, and a map from string keys to Localisation entries. getInstance finds the file under
 * UVPatch/JSON in the app's files directory, using the name given by SplashActivity.getRootJson(),
 * and parses it into this class in a single pass.
 */
package com.brisavel.uvpatch.gson;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brisavel.uvpatch.SplashActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 *  The root JSON file
 */
public class RootJSON implements Serializable {

    @SerializedName("default_locale") @Expose
    private String defaultLocale;

    @SerializedName("android_locales") @Expose
    private HashMap<String, String> androidLocale;

    @SerializedName("localisations") @Expose
    private HashMap<String, Localisation> localisations;


    /**
     * Both maps start out empty, so keys missing from the JSON leave empty maps instead of null,
     * because Gson builds the object through this constructor.
     */
    public RootJSON(){
        this.androidLocale = new HashMap<>();
        this.localisations = new HashMap<>();
    }


    public String getDefaultLocale() {
        return defaultLocale;
    }

    public HashMap<String, String> getAndroidLocale() {
        return androidLocale;
    }

    public HashMap<String, Localisation> getLocalisations() {
        return localisations;
    }

    /*
    Set up the Json-->Object-->List
     */
    public static RootJSON getInstance(Context context) throws FileNotFoundException {
        /* FILE ROOT JSON */
            File f = new File(context.getFilesDir(), "/UVPatch/JSON/" + SplashActivity.getRootJson());
            Gson gson = new Gson();
            // If the file is missing, the FileNotFoundException is thrown here, before the try
            // block, so there is no open reader to close.
            FileReader reader = new FileReader(f);
            try {
                // The finally block closes the reader whether parsing succeeds or throws, and it
                // ignores any IOException raised by close.
                return gson.fromJson(reader, RootJSON.class);
            } finally {
                try { reader.close(); } catch (IOException ignored) { }
            }
    }
}
