/*
 * Gson model for one product, holding its code, name, benefits, buy URL, the codes of a stronger
 * and a strongest product, and an image file name. Each field is a string read from the key in its
 * SerializedName annotation.
 */
package com.brisavel.uvpatch.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 *
 * A Product from the list of products provided in the product details file
 */

public class Product implements Serializable{

    @SerializedName("ProductCode") @Expose
    private String productCode;

    @SerializedName("Name")
    private String name;

    @SerializedName("Benefits")
    private String benefits;

    @SerializedName("BUYURL")
    private String buyUrl;

    @SerializedName("StrongerProduct")
    private String strongerProduct;

    @SerializedName("StrongestProduct")
    private String strongestProduct;

    @SerializedName("Filename") @Expose
    private String fileName;

    public String getProductCode() {
        return productCode;
    }

    public String getName() {
        return name;
    }

    public String getBenefits() {
        return benefits;
    }

    public String getBuyUrl() {
        return buyUrl;
    }

    public String getStrongerProduct() {
        return strongerProduct;
    }

    public String getStrongestProduct() {
        return strongestProduct;
    }

    /**
     * The getter is named getImage, but it returns the value of the Filename key.
     */
    public String getImage() { return fileName; }
}
