/*
 * Gson model for one translation entry: a term paired with its definition, both read as strings.
 */
package com.brisavel.uvpatch.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A translation entry: a term and its definition
 */
public class Translations implements Serializable{

    @SerializedName("term") @Expose
    private String term;

    @SerializedName("definition") @Expose
    private String definition;

    public String getTerm() {
        return term;
    }

    public String getDefinition() {
        return definition;
    }
}
