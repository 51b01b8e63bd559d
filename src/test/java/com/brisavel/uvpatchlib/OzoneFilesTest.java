/*
 * Serves the files under stubs/data/content from a local ContentServer and points the app's
 * content_url preference at it. It then checks that UVTagReader downloads the ozone files, records
 * the download day and reads a value for a position.
 */
package com.brisavel.uvpatchlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import host.ContentServer;

/** The daily ozone files: downloaded from the content server, then read for a position. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OzoneFilesTest {

    @Test
    public void todaysFileGivesTheOzoneOfTheNearestGridPoint() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/data/content"));
        // The preference is written before any download so the reader fetches from this server;
        // commit writes it at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("servers", Context.MODE_PRIVATE).edit()
                .putString("content_url", server.start()).commit();
        try {
            assertEquals(UVTagReader.Utils.NEVER_DOWNLOADED, UVTagReader.Utils.daysSinceLastDownload());
            assertTrue(UVTagReader.Utils.downloadOzoneFiles());
            UVTagReader.Utils.saveLastDownload();
            assertEquals(0, UVTagReader.Utils.daysSinceLastDownload());
            // Paris is nearest to the 60N 0E point of ozone_0.dat
            assertEquals(341f, UVTagReader.getOzoneValue(48.85f, 2.35f), 0);
            assertEquals("ozone_0.dat", UVTagReader.getLastOzoneFileUsed());
        } finally {
            server.stop();
        }
    }
}
