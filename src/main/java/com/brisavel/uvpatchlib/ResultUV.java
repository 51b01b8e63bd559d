/*
 * Plain data holder with public fields and no constructor or methods.
 */
package com.brisavel.uvpatchlib;

public class ResultUV {
    public float[] coloursArray;

    public float lookupValue;
    public float[] result;

    public byte[] frameByteArray;
}
