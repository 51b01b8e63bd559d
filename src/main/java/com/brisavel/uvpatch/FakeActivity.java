/*
 * Adds nothing to BaseActivity; overrideDefaultNFCApp enables or disables this component.
 */
package com.brisavel.uvpatch;

public class FakeActivity extends BaseActivity {
}
