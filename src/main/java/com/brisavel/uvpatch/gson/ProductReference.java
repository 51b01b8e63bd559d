/*
 * Gson model for one row of product reference data. Each row is keyed by UV index, phototype and
 * an optional maximum age index, and carries a UV comment, skin type, texture, and face and body
 * product values. Unlike the other models it has setters, and it does not implement Serializable.
 */
package com.brisavel.uvpatch.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 *
 * An entry of the product reference file
 */

public class ProductReference {

    @SerializedName("UVIndex") @Expose
    private int UVIndex;

    @SerializedName("UVcomment") @Expose
    private String UVcomment;

    @SerializedName("Phototype") @Expose
    private int Phototype;

    /**
     * MaxAgeIndex is a boxed Integer, so a missing or null JSON value stays null. The int fields
     * UVIndex and Phototype fall back to 0 instead.
     */
    @SerializedName("MaxAgeIndex") @Expose
    private Integer MaxAgeIndex;

    @SerializedName("SkinType") @Expose
    private String SkinType;

    @SerializedName("Texture") @Expose
    private String Texture;

    @SerializedName("ProductBody") @Expose
    private String ProductBody;

    @SerializedName("ProductFace") @Expose
    private String ProductFace;

    public int getUVIndex() {
        return UVIndex;
    }

    /**
     * Takes an Integer but stores it in an int, so passing null throws a NullPointerException
     * during unboxing.
     */
    public void setUVIndex(Integer UVIndex) {
        this.UVIndex = UVIndex;
    }

    public String getUVcomment() { return UVcomment; }

    public void setUVcomment(String uvComment) { this.UVcomment = uvComment; }

    public int getPhototype() {
        return Phototype;
    }

    /**
     * As with setUVIndex, a null argument fails during unboxing into the int field.
     */
    public void setPhototype(Integer phototype) {
        this.Phototype = phototype;
    }

    /**
     * May return null when the value was absent, so callers must check before unboxing it to an
     * int.
     */
    public Integer getMaxAgeIndex() {
        return MaxAgeIndex;
    }

    public void setMaxAgeIndex(Integer maxAgeIndex) {
        this.MaxAgeIndex = maxAgeIndex;
    }

    public String getSkinType() {
        return SkinType;
    }

    public void setSkinType(String skinType) {
        this.SkinType = skinType;
    }

    public String getTexture() {
        return Texture;
    }

    public void setTexture(String texture) {
        this.Texture = texture;
    }

    public String getProductFace() {
        return ProductFace;
    }

    public void setProductFace(String productFace) {
        this.ProductFace = productFace;
    }

    public String getProductBody() {
        return ProductBody;
    }

    public void setProductBody(String productBody) {
        this.ProductBody = productBody;
    }

}
