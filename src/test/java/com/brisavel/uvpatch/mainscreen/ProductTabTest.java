/*
 * Tests the product tab using content files placed where the splash screen would cache them.
 * content() copies stub JSON files and one product image from stubs/data/content into UVPatch/JSON
 * and UVPatch/Products under the files directory, and it can replace the product reference table
 * with given JSON. Three tests open the home screen and read the product tab's views. The last one
 * calls ProductDecisionTree directly to check which reference row is chosen for a UV index and a
 * profile.
 */
package com.brisavel.uvpatch.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.WebActivity;
import com.brisavel.uvpatch.gson.Product;
import com.brisavel.uvpatch.mainscreen.product.HowToKeepItFullFragment;
import com.brisavel.uvpatch.mainscreen.product.ProductDecisionTree;
import com.brisavel.uvpatch.mainscreen.product.ProductFragment;
import com.brisavel.uvpatch.objects.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** J13: the product tab recommends a body and a face product from the content's decision tree, or how to keep the heart full. */
@RunWith(RobolectricTestRunner.class)
public class ProductTabTest {

    /** What the splash screen caches from the content server, with the given product reference. */
    private static Context content(String reference) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The two cache folders the tab reads from: JSON data and product images.
        File json = new File(app.getFilesDir(), "UVPatch/JSON"), images = new File(app.getFilesDir(), "UVPatch/Products");
        json.mkdirs();
        images.mkdirs();
        // A relative path, resolved against the working directory the tests run in.
        File served = new File("stubs/data/content");
        Files.copy(new File(served, "en/products_details.json").toPath(), new File(json, "products_details.json").toPath());
        Files.copy(new File(served, "en/urlsFiles.json").toPath(), new File(json, "urlsFiles.json").toPath());
        Files.copy(new File(served, "img/products/p01.png").toPath(), new File(images, "p01.png").toPath());
        // With no reference given, the stub's shared reference table is copied. Otherwise the
        // given JSON text is written as UTF-8.
        if (reference == null) Files.copy(new File(served, "common/products_reference.json").toPath(), new File(json, "products_reference.json").toPath());
        else Files.write(new File(json, "products_reference.json").toPath(), reference.getBytes("UTF-8"));
        return app;
    }

    @Test
    public void theTabPagesTheBodyAndFaceProductsWithTheirImageAndBuyLink() throws Exception {
        content(null);
        UserActivity activity = HomeScreen.open(HomeScreen.profile(0));

        assertTrue(HomeScreen.tap(activity, R.id.bar_product) instanceof ProductFragment);
        ViewPager pages = (ViewPager) activity.findViewById(R.id.view_pager);
        // One page for the body product and one for the face product, in that order.
        assertEquals(2, pages.getAdapter().getCount());
        // UV index 0, phototype 2, cream, over 1: P01 on the body, P09 on the face
        assertEquals("BODY", ((TextView) pages.getChildAt(0).findViewById(R.id.place_text)).getText().toString());
        assertEquals("Body milk SPF 15", ((TextView) pages.getChildAt(0).findViewById(R.id.product_title)).getText().toString());
        // The drawable comes from the copied p01.png.
        assertNotNull(((ImageView) pages.getChildAt(0).findViewById(R.id.product_IV)).getDrawable());
        assertEquals("FACE", ((TextView) pages.getChildAt(1).findViewById(R.id.place_text)).getText().toString());

        pages.getChildAt(0).findViewById(R.id.buy).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The buy link is passed on as stored, with its {{base}} placeholder still in it.
        assertEquals("{{base}}pages/buy.html", web.getStringExtra(WebActivity.URI_KEY));
    }

    @Test
    public void aProductMissingFromTheDetailsLeavesItsPageEmpty() throws Exception {
        // A single reference row whose face code P99 does not exist in the product details.
        content("[{\"UVIndex\":0,\"Phototype\":2,\"MaxAgeIndex\":2,\"SkinType\":\"\",\"Texture\":\"Cream\",\"ProductBody\":\"P01\",\"ProductFace\":\"P99\"}]");
        UserActivity activity = HomeScreen.open(HomeScreen.profile(0));

        assertTrue(HomeScreen.tap(activity, R.id.bar_product) instanceof ProductFragment);
        ViewPager pages = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals("Body milk SPF 15", ((TextView) pages.getChildAt(0).findViewById(R.id.product_title)).getText().toString());
        // The body page still fills in, and the face page's title stays empty.
        assertEquals("", ((TextView) pages.getChildAt(1).findViewById(R.id.product_title)).getText().toString());
    }

    @Test
    public void withoutAnAgeTheTabTellsHowToKeepTheHeartFullAndEachIconOpensItsTip() throws Exception {
        content(null);
        UserProfile profile = HomeScreen.profile(0);
        // The age index is set to 0 and saved before the home screen opens, so the tab shows the
        // keep-it-full page instead of products.
        profile.setAgeIndex(0);
        profile.saveProfile(RuntimeEnvironment.getApplication());
        UserActivity activity = HomeScreen.open(profile);

        assertTrue(HomeScreen.tap(activity, R.id.bar_product) instanceof HowToKeepItFullFragment);
        activity.findViewById(R.id.protection1_IV).performClick();
        HomeScreen.idle(1);
        // The tip dialog is found under the "NEW_SCAN" tag, the same tag the alarm tab test looks
        // for.
        android.app.DialogFragment tip = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("NEW_SCAN");
        assertEquals(activity.getString(R.string.safety_tip1),
                ((TextView) tip.getDialog().findViewById(R.id.text_tip)).getText().toString());
    }

    @Test
    public void theFirstReferenceOfTheUVPhototypeTextureSkinTypeAndAgeBandIsChosen() throws Exception {
        // All three rows are for UV index 3, phototype 2 and Cream. They differ in MaxAgeIndex,
        // skin type and the products they name.
        Context app = content("["
                + "{\"UVIndex\":3,\"Phototype\":2,\"MaxAgeIndex\":1,\"SkinType\":\"\",\"Texture\":\"Cream\",\"ProductBody\":\"P06\",\"ProductFace\":\"P10\"},"
                + "{\"UVIndex\":3,\"Phototype\":2,\"MaxAgeIndex\":2,\"SkinType\":\"dry\",\"Texture\":\"Cream\",\"ProductBody\":\"P02\",\"ProductFace\":\"P08\"},"
                + "{\"UVIndex\":3,\"Phototype\":2,\"MaxAgeIndex\":2,\"SkinType\":\"\",\"Texture\":\"Cream\",\"ProductBody\":\"P01\",\"ProductFace\":\"P09\"}]");
        ProductDecisionTree tree = new ProductDecisionTree().init(app);
        UserProfile profile = HomeScreen.profile(0);

        // With age index 6 and normal skin, the first row is skipped, and so is the dry-only
        // second row. The third row, with an empty skin type, matches.
        assertEquals("P01 P09", codes(tree.getProductReference(app, profile, 3)));
        profile.setSkinType(UserProfile.DRY);
        // With dry skin the second row now matches too, and it wins because it comes before the
        // third.
        assertEquals("P02 P08", codes(tree.getProductReference(app, profile, 3)));
        // a MaxAgeIndex of 1 is for age band 1 only
        profile.setAgeIndex(1);
        // With age band 1 the first row matches, ahead of the other two.
        assertEquals("P06 P10", codes(tree.getProductReference(app, profile, 3)));
        // No row has UV index 4, so the result is null.
        assertNull(tree.getProductReference(app, profile, 4));
        profile.setFavourite_protection_texture(1);
        // HomeScreen.profile uses texture 0 for cream; texture 1 matches no row, so again the
        // result is null.
        assertNull(tree.getProductReference(app, profile, 3));
    }

    private static String codes(Product[] products) {
        // Expects an array of at least two products, body first and face second.
        return products[0].getProductCode() + " " + products[1].getProductCode();
    }
}
