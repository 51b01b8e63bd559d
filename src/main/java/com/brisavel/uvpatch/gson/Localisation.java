/*
 * Gson model for one localisation entry, holding four plain strings read from the JSON keys urls,
 * translations, product_reference and product_details.
 */
package com.brisavel.uvpatch.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Localisation implements Serializable {

    @SerializedName("urls")
    @Expose
    private String urls;

    @SerializedName("translations")
    @Expose
    private String translations;

    @SerializedName("product_reference")
    @Expose
    private String productReference;

    @SerializedName("product_details")
    @Expose
    private String productDetailsJson;

    public String getUrls() {
        return urls;
    }

    /**
     * Returns whatever string was read from the translations key.
     */
    public String getTranslationsUrl() {
        return translations;
    }

    public String getProductReference() {
        return productReference;
    }

    /**
     * The product_details value is kept as a raw string and is not parsed into a ProductDetails
     * object here.
     */
    public String getProductDetailsJson() {
        return productDetailsJson;
    }

}
