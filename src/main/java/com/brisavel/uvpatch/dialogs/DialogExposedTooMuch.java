/*
 * Shows a warning dialog on behalf of a ProfileFragment, addressed by name to the given profile.
 * Each of the four protection icons sends its own drawable and a matching safety-tip string back
 * to the fragment's showSafetyTip. The close icon dismisses the dialog. prepare() must be called
 * before show() so the layout, listeners and personalised text exist when the root view fades in.
 */
package com.brisavel.uvpatch.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.github.florent37.viewanimator.ViewAnimator;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.fragments.ProfileFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CustomTextView;

public class DialogExposedTooMuch extends Dialog {

	/**
	 * Used both as the host for safety tips and as the source of their localised strings.
	 */
	ProfileFragment profileFragment;

	public DialogExposedTooMuch(ProfileFragment profileFragment) {
		// The fragment must already be attached to an activity here, since its activity becomes
		// the dialog's context.
		super(profileFragment.getActivity());
		this.profileFragment = profileFragment;
	}

	public void prepare(UserProfile userProfile) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_exposed_too_much);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		findViewById(R.id.close_IV).setOnClickListener(clickListener);
		findViewById(R.id.protection1_IV).setOnClickListener(clickListener);
		findViewById(R.id.protection2_IV).setOnClickListener(clickListener);
		findViewById(R.id.protection3_IV).setOnClickListener(clickListener);
		findViewById(R.id.protection4_IV).setOnClickListener(clickListener);
		
		CustomTextView be_careful_user_TV = (CustomTextView) findViewById(R.id.be_careful_user_TV);
		
		// The layout's own text acts as the format pattern, so a %s placeholder in it is replaced
		// by the profile name.
		be_careful_user_TV.setText(String.format(be_careful_user_TV.getText().toString(), userProfile.getName()));
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.close_IV:
				DialogExposedTooMuch.this.dismiss();
				break;
			case R.id.protection1_IV:
				// The icon's current drawable is handed on as-is, so the tip shows the same image
				// that was tapped, and the dialog stays open behind it.
				DialogExposedTooMuch.this.profileFragment.showSafetyTip(((ImageView) v).getDrawable(), DialogExposedTooMuch.this.profileFragment.getString(R.string.safety_tip1));
				break;
			case R.id.protection2_IV:
				DialogExposedTooMuch.this.profileFragment.showSafetyTip(((ImageView) v).getDrawable(), DialogExposedTooMuch.this.profileFragment.getString(R.string.safety_tip2));
				break;
			case R.id.protection3_IV:
				DialogExposedTooMuch.this.profileFragment.showSafetyTip(((ImageView) v).getDrawable(), DialogExposedTooMuch.this.profileFragment.getString(R.string.safety_tip3));
				break;
			case R.id.protection4_IV:
				DialogExposedTooMuch.this.profileFragment.showSafetyTip(((ImageView) v).getDrawable(), DialogExposedTooMuch.this.profileFragment.getString(R.string.safety_tip4));
			default:
				break;
			}

		}
	};

	@Override
	public void show() {
		super.show();
		
		ViewAnimator.animate(findViewById(R.id.root)).alpha(0, 1).descelerate().duration(500).start();
	}
}
