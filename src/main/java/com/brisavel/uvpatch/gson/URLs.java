/*
 * Gson model for the URL file, holding a buy link and a list of drawer links that each carry a
 * URL, title and tag name. getInstance reads a fixed file from the app's files directory as text,
 * passes it through SplashActivity.fixEncoding, and then parses it.
 */
package com.brisavel.uvpatch.gson;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.brisavel.uvpatch.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class URLs implements Serializable {

    public static class DrawerLink {
        private String url;
        private String title;

        /**
         * Defaults to the empty string. DrawerLink has an implicit no-argument constructor, so
         * Gson runs this initializer and keeps the empty string when tag_name is absent.
         */
        @SerializedName("tag_name")
        private String tagName="";

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        public String getTag() {
            return tagName;
        }
    }


    @SerializedName("buy_link")
    private String buyLink;

    @SerializedName("drawer_links")
    private List<DrawerLink> drawerLinks;


    public List<DrawerLink> getDrawerLinks() {
        return drawerLinks;
    }

    public String getBuyLink() {
        return buyLink;
    }

    public static URLs getInstance(Context context) throws IOException {
            // The file name is fixed here, whereas RootJSON gets its file name from
            // SplashActivity.
            File f = new File(context.getFilesDir(), "/UVPatch/JSON/urlsFiles.json");
            Gson g = new Gson();
            String json = SplashActivity.fixEncoding(SplashActivity.readFileAsString(f.getAbsolutePath()));
            return g.fromJson(json, URLs.class);
    }
}
