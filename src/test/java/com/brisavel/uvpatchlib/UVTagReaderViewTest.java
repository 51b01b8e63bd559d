/*
 * Drives the scan view with PNG images sent as camera frames, and checks what its listener hears:
 * whether each frame held a patch, the result string, and the bad-lighting warning. Before each
 * test, a fresh activity gets a frame layout with id 1 as its content. The view is built into that
 * layout and resumed, so the frames of a test meet an open camera.
 */
package com.brisavel.uvpatchlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;

/** Camera frames of the patch through the scan view, the reader and the native library's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class UVTagReaderViewTest {

    /**
     * Holds one found flag for each frame the view analysed, in order, so its size counts the
     * analysed frames.
     */
    private final List<Boolean> detected = new ArrayList<>();
    private final List<String> scanned = new ArrayList<>();
    private boolean badLight;
    /**
     * The lux that getLux reports: 200 raises no warning, and a test lowers it to 20 to get one.
     */
    private float lux = 200;
    private Activity activity;

    @Before
    public void openTheCamera() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(1);
        activity.setContentView(parent);
        // Built after setContentView, with the id 1 given to the parent above.
        UVTagReaderView view = new UVTagReaderView(activity, 1);
        view.setHeightCenter(0.5f);
        view.setUVTagReaderListener(new UVTagReader.UVTagReaderListener() {
            public void showBadLightingConditions() {
                badLight = true;
            }

            public void onScanned(String result, byte[] frame, int width, int height, float[] colours) {
                scanned.add(result);
            }

            public float getLux() {
                return lux;
            }

            public void isPatchBeingAnalyzed(boolean found, boolean good) {
                detected.add(found);
            }
        });
        // Runs last in the setup, because Device.frame reads the view's camera field and would
        // have no camera to feed without it.
        view.onResume(activity);
    }

    /**
     * Returns only after the view's worker looper and then the main looper have run what the frame
     * posted, so the lists can be checked right after each call.
     */
    private void show(String image) {
        Device.frame(activity, new File("stubs/data/scan", image + ".png"));
    }

    @Test
    public void theMeanOfTwoFramesIsTheDoseAndTheDarkerPatchHasMore() {
        show("patch_lighter");
        show("patch_lighter");
        show("patch_darker");
        show("patch_darker");
        assertEquals(Arrays.asList(true, true, true, true), detected);
        // The first frame of each pair gives an empty result; the dose comes with the second frame
        // as the mean of the two.
        assertEquals("", scanned.get(0));
        assertEquals("", scanned.get(2));
        float lighter = Float.valueOf(scanned.get(1)), darker = Float.valueOf(scanned.get(3));
        // The two ranges are disjoint, so passing also proves the darker patch reads higher; the
        // message shows both values on failure.
        assertTrue(lighter + " < " + darker, lighter > 0.1f && lighter < 0.3f && darker > 0.55f && darker < 0.8f);
    }

    @Test
    public void noPatchInViewGivesNoResultAndAsksForLightOnlyWhenDark() {
        show("no_patch");
        assertEquals(Arrays.asList(false), detected);
        assertEquals(Arrays.asList(""), scanned);
        assertFalse(badLight);

        // Only the lux changes; the image is the same, so the warning can come only from the low
        // light.
        lux = 20;
        show("no_patch");
        assertTrue(badLight);
        // the warning pauses the scan
        show("no_patch");
        // Two entries: the first two frames were analysed, and the frame after the warning was
        // not.
        assertEquals(2, detected.size());
    }
}
