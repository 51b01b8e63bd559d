/*
 * An empty Fragment subclass; it adds no fields or methods.
 */
package com.brisavel.uvpatch.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
