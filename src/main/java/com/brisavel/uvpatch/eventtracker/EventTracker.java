package com.brisavel.uvpatch.eventtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.objects.UserProfile;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Builds the app's usage events and sends them to the event server, whose address is the "events_url"
 * setting of the "servers" preferences. An EVn method returns the event's own XML; generate_event wraps it
 * with what every event shares. Each event is written to the files folder as event_&lt;id&gt; before it is
 * sent and deleted only when the server took it, so BaseActivity.checkQueue resends what is left. A scan
 * picture is kept as event11_&lt;id&gt;.jpg and the EV10 event that goes with it as event10_&lt;id&gt;.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    private static final String XML = "application/xml; charset=utf-8";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Files whose request is still running: a checkQueue pass started meanwhile skips them instead of
     * sending them twice.
     */
    private static final Set<String> inFlight = new HashSet<>();

    private Context context;

    private UserProfile userProfile;

    public EventTracker(Context context, UserProfile userProfile) {
        this.context = context;
        this.userProfile = userProfile;
    }

    public EventTracker(Fragment fragment, UserProfile userProfile) {
        this(fragment.getActivity(), userProfile);
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * A random id made on the first call and kept in the app's preferences.
     */
    public static String getDeviceID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("events", Context.MODE_PRIVATE);
        if (!preferences.contains("device_id")) {
            preferences.edit().putString("device_id", UUID.randomUUID().toString()).apply();
        }
        return preferences.getString("device_id", null);
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + TextUtils.htmlEncode(String.valueOf(value)) + "</" + name + ">";
    }

    /**
     * Wraps a payload with the device id, the profile's user id, the session id, the time and the last
     * known location (left out when there is none).
     */
    public String generate_event(String eventName, String payload) {
        Location location = BaseActivity.lastLocation;
        return "<event name=\"" + TextUtils.htmlEncode(eventName) + "\">"
                + tag("device_id", getDeviceID(context))
                + tag("user_id", userProfile.getUserID())
                + tag("session_id", BaseActivity.sessionId)
                + tag("time", System.currentTimeMillis())
                + (location == null ? "" : tag("latitude", location.getLatitude()) + tag("longitude", location.getLongitude()))
                + "<payload>" + payload + "</payload></event>";
    }

    public String EV0(String temperatureF, String ozone, String uvIndex) {
        return tag("temperature_f", temperatureF) + tag("ozone", ozone) + tag("uv_index", uvIndex);
    }

    public String EV1() {
        return tag("profile_index", userProfile.getIndex());
    }

    public String EV2() {
        return tag("skin_color", userProfile.getSkinColor());
    }

    public String EV3() {
        return tag("hair_color", userProfile.getHairColor());
    }

    public String EV4() {
        return tag("eyes_color", userProfile.getEyesColor());
    }

    public String EV5() {
        return tag("phototype", userProfile.getPhototype());
    }

    public String EV6() {
        return tag("favourite_protection", UserProfile.getFavouriteProtectionStringForEventTracker(userProfile.getFavourite_protection_texture()));
    }

    public String EV7() {
        return tag("skin_type", UserProfile.getSkinTypeStringForEventTracker(userProfile.getSkinType()));
    }

    public String EV8() {
        return tag("scanned", userProfile.hasUserScannedYet());
    }

    public String EV9(String ageGroup) {
        return tag("age_group", ageGroup);
    }

    /**
     * The new measure, and the previous one's UVA and time when there is one.
     */
    public String EV11(UserProfile.Measure measure, UserProfile.Measure previous) {
        return tag("uva", measure.getUVA()) + tag("uvb", measure.getUVB()) + tag("uv_index", measure.getUVI())
                + tag("uva_allowance", measure.getUvaAllowance()) + tag("original_uva", measure.getOriginalUVA())
                + tag("max_boundary", measure.getMaxBoundary()) + tag("risk", measure.getRiskSuffered().getMyRisk())
                + tag("time", measure.getTimestamp())
                + (previous == null ? "" : tag("previous_uva", previous.getUVA()) + tag("previous_time", previous.getTimestamp()));
    }

    public String EV12(String onOff) {
        return tag("reminder", onOff);
    }

    public String EV13(UserProfile.RiskZone risk, String productCode) {
        return tag("risk", risk.getMyRisk()) + tag("product", productCode);
    }

    public String EV14(String product) {
        return tag("product", product);
    }

    public String EV16(UserProfile.RiskZone lastRisk, int sunstock, UserProfile.RiskZone dayRisk) {
        return tag("last_risk", lastRisk.getMyRisk()) + tag("sunstock", sunstock) + tag("day_risk", dayRisk.getMyRisk());
    }

    public String EV20() {
        return tag("patch_id", userProfile.getCurrentPatchId());
    }

    public String EV21(String uva, String uvb) {
        return tag("uva", uva) + tag("uvb", uvb);
    }

    public String EV23(boolean sunburnt) {
        return tag("sunburnt", sunburnt);
    }

    /**
     * No colour elements when the reader gave none.
     */
    public String EV31(float[] colours) {
        StringBuilder payload = new StringBuilder();
        for (int i = 0; colours != null && i < colours.length; i++) {
            payload.append(tag("colour", colours[i]));
        }
        return payload.toString();
    }

    public String EV99(String name, String email) {
        return tag("name", name) + tag("email", email);
    }

    /**
     * Writes the event to event_&lt;id&gt; and sends it; the file is deleted once the server took it.
     */
    public void sendEvent(String request) {
        String fileName = "event_" + UUID.randomUUID();
        write(context, fileName, request.getBytes(UTF8));
        sendForgotEvent(context, fileName, deleting(context, fileName));
    }

    private void send(String eventName, String payload) {
        sendEvent(generate_event(eventName, payload));
    }

    public void sendEV1() {
        send("EV1", EV1());
    }

    public void sendEV2() {
        send("EV2", EV2());
    }

    public void sendEV3() {
        send("EV3", EV3());
    }

    public void sendEV4() {
        send("EV4", EV4());
    }

    public void sendEV5() {
        send("EV5", EV5());
    }

    public void sendEV6() {
        send("EV6", EV6());
    }

    public void sendEV7() {
        send("EV7", EV7());
    }

    public void sendEV8() {
        send("EV8", EV8());
    }

    public void sendEV9(String ageGroup) {
        send("EV9", EV9(ageGroup));
    }

    public void sendEV12(String state) {
        send("EV12", EV12(state));
    }

    /**
     * The risk after a scan, with the UV index it was measured under.
     */
    public void sendEV13(UserProfile.RiskZone risk, int uvIndex) {
        send("EV13", tag("risk", risk.getMyRisk()) + tag("uv_index", uvIndex));
    }

    public void sendEV14(String product) {
        send("EV14", EV14(product));
    }

    public void sendEV20() {
        send("EV20", EV20());
    }

    public void sendEV21(String uva, String uvb) {
        send("EV21", EV21(uva, uvb));
    }

    public void sendEV23(boolean sunburnt) {
        send("EV23", EV23(sunburnt));
    }

    public void sendEV31(float[] colours) {
        send("EV31", EV31(colours));
    }

    public void sendEV99(String name, String email) {
        send("EV99", EV99(name, email));
    }

    /**
     * Encodes the scan frame to JPEG, keeps it as event11_&lt;id&gt;.jpg and its EV10 event as
     * event10_&lt;id&gt;, and sends both. The frame holds 3 or more bytes a pixel (RGB first) or 1 to 2
     * (grey, or NV21 whose first width*height bytes are the grey image). No frame, nothing is sent.
     */
    public void sendImage(byte[] img, int width, int height) {
        if (img == null || width * height == 0 || img.length < width * height) {
            return;
        }
        int bytesPerPixel = img.length / (width * height);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * bytesPerPixel;
            pixels[i] = bytesPerPixel < 3 ? Color.rgb(img[p] & 0xff, img[p] & 0xff, img[p] & 0xff)
                    : Color.rgb(img[p] & 0xff, img[p + 1] & 0xff, img[p + 2] & 0xff);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        String id = UUID.randomUUID().toString();
        write(context, "event11_" + id + ".jpg", jpeg.toByteArray());
        sendForgotPicture(context, id + ".jpg");
        write(context, "event10_" + id, generate_event("EV10", tag("picture", id + ".jpg") + tag("width", width) + tag("height", height)).getBytes(UTF8));
        sendForgotEvent10(context, "event10_" + id);
    }

    /**
     * Sends the event file; onSuccess runs only when the server took it, otherwise the file stays.
     */
    public static void sendForgotEvent(Context context, String fileName, Response.Listener<JSONObject> onSuccess) {
        post(context, fileName, "/event", XML, onSuccess);
    }

    /**
     * name is the picture's name without the "event11_" prefix; the file is deleted once the server took it.
     */
    public static void sendForgotPicture(Context context, String name) {
        post(context, "event11_" + name, "/picture?name=" + Uri.encode(name), "image/jpeg", deleting(context, "event11_" + name));
    }

    public static void sendForgotEvent10(Context context, String fileName) {
        post(context, fileName, "/event", XML, deleting(context, fileName));
    }

    private static Response.Listener<JSONObject> deleting(final Context context, final String fileName) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                context.deleteFile(fileName);
            }
        };
    }

    private static void write(Context context, String fileName, byte[] data) {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "could not keep " + fileName, e);
        }
    }

    /**
     * POSTs the file's bytes to the event server and expects a JSON answer.
     */
    private static void post(Context context, final String fileName, String path, final String contentType,
                             final Response.Listener<JSONObject> onSuccess) {
        File file = new File(context.getFilesDir(), fileName);
        final byte[] body = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(body);
        } catch (IOException e) {
            Log.w(TAG, "could not read " + fileName, e);
            return;
        }
        synchronized (inFlight) {
            if (!inFlight.add(fileName)) {
                return;
            }
        }
        if (BaseActivity.queue == null) {
            BaseActivity.queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        String url = context.getSharedPreferences("servers", Context.MODE_PRIVATE)
                .getString("events_url", "http://events.example") + path;
        BaseActivity.queue.add(new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                synchronized (inFlight) {
                    inFlight.remove(fileName);
                }
                onSuccess.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (inFlight) {
                    inFlight.remove(fileName);
                }
                Log.w(TAG, fileName + " kept for the next start: " + error);
            }
        }) {
            @Override
            public byte[] getBody() {
                return body;
            }

            @Override
            public String getBodyContentType() {
                return contentType;
            }
        });
    }
}
