/*
 * Runs the splash screen against a local ContentServer that serves the stub content folder; setUp
 * stores the server's address as content_url in the "servers" preferences before each test.
 * launch() builds the splash, then idles the main looper and sleeps in turns until the app starts
 * another activity, and returns that activity's class name, so each test can see which screen the
 * app chose. The tests then check the JSON files cached under the files folder and the
 * "Localisation" preferences timeBoundary and locale. BaseActivity.queue,
 * UVApplication.localisations and the default Locale are static and outlive a single test, so
 * setUp resets them; tearDown stops the server and sets the locale back to US.
 */
package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.register.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import host.ContentServer;

/** J1 (content fetched and cached, then registration or home) and J20 (translations, locale change). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * One day in milliseconds, 86,400,000. The trailing L makes the last multiplication long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final ContentServer content = new ContentServer(new File("stubs/data/content"));
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is already stored when the splash reads
        // it.
        app.getSharedPreferences("servers", 0).edit().putString("content_url", content.start()).commit();
        // With these permissions granted, the app's permission checks pass under Robolectric.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA);
        BaseActivity.queue = null;
        UVApplication.localisations.clear();
        // The locale tests change the default locale, so each test starts in US, which resolves to
        // en_us.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        content.stop();
        Locale.setDefault(Locale.US);
    }

    /** The splash keeps its times as minutes of the machine's clock (java.util's, which Robolectric leaves alone). */
    private static String minute(long millis) {
        // The fields are fixed width and run from year down to minute, so String.compareTo orders
        // these strings the same way as the times they show. The format uses the default time
        // zone.
        return new SimpleDateFormat("yyyy:MM:dd:HH:mm").format(new Date(millis));
    }

    /** Launches the splash and runs the app until it starts its next screen. */
    private String launch() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Up to 200 rounds with a 25 ms sleep each, about 5 seconds. The sleeps let background
        // fetches finish, and each idle runs whatever they posted to the main thread.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next.getComponent().getClassName();
            Thread.sleep(25);
        }
        // Returned when no activity was started within the rounds.
        return "the splash";
    }

    private String cached(String name) throws Exception {
        // Plain string concatenation, so JSON_DIR must carry its own path separators.
        return SplashActivity.readFileAsString(app.getFilesDir() + SplashActivity.JSON_DIR + name);
    }

    private SharedPreferences localisation() {
        return app.getSharedPreferences("Localisation", 0);
    }

    @Test
    public void firstLaunchCachesTheContentAndASecondStartThatDayUsesIt() throws Exception {
        // The boundary written at this launch must fall between one day after the launch began and
        // one day after it ended. For example, a launch from 10:00:20 to 10:00:40 must store the
        // next day's 10:00.
        long before = new Date().getTime() + DAY;
        assertEquals(RegisterActivity.class.getName(), launch());
        String boundary = localisation().getString("timeBoundary", "");
        assertTrue(boundary, boundary.compareTo(minute(before)) >= 0 && boundary.compareTo(minute(new Date().getTime() + DAY)) <= 0);
        File images = new File(app.getFilesDir(), SplashActivity.PRODUCT_IMAGE_FOLDER);
        // Product images can still be downloading after the next screen has started, so this waits
        // up to about 5 seconds for all 11 files.
        for (int i = 0; i < 200 && (images.list() == null || images.list().length < 11); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(11, images.list().length);
        // The listing is compared as a set because File.list() returns names in no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("rootCN.json", "translations.json", "urlsFiles.json",
                "products_details.json", "products_reference.json")),
                new HashSet<>(Arrays.asList(new File(app.getFilesDir() + SplashActivity.JSON_DIR).list())));
        assertEquals("en_us", localisation().getString("locale", ""));

        // a profile exists, the server is gone, and it is before the boundary: home opens from the cache
        new UserProfile(0).saveProfile(app);
        // With the server stopped, reaching home shows that this launch read only the cached
        // files, and the unchanged boundary shows it fetched nothing.
        content.stop();
        assertEquals(UserActivity.class.getName(), launch());
        assertEquals(boundary, localisation().getString("timeBoundary", ""));
        // Restarted so that tearDown stops a running server, as in the other tests.
        content.start();
    }

    @Test
    public void theCacheIsFetchedAgainFromItsBoundary() throws Exception {
        launch();
        // Overwriting the translations with an empty array makes a refetch visible: the LEGAL_URL
        // key only comes back if the file was downloaded again.
        Files.write(new File(app.getFilesDir() + SplashActivity.JSON_DIR + "translations.json").toPath(), "[]".getBytes());
        // the boundary is this minute: the cache is over
        localisation().edit().putString("timeBoundary", minute(new Date().getTime())).commit();
        assertEquals(RegisterActivity.class.getName(), launch());
        assertTrue(cached("translations.json"), cached("translations.json").contains("LEGAL_URL"));
        // A fresh fetch must move the boundary past the current minute.
        assertTrue(localisation().getString("timeBoundary", "").compareTo(minute(new Date().getTime())) > 0);
    }

    /** A root file that is not JSON (a sign-in page in its place) leaves the splash up, at this start and the next. */
    @Test
    public void aRootFileThatIsNotJsonLeavesTheSplashUp() throws Exception {
        // A temporary folder that holds only the root file, with an HTML page as its content.
        File portal = Files.createTempDirectory("portal").toFile();
        Files.write(new File(portal, SplashActivity.getRootJson()).toPath(), "<html><body>Sign in</body></html>".getBytes());
        ContentServer server = new ContentServer(portal);
        app.getSharedPreferences("servers", 0).edit().putString("content_url", server.start()).commit();
        try {
            assertEquals("the splash", launch());
            assertEquals("the splash", launch());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theLocalisationIsPickedByLanguageAndCountryThenLanguageThenTheDefault() throws Exception {
        // Each row holds the language, the country, the expected stored locale key and the
        // expected definition of "Hello". fr_CA still gets French text, de_DE gets the English
        // default, and the stored key is always language and country in lower case.
        String[][] cases = {{"fr", "FR", "fr_fr", "Bonjour"}, {"fr", "CA", "fr_ca", "Bonjour"}, {"de", "DE", "de_de", "Hello"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            assertEquals(RegisterActivity.class.getName(), launch());
            assertEquals(c[2], localisation().getString("locale", ""));
            // Matches the exact spacing of the entry in the cached translations file.
            assertTrue(c[2], cached("translations.json").contains("\"Hello\", \"definition\": \"" + c[3] + "\""));
        }
    }

    @Test
    public void aLocaleChangeRestartsAtTheSplashWhichAppliesTheNewTranslations() throws Exception {
        launch();
        // Inflating tandc with the app theme shows the text the layout's view takes from the
        // translations currently loaded.
        ViewGroup terms = (ViewGroup) LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.tandc, null);
        assertEquals("Read the terms and conditions", ((TextView) terms.findViewById(R.id.tandc_text)).getText().toString());

        Locale.setDefault(Locale.FRANCE);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Idling delivers the broadcast to its receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly these two, so the restarted splash runs in a new task that
        // replaces the old stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        assertEquals(RegisterActivity.class.getName(), launch());
        terms = (ViewGroup) LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.tandc, null);
        assertEquals("Lire les conditions d'utilisation", ((TextView) terms.findViewById(R.id.tandc_text)).getText().toString());
        // The English "Hello" must be gone from the values, so the old entries are not kept next
        // to the French ones.
        assertFalse(UVApplication.localisations.containsValue("Hello"));
    }
}
