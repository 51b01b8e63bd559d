/*
 * Installs a test Application that writes three profile files into the top of the files folder
 * before the real start-up runs, so the app's start-up step finds them. The test then checks,
 * through UserProfile, which profiles were moved, under which index, and which older files are
 * left in place.
 */
package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brisavel.uvpatch.objects.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import host.HostApplication;

/** J25: profiles an older version kept at the top of the files folder are moved into the profiles folder at start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UVApplicationTest.OverAnOlderVersion.class)
public class UVApplicationTest {

    /** The app installed over an older version, which left these profile files before the application starts. */
    public static class OverAnOlderVersion extends HostApplication {
        @Override
        public void onCreate() {
            // The file numbers are 0, 1 and 3, and the index fields inside are 0, 3 and 5. Number
            // 2 is missing, so the move is expected to stop after profile1. The test expects the
            // lower-case names to be read back capitalised.
            older("profile0.loreal", "{\"name\":\"ann\",\"index\":0}");
            older("profile1.loreal", "{\"name\":\"ben\",\"index\":3}");
            older("profile3.loreal", "{\"name\":\"cy\",\"index\":5}");
            // The files are written before super.onCreate(), because the move happens during the
            // application's own start-up.
            super.onCreate();
        }

        private void older(String name, String json) {
            try (FileWriter writer = new FileWriter(new File(getFilesDir(), name))) {
                writer.write(json);
            } catch (IOException e) {
                // onCreate() cannot throw IOException, so the failure is wrapped in an unchecked
                // exception and the test run fails at once.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void olderProfilesAreMovedUnderTheirOwnIndexUpToTheFirstGap() {
        Application app = RuntimeEnvironment.getApplication();
        // Only profile0 and profile1 are moved. Each goes under the index written inside it, 0 and
        // 3, not its file number, which is why Ben is at index 3.
        assertEquals(2, UserProfile.getNumberOfProfiles(app));
        assertEquals("Ann", UserProfile.getUserProfileByIndex(app, 0).getName());
        assertEquals("Ben", UserProfile.getUserProfileByIndex(app, 3).getName());
        assertFalse(new File(app.getFilesDir(), "profile0.loreal").exists());
        assertFalse(new File(app.getFilesDir(), "profile1.loreal").exists());
        assertTrue(new File(app.getFilesDir(), "profile3.loreal").exists());
    }
}
