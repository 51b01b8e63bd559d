/*
 * Shows a screen built in code with a label, an editable field holding a device identifier, and a
 * button that shares the field's text by mail. The id is refilled on every onResume. A non-empty
 * value saved in private preferences wins; otherwise the id comes from DeviceInfo after
 * DeviceInfo.retrieveInfo has run. onResume and onClick both use idTextView, so they rely on
 * onCreate having created it first.
 */
package com.fenbenor.pritatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.fenbenor.pritatix.utils.DeviceInfo;

public class PritatixDeviceIdActivity extends Activity implements OnClickListener {

    /**
     * Created in onCreate, then written in onResume and read in onClick.
     */
    private EditText idTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sizes are given in dp and multiplied by screen density to get pixels. At density 2.0,
        // the 16 dp horizontal padding becomes 32 px. The int cast truncates, so density 1.33
        // turns 10 dp into 13 px.
        final float DENSITY = getResources().getDisplayMetrics().density;
        final int HORIZONTAL_PADDING = (int) (16 * getResources().getDisplayMetrics().density);
        final int VERTICAL_PADDING = (int) (10 * DENSITY);

        LinearLayout root = new LinearLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING, 0);
        root.setBackgroundColor(Color.WHITE);

        TextView labelTextView = new TextView(this);
        LayoutParams labelTextViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelTextViewLayoutParams.topMargin = (int) (14 * DENSITY);
        labelTextView.setLayoutParams(labelTextViewLayoutParams);
        labelTextView.setText("Votre identifiant est le suivant :");
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        labelTextView.setTypeface(labelTextView.getTypeface(), Typeface.BOLD);

        idTextView = new EditText(this);
        LayoutParams idTextViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        idTextViewLayoutParams.topMargin = (int) (20 * DENSITY);
        idTextView.setLayoutParams(idTextViewLayoutParams);

        Button mailButton = new Button(this);
        LayoutParams mailButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mailButtonLayoutParams.topMargin = (int) (50 * DENSITY);
        // In a vertical LinearLayout, this gravity centres only the button horizontally while the
        // label and field span the full width.
        mailButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mailButton.setLayoutParams(mailButtonLayoutParams);
        final int BUTTON_HORIZONTAL_PADDING = (int) (24 * getResources().getDisplayMetrics().density);
        mailButton.setPadding(BUTTON_HORIZONTAL_PADDING, 0, BUTTON_HORIZONTAL_PADDING, 0);
        mailButton.setText("Envoyer par mail");
        mailButton.setOnClickListener(this);

        root.addView(labelTextView);
        root.addView(idTextView);
        root.addView(mailButton);
 
        
        setContentView(root);
    }


	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs before the fallback DeviceInfo.getDeviceId() is read below.
		DeviceInfo.retrieveInfo(this);
		// Reads key device_save from the private file android_ps_s, with an empty string when the
		// key is absent.
		SharedPreferences prefs = this.getSharedPreferences("android_ps_s", Context.MODE_PRIVATE);
		final String deviceIdFromPreference =prefs.getString("device_save" , "");
		// An empty saved value counts as missing, so DeviceInfo's id is shown instead. Because
		// this runs on every resume, any unsent edit in the field is replaced.
		String deviceId = (deviceIdFromPreference!=null && !deviceIdFromPreference.equals("") )?deviceIdFromPreference:DeviceInfo.getDeviceId();
		idTextView.setText(deviceId);
	}

	@Override
	public void onClick(View v) {
		
		// ACTION_SEND with type message/rfc822 lets the chooser offer apps that accept mail-type
		// content.
		Intent i = new Intent(Intent.ACTION_SEND);
        // The body is the id shown in the field, as the user may have edited it.
        i.putExtra(Intent.EXTRA_TEXT, idTextView.getText().toString());
        i.putExtra(Intent.EXTRA_SUBJECT, "Identifiant Pritatix");
        i.setType("message/rfc822");
        // A null title leaves the chooser with the system's default title.
        startActivity(Intent.createChooser(i, null));
	}
}
