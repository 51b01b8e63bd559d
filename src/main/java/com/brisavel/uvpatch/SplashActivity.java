/*
 * Runs the launch sequence: it either reuses the JSON files cached under the app's files directory
 * or downloads fresh ones, then opens the first real screen. Control moves through a chain of
 * callbacks. The root JSON picks a localisation, whose URLs lead to the translations file.
 * parseTranslations then queues the product details (and their images), the product reference file
 * and the urls file. startApp is reached only from the urls step. The cache counts as valid only
 * while the stored "locale" preference equals the device locale and the stored "timeBoundary" lies
 * after the current minute. Every stage checks that same test against the dates computed once in
 * onCreate.
 */
package com.brisavel.uvpatch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.gson.Localisation;
import com.brisavel.uvpatch.gson.Product;
import com.brisavel.uvpatch.gson.ProductDetails;
import com.brisavel.uvpatch.gson.RootJSON;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.register.RegisterActivity;
import com.brisavel.uvpatch.utils.BuildUtils;
import com.brisavel.uvpatch.weather.LocationAccess;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends BaseActivity {

    /**
     * Production content server; getBaseUrl can replace it with the dev server or with a
     * "content_url" override.
     */
    private static String BASE_URL = "https://static.example/uvpatch/";
    private static final String ROOT_JSON = "rootJson.json";

    /**
     * Paths below are relative to Context.getFilesDir(); images and JSON sit in separate folders,
     * so clearing the JSON folder keeps the images.
     */
    public static final String PRODUCT_IMAGE_FOLDER = "/UVPatch/Products/";
    public static final String JSON_DIR = "/UVPatch/JSON/";
    public static final String URLS_FILE = "urlsFiles.json";
    public static final String TRANSLATIONS_FILE = "translations.json";
    public static final String PRODUCT_DETAILS_JSON_FILE = "products_details.json";
    public static final String PRODUCT_REFERENCE_FILE = "products_reference.json";

    String url;
    public static String productDetailsUrl;
    String translationsUrl;
    String urls;

    File rootJson;
    /**
     * Static so that static helpers like getBaseUrl can reach preferences; it stays null until
     * onCreate runs.
     */
    public static Context context;
    File imageLocation;
    private String currentLocaleStr;
    /**
     * Locale saved by the last download, lowercased; compared with currentLocaleStr to decide
     * whether cached files still match the device language.
     */
    public static String locale;

    public SharedPreferences sharedPreferences;
    Calendar newDate;
    SimpleDateFormat sdf;
    String currrentDatenTime;

    SharedPreferences.Editor editor;

    String timeBoundary;
    String storedTimeBoundary;

    Date currentDate;
    Date sharedPrefDate;

    StringRequest translationsRequest;
    private String productReferenceUrl;

    /**
     * Chinese builds read rootCN.json, and the cached copy uses the same name, so the two flavours
     * never share a root file.
     */
    public static String getRootJson() {
        //Root json name depends on the build flavour
        return BuildUtils.isChinese() ? "rootCN.json" : ROOT_JSON;
    }

    public static String getBaseUrl() {
        //Dev builds use the dev server
        Log.i("UVPATCH", BuildConfig.FLAVOR);
        String codeUrl = BuildUtils.isDev() ? "http://dev.example/uvpatch/" : BASE_URL;
        // A "content_url" entry in the "servers" preferences takes priority; before context is
        // set, only the built-in URL can be returned.
        return context == null ? codeUrl : context.getSharedPreferences("servers", Context.MODE_PRIVATE).getString("content_url", codeUrl);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the next line, because getBaseUrl reads preferences through this
        // static context.
        context = this.getBaseContext();
        Log.i(getClass().getName(), "Connecting to " + getBaseUrl());
        //Initiate Crashlytics
        Fabric.with(this, new Crashlytics());
        PritatixTracker.trackPage(context, "/appstart");
        //Reseting LocationAccess on Launch
        new LocationAccess().clearStoredLocation(this);
        setContentView(R.layout.activity_splash);

        sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm");

        // The request queue is created only when it is not already set, so an existing queue is
        // reused.
        if (queue == null)
            queue = Volley.newRequestQueue(this);

        url = getBaseUrl() + getRootJson();

        imageLocation = new File(context.getFilesDir(), PRODUCT_IMAGE_FOLDER);

        // For example, a device set to English (United States) gives "en_US", lowercased next to
        // "en_us", the form used as a map key and stored preference.
        currentLocaleStr = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        currentLocaleStr = (currentLocaleStr).toLowerCase();

        sharedPreferences = getSharedPreferences("Localisation",
                Context.MODE_PRIVATE);


        locale = sharedPreferences.getString("locale", "").toLowerCase();

        storedTimeBoundary = sharedPreferences.getString("timeBoundary", "");

        currentDate = new Date();
        sharedPrefDate = new Date();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd:HH:mm");


        // Same location that writeJSONFile uses for the root file, so this existence check finds
        // the cached copy.
        rootJson = new File(context.getFilesDir() + JSON_DIR + getRootJson());
        // Both dates are truncated to the minute through the "yyyy:MM:dd:HH:mm" format. If the
        // stored boundary is empty or unparseable, the exception is only printed and
        // sharedPrefDate keeps its initial new Date() value.
        try {
            Calendar calendar = Calendar.getInstance();
            currrentDatenTime = sdf.format(calendar.getTime());
            currentDate = simpleDateFormat.parse(currrentDatenTime);
            sharedPrefDate = simpleDateFormat.parse(storedTimeBoundary);
        } catch (Exception exception) {
            exception.printStackTrace();
        }


        //Use the cached json while the locale is unchanged and the cache has not expired
        if (rootJson.exists() && locale.equals(currentLocaleStr) && sharedPrefDate.after(currentDate)) {

            try {
                String rootJSON = readFileAsString(context.getFilesDir() + JSON_DIR + getRootJson());
                parseLocalisations(rootJSON);
            } catch (IOException e) {
                Log.e("Error", "Root json file read filed");
            }
        } else {
            File directory = new File(context.getFilesDir() + JSON_DIR);

            try {
                // Only the entries directly inside the JSON folder are deleted, so every later
                // stage finds no cached file and downloads again.
                if (directory.exists() && directory.isDirectory()) {
                    String[] files = directory.list();
                    for (int i = 0; i < files.length; i++) {
                        new File(directory, files[i]).delete();
                    }
                }
                requestForRootJSon(url);
            } catch (Exception exception) {
                Log.e("Error", "JSON directory deletion failed");
            }
        }
    }


    //Retrieve the root json file
    public void requestForRootJSon(String url) {
        putLocale();
        putTime();
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    writeJSONFile(getRootJson(), response);
                    parseLocalisations(response);

                } catch (NullPointerException | JsonSyntaxException exception) {

                    if (UVApplication.localisations != null)
                        UVApplication.localisations.clear();
                    // a root file that can't be used is not kept for the next start
                    rootJson.delete();
                    showAlert();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network or server error, the cached root is used if it exists. With no
                // cache, the alert appears only when the device is offline.
                if (rootJson.exists()) {
                    try {
                        String rootJSON = readFileAsString(context.getFilesDir() + JSON_DIR + getRootJson());
                        parseLocalisations(rootJSON);
                    } catch (IOException e) {
                        Log.e("Error", "Read from rootJson.json failed");
                    }
                } else {
                    if (!isNetworkAvailable())
                        showAlert();
                }
            }
        });
        queue.add(request);
    }

    //Network Error Alert
    private void showAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Network Error");

        // The dialog cannot be cancelled, so the user can only retry; while still offline, each
        // tap shows a new alert.
        alertDialogBuilder.setMessage("Please check your internet connection").setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (isNetworkAvailable()) {
                            dialog.dismiss();
                            requestForRootJSon(url);
                        } else {

                            showAlert();
                        }
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    //Checking for network Connection
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection at all; otherwise the network must report
        // itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Picks a locale in three steps: the full locale key ("en_us"), then the language alone
     * ("en"), then the root's default. It builds the four content URLs from that locale's entry,
     * then either reuses the cached translations or downloads them. In every case it continues
     * through parseTranslations.
     */
    public void parseLocalisations(String response) throws NullPointerException {


        Gson gson = new Gson();

        String selectedLocale = null;
        RootJSON rootJson = gson.fromJson(response, RootJSON.class);

        String from_root = rootJson.getDefaultLocale();


        HashMap<String, String> androidLocalisation = rootJson.getAndroidLocale();

        if (androidLocalisation.containsKey(currentLocaleStr)) {
            selectedLocale = androidLocalisation.get(currentLocaleStr.toLowerCase());
        } else if (androidLocalisation.containsKey(Locale.getDefault().getLanguage().toLowerCase())) {
            selectedLocale = androidLocalisation.get(Locale.getDefault().getLanguage().toLowerCase());
        } else {
            selectedLocale = from_root;
        }

        System.out.println("locale:" + selectedLocale);


        HashMap<String, Localisation> localisationsByLocale = rootJson.getLocalisations();

        // A locale missing from the localisations map gives null here, and the next line then
        // throws NullPointerException, as declared.
        Localisation localisation = localisationsByLocale.get(selectedLocale);

        urls = getBaseUrl() + localisation.getUrls();

        productDetailsUrl = getBaseUrl() + localisation.getProductDetailsJson();

        productReferenceUrl = getBaseUrl() + localisation.getProductReference();

        translationsUrl = getBaseUrl() + localisation.getTranslationsUrl();

        final File translationJSON = new File(context.getFilesDir() + JSON_DIR + TRANSLATIONS_FILE);

        if (translationJSON.exists() && locale.equals(currentLocaleStr) && sharedPrefDate.after(currentDate)) {

            try {
                String translations = readFileAsString(context.getFilesDir() + JSON_DIR + TRANSLATIONS_FILE);
                parseTranslations(translations);
            } catch (IOException e1) {
                Log.e("Error", "Read from translation.json failed");
            }


        } else {

            // On success the translations are written to disk and the in-memory localisations are
            // cleared before parsing. If any of that throws, the last written translations file is
            // parsed instead.
            translationsRequest = new StringRequest(translationsUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        writeJSONFile(TRANSLATIONS_FILE, response);
                        UVApplication.localisations.clear();
                        parseTranslations(response);
                    } catch (Exception exception) {
                        try {
                            String translations = readFileAsString(context.getFilesDir() + JSON_DIR + TRANSLATIONS_FILE);
                            parseTranslations(translations);
                        } catch (IOException e1) {
                            Log.e("Error", "Read from translation.json failed");
                        }
                        exception.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Without a cached translations file, the IOException is only logged and the
                    // launch chain goes no further.
                    try {
                        String translations = readFileAsString(context.getFilesDir() + JSON_DIR + TRANSLATIONS_FILE);
                        parseTranslations(translations);
                    } catch (IOException e) {
                        Log.e("Error", "Read from translation.json failed");
                    }
                }
            });
            queue.add(translationsRequest);
        }


    }


    /**
     * Queues up to three independent steps, each guarded by the same cache test: product details
     * with their images, the product reference file, and the urls file. startApp does not wait for
     * the product details, images or reference file; only the urls step leads to it.
     */
    public void parseTranslations(String response) throws NullPointerException {

        File productDetailsJSON = new File(context.getFilesDir() + JSON_DIR + PRODUCT_DETAILS_JSON_FILE);

        if (productDetailsJSON.exists() && locale.equals(currentLocaleStr.toString().toLowerCase()) && sharedPrefDate.after(currentDate)) {

            try {
                String products = readFileAsString(context.getFilesDir() + JSON_DIR + PRODUCT_DETAILS_JSON_FILE);
                downloadProductImages(products);
            } catch (IOException e1) {
                Log.e("Error", "Read from products.json failed");
            }
        } else {

            // A fresh product details response is saved before its images are fetched, so a later
            // cached launch can rebuild the image list from disk.
            StringRequest productDetailsRequest = new StringRequest(productDetailsUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        writeJSONFile(PRODUCT_DETAILS_JSON_FILE, response);
                        downloadProductImages(response);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    try {
                        String productJson = readFileAsString(context.getFilesDir() + JSON_DIR + PRODUCT_DETAILS_JSON_FILE);
                        parseTranslations(productJson);
                    } catch (IOException e) {
                        Log.e("Error", "Read from products.json failed");
                    }
                }
            });
            queue.add(productDetailsRequest);
        }


        File productReferenceJson = new File(context.getFilesDir() + JSON_DIR + PRODUCT_REFERENCE_FILE);

        // The reference file is only downloaded and saved here; nothing in this class reads it
        // back.
        if (!productReferenceJson.exists() || !locale.equals(currentLocaleStr.toString().toLowerCase()) || !sharedPrefDate.after(currentDate)) {

            StringRequest productReferenceRequest = new StringRequest(productReferenceUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        writeJSONFile(PRODUCT_REFERENCE_FILE, response);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            queue.add(productReferenceRequest);
        }


        final File urlsJSOn = new File(context.getFilesDir() + JSON_DIR + URLS_FILE);

        // With a valid cached urls file the app starts at once. Otherwise it starts only after the
        // urls response has been written, and an error response leaves the splash screen showing.
        if (urlsJSOn.exists() && locale.equals(currentLocaleStr.toString().toLowerCase()) && sharedPrefDate.after(currentDate)) {
            startApp();
        } else {

            StringRequest requestForMethodsAndStrings = new StringRequest(urls, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        writeJSONFile(URLS_FILE, response);

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startApp();
                        }
                    });

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {


                }
            });

            queue.add(requestForMethodsAndStrings);
        }
    }

    /**
     * Encodes the string's characters back to bytes as ISO-8859-1 and decodes those bytes as
     * UTF-8. This repairs text whose UTF-8 bytes were read as Latin-1: "Ã©" becomes bytes C3 A9,
     * which decode to "é". It returns null only if a charset is unsupported, which cannot happen
     * for these two standard charsets.
     */
    public static String fixEncoding(String response) {


        String text = null;
        try {
            byte[] bytes = response.toString().getBytes("ISO-8859-1");
            text = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    public void startApp() {


        // With no saved user profiles the user registers first; otherwise the user screen opens.
        if (UserProfile.getNumberOfProfiles(this) == 0) {

            startActivity(new Intent(this, RegisterActivity.class));

        } else {

            startActivity(new Intent(this, UserActivity.class));
        }
        // Finishing removes the splash from the back stack, so Back from the next screen leaves
        // the app.
        finish();
    }


    // Read File
    public static String readFileAsString(String filePath) throws java.io.IOException {
        StringBuffer fileData = new StringBuffer();
        BufferedReader reader = new BufferedReader(
                new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead;
        while ((numRead = reader.read(buf)) != -1) {
            fileData.append(String.valueOf(buf, 0, numRead));
        }
        reader.close();
        return fileData.toString();
    }

    public void putTime() {
        Calendar calendar = Calendar.getInstance();
        sdf.format(calendar.getTime());

        // The boundary is exactly one calendar day ahead at minute precision; for example, a
        // request at 09:30 stores that day's date plus one with 09:30.
        calendar.add(Calendar.DATE, 1);
        timeBoundary = sdf.format(calendar.getTime());

        editor = sharedPreferences.edit();
        editor.putString("timeBoundary", timeBoundary);
        // commit() writes synchronously, so the stamp is on disk before the root request is
        // queued.
        editor.commit();
    }

    public void putLocale() {
        editor = sharedPreferences.edit();

        editor.putString("locale", currentLocaleStr.toString().toLowerCase());

        editor.commit();

    }


    public boolean getSharedPreferenceTime() {
        storedTimeBoundary = sharedPreferences.getString("timeBoundary", "");

        boolean istimeToDownload = false;
        Date currentDate = new Date();
        Date sharedPrefDate = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd:HH:mm");
        try {
            currentDate = simpleDateFormat.parse(currrentDatenTime);
            sharedPrefDate = simpleDateFormat.parse(storedTimeBoundary);
            if (!sharedPrefDate.after(currentDate)) {
                istimeToDownload = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return istimeToDownload;
    }

    /**
     * Parses the product list and fetches each product's image from the given images folder.
     * Images are requested only when the image folder is missing, the locale changed or the cache
     * expired, so an existing folder is reused as is.
     */
    public void downloadProductImages(String response) {
        Gson gson = new Gson();
        ProductDetails productDetails = gson.fromJson(response, ProductDetails.class);
        String productImageFolder = productDetails.getImagesFolder();


        List<Product> productList = productDetails.getProductList();


        if (!imageLocation.exists() || !locale.equals(currentLocaleStr.toString().toLowerCase()) || !sharedPrefDate.after(currentDate)) {

            for (int i = 0; i < productList.size(); i++) {
                Product product = productList.get(i);
                String productImageurl = product.getImage();
                downloadProductImage(productImageurl, productImageFolder);
            }
        }
    }

    /**
     * Creates the JSON folder on first use and overwrites the named file in full. Failures are
     * only printed, so callers go on parsing the response in memory.
     */
    public void writeJSONFile(String filePath, String json) {
        FileWriter fw;

        try {

            File jsonFolder = new File(context.getFilesDir(), JSON_DIR);

            if (!jsonFolder.exists()) {
                jsonFolder.mkdirs();
            }

            File jsonfile = new File(jsonFolder, filePath);
            if (!jsonfile.exists()) {
                jsonfile.createNewFile();
            }

            fw = new FileWriter(jsonfile.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(json);
            bw.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public void downloadProductImage(final String imageUrl, String imageFolderLocation) {

        // For example, a folder "img" and an image "a.png" give getBaseUrl() + "img/a.png".
        String productImageUrl = getBaseUrl() + imageFolderLocation + "/" + imageUrl;
        ImageRequest imageRequest = new ImageRequest(productImageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                try {
                    File productImgFolder = new File(context.getFilesDir(), PRODUCT_IMAGE_FOLDER);
                    if (!productImgFolder.exists()) {
                        productImgFolder.mkdirs();
                    }


                    // The file takes the image name from the JSON. Names whose canonical path
                    // leaves the images folder, such as "../x.png", are logged and not written.
                    File imageFile = new File(productImgFolder, imageUrl);
                    if (!isInsideFolder(productImgFolder, imageFile)) {
                        Log.e("Error", "Product image name outside images folder: " + imageUrl);
                        return;
                    }

                    FileOutputStream fileOutput = new FileOutputStream(imageFile);
                    // PNG is lossless, so the quality value 90 has no effect; the decoded bitmap
                    // is saved as given.
                    response.compress(Bitmap.CompressFormat.PNG, 90, fileOutput);
                    fileOutput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        queue.add(imageRequest);
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // The trailing separator stops a sibling such as ".../Products2/a.png" from matching the
        // prefix ".../Products".
        String basePath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

}
