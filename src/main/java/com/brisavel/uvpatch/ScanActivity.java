/*
 * Runs one camera scan of a patch and returns the reading to the caller as the activity result.
 * onCreate reads the intent flags and may launch NFCCheckActivity for a new patch. It also
 * installs a reader listener that clamps each UVA reading against the last stored measure, derives
 * UVB from location and ozone data, saves the profile and finishes. The light sensor passes lux to
 * the reader and opens a bad-lighting dialog when the light stays low. That dialog and the opening
 * alert pause and resume scanning, while onResume and onPause add and remove the sensor and layout
 * listeners in pairs.
 */
package com.brisavel.uvpatch;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.mainscreen.popups.IPopupCreator;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.BuildUtils;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.weather.LocationAccess;
import com.brisavel.uvpatch.widget.AlertView;
import com.brisavel.uvpatch.widget.BadLightingConditionsView;
import com.brisavel.uvpatch.widget.CustomTextView;
import com.brisavel.uvpatchlib.NFCUtils;
import com.brisavel.uvpatchlib.UVTagReader;
import com.brisavel.uvpatchlib.UVTagReaderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class ScanActivity extends BaseActivity implements SensorEventListener {

    /**
     * Keys read from the launching intent's extras: NEW_PROFILE_KEY by checkIfItsNewProfile,
     * UV_INDEX_KEY by readUVIndexExtra and NEW_PATCH_KEY in onCreate.
     */
    public static String NEW_PROFILE_KEY = "newProfile";

    public static String UV_INDEX_KEY = "UV_index";
    public static String NEW_PATCH_KEY = "newPatch";

	/**
	 * Gson fills this from the JSON text returned by UVTagReader.getUVAParameters, matching field
	 * names to JSON keys. Only UVA, UVB and UVI are read, as ratios in getUVB and getUVAWithUVI.
	 */
	class OzoneParameter implements Serializable{
		public float SZA;
		public float UVA ;
		public float UVB ;
		public float UVB_ ;
		public float ozone;
        public float UVI;
    }
    private static final String HAVE_SHOWN_ALERT = "HAVE_SHOWN_ALERT";
    /**
     * Public and static, so the image buffer of the last successful scan stays reachable after
     * this activity finishes. It is set just before the result is returned.
     */
    public static byte[] last_buff_result = null;
    boolean itsNewProfile = false;
    boolean permissionCameraAccepted = true;
    UVTagReaderView uvTagReaderView;
    /**
     * Request code for NFCCheckActivity, matched again in onActivityResult.
     */
    final int SCAN_NFC;
    boolean parent_pretending_scan_drawn = false;
    ViewTreeObserver.OnGlobalLayoutListener scanFrameListener;
    String NFC_id;
    View.OnClickListener clickListener;
    private boolean haveShownAlert;
    float downXpos=0;
    float downYpos=0;
    CustomTextView detecting_TV;
    private boolean isNewPatch = false;
    private SensorManager mSensorManager;
    private Sensor mLight;
    private TextView luxIndiciator;
    private SwitchButton newPatchSwitch;
    /**
     * Starts at 200, above the 100 lux threshold, so low light cannot be reported before the
     * sensor's first reading.
     */
    float currentLux=200;
    /**
     * Last time the light was above 100 lux; the bad-lighting check measures from here.
     */
    long lastTimestampOver100 = System.currentTimeMillis();
    /**
     * The shared click listener turns the scan frame by 90 degrees on each rotate press, and
     * cancels and closes on the close icon.
     */
    public ScanActivity() {
        this.SCAN_NFC = 9235;
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rotation_IV:
                        rotation += 90;
                        doRotation(rotation);
                        break;
                    case R.id.close_IV:
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                }
            }
        };
    }

    float xdown = 0;
    float ydown = 0;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the opening alert is not shown again when the activity is recreated.
        outState.putBoolean(HAVE_SHOWN_ALERT, haveShownAlert);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Loads the native library named UVTagReader before the reader view and the UVTagReader
        // calls below are used.
        System.loadLibrary("UVTagReader");

        setContentView(R.layout.activity_scan);

        // On first creation there is no saved state, so the alert has not been shown yet.
        haveShownAlert = savedInstanceState != null && savedInstanceState.getBoolean(HAVE_SHOWN_ALERT, false);
        luxIndiciator = (TextView) findViewById(R.id.lux);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // The lux readout is shown only when BuildUtils.isRNI() is true; the same flag gates the
        // debug toast after a scan.
        if(!BuildUtils.isRNI()){
            luxIndiciator.setVisibility(View.INVISIBLE);
        }

        PritatixTracker.trackPage(this, "/scan");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(NEW_PATCH_KEY)) {
                this.isNewPatch = bundle.getBoolean(NEW_PATCH_KEY);
            }
        }


        newPatchSwitch = (SwitchButton) findViewById(R.id.new_patch_switch);
        newPatchSwitch.setChecked(isNewPatch);
        // A patch marked new by the caller cannot be switched back. Otherwise the switch only
        // changes how the next reading is bounded and which patch id it gets; the NFC check is
        // decided in onCreate from the intent value.
        if (isNewPatch) newPatchSwitch.setEnabled(false);
        newPatchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isNewPatch = isChecked;
            }
        });

        debugInput();
        startNFCCheckIfNeeded();
        checkIfItsNewProfile();
        readUVIndexExtra();
        findViewById(R.id.close_IV).setOnClickListener(clickListener);
        findViewById(R.id.rotation_IV).setOnClickListener(clickListener);

        detecting_TV = (CustomTextView) findViewById(R.id.detecting_TV);


        uvTagReaderView = new UVTagReaderView(this, R.id.parent_scan);
        // Scanning starts paused and resumes only when the opening alert or a lighting dialog
        // finishes, or in onPostCreate when the alert was shown before.
        uvTagReaderView.pauseScan();
        uvTagReaderView.setUVTagReaderListener(new UVTagReader.UVTagReaderListener() {
            // Starts at the threshold of 20, so the first frame without a patch already shows the
            // not-detected text. A frame with a patch resets the count to 0, and 20 more misses
            // bring the text back.
            int timesWithoutAResult = 20;

            @Override
            public void onScanned(String result, byte[] buff_result, int width, int height, float[] colours) {

                // An empty result means nothing was read yet. A non-empty one is parsed as the UVA
                // value and ends the scan.
                if (result.length() > 0) {

                    float boundary_up = 1f;
                    float boundary_down = 0f;

                    float final_resultUVA = Float.valueOf(result);
                    float origi_resultUVA = final_resultUVA;
                    float UVB = -1;
                    float UVB_readed_origi = -1;

                    UserProfile.Measure lastMeasure;

                    final UserProfile userProfile = UserProfile.getCurrentUserProfile(ScanActivity.this);

                    float uvaAllowance = 1;

                    // For a new patch there is no last measure, so the reading is kept as read.
                    // The reported boundaries then stay at 0 and 1.
                    if (isNewPatch)
                        lastMeasure = null;
                    else
                        lastMeasure = userProfile.getLastMeasure();


                    if (lastMeasure == null) {
                        //do nothing
                    } else {

                        float uvi = lastMeasure.getUVI();
                        float lastUVA = lastMeasure.getUVA();
                        lastMeasure.getUVB();

                        // Uses the larger of the UV index passed in and the last measure's UVI.
                        // When no index was passed, UV_index is -1, so the last measure's UVI
                        // wins.
                        uvaAllowance = getUVAWithUVI(Math.max(UV_index, uvi));

                        Date date = new Date((userProfile.getLastMeasure().getTimestamp()));
                        Date now = new Date();

                        // Milliseconds between the last measure and now, taken as absolute, then
                        // turned into seconds below.
                        float diff = Math.abs(date.getTime() - now.getTime());

                        diff /= 1000;


                        // the reading may only grow from the last one, by at most the allowance per elapsed second;
                        // without a location there is no allowance (-1) and the upper bound stays at 1
                        boundary_down = lastUVA;
                        if (uvaAllowance >= 0) boundary_up = lastUVA + uvaAllowance * diff;


                        Log.i("JACK", "Computed boundaries: [" + boundary_down + " - " + boundary_up + "] - delta " + diff);

                        // Example: last UVA 0.2, allowance 0.0001 and 600 s elapsed give [0.2 -
                        // 0.26]. A reading of 0.3 becomes 0.26, and 0.1 becomes 0.2.
                        if (final_resultUVA < boundary_down) final_resultUVA = boundary_down;
                        if (final_resultUVA > boundary_up) final_resultUVA = boundary_up;
                    }

                    Float _uva = final_resultUVA;


                    // Each getUVB call returns -1 when no location is available, so UVB can be -1.
                    UVB = getUVB(_uva);
                    UVB_readed_origi = getUVB(origi_resultUVA);


                    // This reads the profile's last measure directly, even for a new patch. When
                    // the stored UVA differs from the interpreted one, the larger of the two UVB
                    // values is kept; otherwise the UVB from the raw reading is used.
                    if (userProfile.getLastMeasure() != null && userProfile.getLastMeasure().getUVA() != _uva)
                        UVB = Math.max(UVB, UVB_readed_origi);
                    else
                        UVB = UVB_readed_origi;

                    Bundle bundle = new Bundle();


                    bundle.putFloat("measured", _uva);
                    bundle.putFloat("maxboundary", boundary_up);
                    bundle.putFloat("UVB", UVB);
                    bundle.putFloat("UVAAllowance", uvaAllowance);
                    bundle.putFloat("OriginalUVA", origi_resultUVA);

                    // The image buffer goes into the static field, not the bundle.
                    last_buff_result = buff_result;


                    bundle.putFloatArray("colours", colours);
                    bundle.putInt("width", width);
                    bundle.putInt("height", height);

                    // A new patch gets a fresh random id; otherwise the profile's current patch id
                    // is reused.
                    if (isNewPatch)
                        bundle.putString("patch_id", UUID.randomUUID().toString());
                    else
                        bundle.putString("patch_id", userProfile.getCurrentPatchId());


                    // The extras are written onto the launching intent, which is then returned as
                    // the result data.
                    getIntent().putExtras(bundle);

                    setResult(RESULT_OK, getIntent());


                    if (BuildUtils.isRNI()) {
                        Log.i("UVA", String.valueOf(_uva));

                        String debugString = String.format("Read UVA:%f\nRead UVB:%f\n\nBoundaries: [%f - %f]\n\nInterpreted UVA as %f\nInterpreted UVB as %f\n\nLux: %s",
                                origi_resultUVA, UVB_readed_origi, boundary_down, boundary_up, _uva, UVB,currentLux);

                        Toast.makeText(ScanActivity.this, debugString, Toast.LENGTH_LONG).show();
                    }
                    System.gc();
                    //saves profile
                    userProfile.setTutorialLearned(true, ScanActivity.this);
                    // The profile is saved, with the tutorial marked learned, before the screen
                    // closes.
                    userProfile.saveProfile(ScanActivity.this);

                    PritatixTracker.trackEvent(ScanActivity.this, "/patch_scanned");

                    finish();
                }
            }

            @Override
            public void isPatchBeingAnalyzed(boolean value, boolean goodResult) {

                if (!value) timesWithoutAResult++;
                else timesWithoutAResult = 0;

                String text;
                int imageResource;
                // The not-detected text and thin image are shown only after 20 or more frames in a
                // row without a patch.
                if (!value && timesWithoutAResult >= 20) {
                    text = getString(R.string.no_heart_detected);
                    imageResource = R.mipmap.scan_heart;
                } else {
                    text = getString(R.string.detected_hold_still);
                    imageResource = R.mipmap.scan_heart_thicker;
                }

                ((CustomTextView) findViewById(R.id.detecting_TV)).setLocalisedText(text);
                try {
                    ((ImageView) findViewById(R.id.scan_layer_IV)).setImageResource(imageResource);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public float getLux() {
                return currentLux;
            }

            @Override
            public void showBadLightingConditions() {
                // Posted to the UI thread so the dialog is always shown from it, whichever thread
                // calls this.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScanActivity.this.showBadLightingConditions();
                    }
                });
            }
        });
    }



    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            currentLux = event.values[0];

            if(BuildUtils.isRNI()) {
                luxIndiciator.setText("LUX: " + String.valueOf(currentLux));
            }


            // The low-light timer runs only while the opening alert is not on screen.
            if(getFragmentManager().findFragmentByTag(AlertView.getTag()) == null) {

                if (currentLux>100) lastTimestampOver100 = System.currentTimeMillis();

                // Example: light held at 50 lux for just over 5 s resets the timer and shows the
                // dialog. A second dialog is not stacked while one with the same tag exists.
                if(System.currentTimeMillis() - lastTimestampOver100 > 5000) {

                    //more than 5 sec theres a problem
                    lastTimestampOver100 = System.currentTimeMillis();
                    showBadLightingConditions();
                }

            }
        }
    }

    /**
     * Scanning is always paused. A dialog is created only if none with this tag is showing, and
     * finishing it resumes the scan.
     */
    synchronized  public void showBadLightingConditions(){
        uvTagReaderView.pauseScan();
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(BadLightingConditionsView.getTag());

        if(dialog==null){
            BadLightingConditionsView badAlert = new BadLightingConditionsView();
            badAlert.onFinished(new IPopupCreator.OnFinishedListener() {
                    @Override
                    public void onFinishing(String s) {
                        uvTagReaderView.resumeScan();
                    }

                    @Override
                    public void onClosed(String s) {

                    }
                }).start(this);
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void debugInput() {
    }

    /**
     * Runs only when the caller marked the patch as new and the device has an NFC adapter. The tag
     * text comes back in onActivityResult.
     */
    private void startNFCCheckIfNeeded() {

        //If new patch, ask for NFC reading

        if (isNewPatch && NfcAdapter.getDefaultAdapter(this) != null) {
            Intent i = new Intent(this, NFCCheckActivity.class);
            this.startActivityForResult(i, SCAN_NFC);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful NFC check stores NFC_id. A skip or an unaccepted tag leaves it
        // unchanged.
        if (requestCode == SCAN_NFC && resultCode == RESULT_OK) {
            if (data != null && data.getExtras() != null
                    && data.getExtras().containsKey("NFC_id")) {
                NFC_id = data.getExtras().getString("NFC_id");
            }

        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Skipped when the saved state says the alert was already shown, and scanning starts at
        // once. Otherwise finishing the alert starts scanning.
        if (!haveShownAlert) {

            new AlertView().onFinished(new IPopupCreator.OnFinishedListener() {
                @Override
                public void onFinishing(String s) {
                    haveShownAlert = true;
                    uvTagReaderView.resumeScan();
                }

                @Override
                public void onClosed(String s) {

                }
            }).start(this);

        } else {
            uvTagReaderView.resumeScan();
        }
    }

    /**
     * Returns -1 without a location. Otherwise it scales UVA by the UVB/UVA ratio from the
     * parameter data: with parameters UVA 40 and UVB 2, a reading of 0.5 gives 0.025.
     */
    private float getUVB(Float UVA) {

        LocationAccess locationAccess = new LocationAccess();
        float devicefLatitude;
        float devicefLongitude;

        if (locationAccess.getLocation(this) == null) {
            return -1;
        } else {
            //getting the device location

            devicefLatitude = (float) locationAccess.getLocation(this).getLatitude();
            devicefLongitude = (float) locationAccess.getLocation(this).getLongitude();
        }

        //getting ozone
        float ozone;
        // The ozone value falls back to 252 when the lookup throws or returns NaN.
        try {
            ozone = UVTagReader.getOzoneValue(devicefLatitude, devicefLongitude);
        } catch (Exception e) {
            e.printStackTrace();
            ozone = 252;
        }


        if (Float.isNaN(ozone)) ozone = 252;

        //copying assets so we can read them locally
        String mySrcFilePath = copyAssets();

        //get the map for all the info
        String uvaParametersJson = UVTagReader.getUVAParameters(0, devicefLatitude,
                devicefLongitude, ozone, mySrcFilePath);

        // getUVAParameters is called with the path from copyAssets, which is null when the data
        // file could not be copied.
        String myJSONText = String.valueOf(uvaParametersJson);

        Gson gson = new Gson();
        OzoneParameter ozoneParameter = gson.fromJson(myJSONText, OzoneParameter.class);


        return UVA * ozoneParameter.UVB / ozoneParameter.UVA;
    }


    /**
     * Returns -1 without a location, and otherwise the allowed UVA growth per second for the given
     * UVI. Example: UVI 6 with parameters UVI 3 and UVA 20 gives 6 / 3 * 20 / 1000000 = 0.00004.
     */
    private float getUVAWithUVI(float _UVI) {


        LocationAccess locationAccess= new LocationAccess();
        float devicefLatitude;
        float devicefLongitude;

        if (locationAccess.getLocation(this) == null) {
            return -1;
        } else {
            //getting the device location

            devicefLatitude = (float) locationAccess.getLocation(this).getLatitude();
            devicefLongitude = (float) locationAccess.getLocation(this).getLongitude();
        }

        //getting ozone
        float ozone;
        try {
            ozone = UVTagReader.getOzoneValue(devicefLatitude, devicefLongitude);
        }catch (Exception e){
            e.printStackTrace();
            ozone = 252;
        }

        if (Float.isNaN(ozone)) ozone = 252;

        //copying assets so we can read them locally
        String mySrcFilePath = copyAssets();

        //get the map for all the info
        String uvaParametersJson = UVTagReader.getUVAParameters(0, devicefLatitude,
                devicefLongitude, ozone, mySrcFilePath);

        String myJSONText = String.valueOf(uvaParametersJson);

        Gson gson = new Gson();
        OzoneParameter ozoneParameter = gson.fromJson(myJSONText, OzoneParameter.class);

        return (_UVI / ozoneParameter.UVI * ozoneParameter.UVA) / 1000000;
    }




    @Override
    protected void onResume() {
        super.onResume();

        // Light readings reach onSensorChanged only between this registration and the
        // unregistering in onPause.
        mSensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_NORMAL);


        if (uvTagReaderView != null)
            uvTagReaderView.onResume(this);


        // The frame's position is known only after layout, so it is measured in a layout listener
        // rather than directly here.
        if (uvTagReaderView != null)
            uvTagReaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // bringToFront asks for another layout, which would call this again without end
                    uvTagReaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    findViewById(R.id.view_in_front).bringToFront();
                    findViewById(R.id.close_IV).bringToFront();

                    final RelativeLayout parent_pretending_scan = (RelativeLayout) findViewById(R.id.parent_pretending_scan);

                    // This listener stays attached and recomputes the frame centre on each layout,
                    // until onPause removes it.
                    parent_pretending_scan.getViewTreeObserver().addOnGlobalLayoutListener(scanFrameListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            View view_to_track = parent_pretending_scan.findViewById(R.id.scan_layer_IV);

                            // The frame's offset inside its parent plus the parent's own offset.
                            int xpos = (int) (view_to_track.getX() + parent_pretending_scan.getX());
                            int ypos = (int) (view_to_track.getY() + parent_pretending_scan.getY());
                            int width = view_to_track.getWidth();
                            int height = view_to_track.getHeight();


                            // vertical centre of the scan frame, as a fraction of the screen height
                            float heightCenter = ypos + (height / 2);
                            // Example: ypos 600 and height 400 on a 1600 pixel tall screen give
                            // (600 + 200) / 1600 = 0.5. height / 2 is integer division.
                            heightCenter = heightCenter / ScanActivity.this.getResources().getDisplayMetrics().heightPixels;


                            if (uvTagReaderView != null) uvTagReaderView.setHeightCenter(heightCenter);
                        }
                    });
                }
            });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        // the frame's listener is added again at the next resume
        findViewById(R.id.parent_pretending_scan).getViewTreeObserver().removeOnGlobalLayoutListener(scanFrameListener);

        if (uvTagReaderView != null)
            uvTagReaderView.onPause(this);
    }

    void checkIfItsNewProfile() {
        Bundle bundle = this.getIntent().getExtras();
        // Without extras or without the key, itsNewProfile stays false.
        if (bundle == null) return;

        if (
                bundle.containsKey(ScanActivity.NEW_PROFILE_KEY))
            this.itsNewProfile = bundle.getBoolean(ScanActivity.NEW_PROFILE_KEY);
    }


    int removeThisInt = 0;
    boolean nfc_view_added = false;
    View nfc_view = null;

    @Override
    protected void onNewIntent(Intent intent) {
        // The tag is read but its result is discarded. nfc_view slides down by the screen height
        // and is removed from the content view as the animation starts.
        if( intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)
                || intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) ) {

            NFCUtils.readIntentFromNFC(intent);

            ViewAnimator.animate(nfc_view).translationY(0, getResources().getDisplayMetrics().heightPixels).descelerate().onStart(new AnimationListener.Start() {
                @Override
                public void onStart() {
                    ((ViewGroup) findViewById(android.R.id.content)).removeView(nfc_view);
                    nfc_view_added = false;
                }
            });

        }

    }


    /**
     * -1 means no index was passed; readUVIndexExtra clamps negative values to 0.
     */
    private int UV_index = -1;


    void readUVIndexExtra() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) return;

        if (bundle.containsKey(ScanActivity.UV_INDEX_KEY)) {
            UV_index = bundle.getInt(ScanActivity.UV_INDEX_KEY);
            if (UV_index<0) UV_index = 0;

        }

    }


    int rotation = 0;

    /**
     * Copies only the asset named lookupdata.dat, compared ignoring case, into a folder on
     * external storage, overwriting it on each call. Each scan calls it twice, once from getUVB
     * and once from getUVAWithUVI. It returns the copied file's absolute path, or null when
     * listing fails, the copy fails or the asset is absent.
     */
    public String copyAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        File resultFile = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) {
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                if ( filename.compareToIgnoreCase("lookupdata.dat") == 0 ) {
                    try {
                        in = assetManager.open(filename);
                        // The folder is created on first use.
                        File outDir = new File(Environment.getExternalStorageDirectory(), "/LorealDataFiles_INFO");
                        if (!outDir.exists()) {
                            outDir.mkdirs();
                        }
                        File outFile = new File(outDir, filename);
                        out = new FileOutputStream(outFile);
                        copyFile(in, out);
                        resultFile = outFile;
                    } catch (IOException e) {
                        Log.e("tag", "Failed to copy asset file: " + filename, e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        if (resultFile != null)
            return resultFile.getAbsolutePath();

        return null;
    }

    /**
     * Copies in 1 KB chunks until end of stream. The caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Animates from 90 degrees before the new angle, then stores the angle modulo 360. Example: a
     * press at 270 animates 270 to 360, then saves 0 to the "lastRotation" setting and the reader,
     * and sets the field back to 0 so the next press turns 0 to 90.
     */
    void doRotation(int _rotation) {
        ViewAnimator.animate(findViewById(R.id.scan_layer_IV)).rotation(_rotation - 90, _rotation).descelerate().duration(200).start();
        _rotation = _rotation % 360;
        Utils.writeIntSettings("lastRotation", _rotation, this);

        uvTagReaderView.setRotation(_rotation);
        rotation = _rotation;
    }

    @Override
    public void onBackPressed() {
        // Unlike NFCCheckActivity, back closes this screen, keeping any result already set, and a
        // cancel event is then tracked.
        super.onBackPressed();

        PritatixTracker.trackEvent(this, "/cancel");

    }
}
