/*
 * Pairs a result string with an array of colour values.
 */
package com.brisavel.uvpatchlib;

public class Result {
    public float[] colours;


    public String resultString;

    public Result(String resultString, float[] colours) {
        this.resultString = resultString;
        this.colours = colours;
    }
}
