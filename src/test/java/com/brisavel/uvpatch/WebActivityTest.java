/*
 * Checks that links on the home screen's drawer and the terms text on the registration screen each
 * start WebActivity with the expected address. A urlsFiles.json built from the stub, with the
 * {{base}} placeholder filled in, is written into the files folder before home opens. page() takes
 * the next started intent, starts WebActivity with it through Home, and reads the URL its WebView
 * was last asked to load. Home.close() runs after each test.
 */
package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brisavel.uvpatch.register.RegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;


/** The drawer's links and the terms of use open their pages in WebActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @After
    public void close() {
        Home.close();
    }

    /**
     * Nothing is served at this address. Only the URL handed to the shadow WebView is compared, so
     * no page is ever fetched.
     */
    private static final String BASE = "http://127.0.0.1:8/";

    /** The page WebActivity shows for the activity that asked for it. */
    private String page(android.app.Activity from) {
        // Takes the most recent started intent and fails if it does not target WebActivity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Home.start(WebActivity.class, intent).get();
        return shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void theDrawerLinksOfTheUrlsFileAndTheTermsOpenTheirPages() throws Exception {
        Home.weather();
        File urls = new File(RuntimeEnvironment.getApplication().getFilesDir(), "UVPatch/JSON/urlsFiles.json");
        urls.getParentFile().mkdirs();
        // The stub is read as UTF-8, and every {{base}} is replaced with BASE, so the expected
        // URLs are known exactly.
        Files.write(urls.toPath(), new String(Files.readAllBytes(new File("stubs/data/content/en/urlsFiles.json").toPath()), "UTF-8")
                .replace("{{base}}", BASE).getBytes("UTF-8"));
        Home.profile(0, "Alice", 1, 40);
        UserActivity home = Home.open().get();

        ViewGroup links = (ViewGroup) home.findViewById(R.id.links_container);
        // The children are checked by position: child 1 carries the tips link, child 2 must be
        // visible and child 3 invisible, as laid out from the urls file.
        assertEquals("Sun safety tips", ((TextView) links.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, links.getChildAt(2).getVisibility());
        assertEquals(View.INVISIBLE, links.getChildAt(3).getVisibility());
        links.getChildAt(1).performClick();
        assertEquals(BASE + "pages/tips.html", page(home));

        // LEGAL_URL is put straight into the localisations map, so the terms link has an address
        // without going through the splash.
        UVApplication.localisations.put("LEGAL_URL", BASE + "pages/terms.html");
        RegisterActivity register = Home.start(RegisterActivity.class, null).get();
        Home.run(2000);
        register.findViewById(R.id.tandc_text).performClick();
        assertEquals(BASE + "pages/terms.html", page(register));
    }
}
