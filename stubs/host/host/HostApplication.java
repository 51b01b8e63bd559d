package host;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.brisavel.uvpatch.UVApplication;

import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's part of installing the app, which Robolectric leaves out: Android grants the normal permissions the
 * manifest asks for at install time, before the application starts. It also points every server setting that is
 * not set yet at a closed port of this machine, so that no run calls the addresses the code names; the start and
 * the tests set the ones they serve. With -Dstart.files=FOLDER (the start), the app's files folder holds that folder's
 * files before the application starts, as an older version of the app left them.
 */
public class HostApplication extends UVApplication {

    public static final String[] SERVER_KEYS = {"content_url", "weather_url", "search_url", "events_url", "marketing_url",
            "legacy_weather_url", "legacy_wwo_url", "legacy_aeris_url"};

    @Override
    public void onCreate() {
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.NFC, Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.VIBRATE, "com.google.android.c2dm.permission.RECEIVE",
                "com.brisavel.uvpatch.permission.C2D_MESSAGE");
        SharedPreferences servers = getSharedPreferences("servers", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = servers.edit();
        for (String key : SERVER_KEYS) {
            if (!servers.contains(key)) editor.putString(key, key.startsWith("legacy_weather") ? "http://127.0.0.1:1/?lat=%s&lon=%s" : "http://127.0.0.1:1/");
        }
        editor.commit();
        File[] files = new File(System.getProperty("start.files", "-")).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                Files.copy(files[i].toPath(), new File(getFilesDir(), files[i].getName()).toPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }
}
