/*
 * Gson model for a product details document: a folder string read from images_folder, plus a list
 * of Product objects read from products.
 */
package com.brisavel.uvpatch.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 *  The product details file: images folder and list of products
 */
public class ProductDetails implements Serializable {
    @SerializedName("images_folder") @Expose
    private String images_folder;

    @SerializedName("products") @Expose
    private List<Product> productList;

    public String getImagesFolder() {
        return images_folder;
    }

    /**
     * Returns null when the products key is absent, because no default list is assigned.
     */
    public List<Product> getProductList() {
        return productList;
    }
}
