package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brisavel.uvpatchlib.UVTagReaderView;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's side of a scan, played on Robolectric's shadows: camera preview frames from an image file, the light
 * sensor's level and an NFC tag held to the phone. Used by the tests and the start.
 */
public class Device {

    /** Gives the device a light sensor and NFC; call before the scan screen starts. */
    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_LIGHT) == null) {
            shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        }
    }

    /** Sends the light level (lux) to the sensor's listeners. */
    public static void light(float lux) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[]{lux}).setTimestamp(System.nanoTime()).build());
    }

    /**
     * Shows the portrait image to the activity's camera as one NV21 preview frame, then waits until the scan view
     * has read it and the main looper has run what it posted.
     */
    public static void frame(Activity activity, File image) {
        UVTagReaderView view = find(activity.getWindow().getDecorView());
        Camera camera = ReflectionHelpers.getField(view, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Mat bgr = Imgcodecs.imread(image.getPath());
        Imgproc.resize(bgr, bgr, new Size(size.height, size.width));
        // the back camera is mounted at 90 degrees to the portrait screen
        Core.rotate(bgr, bgr, Core.ROTATE_90_COUNTERCLOCKWISE);
        Mat i420 = new Mat();
        Imgproc.cvtColor(bgr, i420, Imgproc.COLOR_BGR2YUV_I420);
        int pixels = size.width * size.height;
        byte[] yuv = new byte[pixels * 3 / 2], nv21 = new byte[pixels * 3 / 2];
        i420.get(0, 0, yuv);
        System.arraycopy(yuv, 0, nv21, 0, pixels);
        for (int i = 0; i < pixels / 4; i++) {
            nv21[pixels + 2 * i] = yuv[pixels + pixels / 4 + i];
            nv21[pixels + 2 * i + 1] = yuv[pixels + i];
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        Handler worker = ReflectionHelpers.getField(view, "worker");
        shadowOf(worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UVTagReaderView find(View view) {
        if (view instanceof UVTagReaderView) return (UVTagReaderView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            UVTagReaderView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The intent the NFC adapter's foreground dispatch sends the activity for a tag holding one NDEF record of
     * the given MIME type (the app's patch: "application/com.brisavel.uvpatch"). Deliver it with the activity
     * controller's newIntent.
     */
    public static Intent tag(Activity activity, String mimeType) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createMime(mimeType, "patch".getBytes())));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 144);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0);
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        Intent intent = new Intent(shadowOf(dispatch).getSavedIntent());
        intent.fillIn(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag), 0);
        return intent;
    }
}
