/*
 * Shows a screen that waits for one NFC tag and hands its text back to the caller as the "NFC_id"
 * extra, or cancels. onCreate builds the reader helper. onResume and onPause start and stop it, so
 * tags are read only while the screen is in front. onNewIntent receives the tag. Back is ignored,
 * so only the skip label or a tag closes the screen.
 */
package com.brisavel.uvpatch;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.brisavel.uvpatchlib.NFCUtils;

public class NFCCheckActivity extends BaseActivity
{

	NFCUtils nfcUtils;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_nfc);

		findViewById(R.id.skip_TV).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		nfcUtils = new NFCUtils( this);

	}


	@Override
	protected void onResume() {
		super.onResume();

		if ( nfcUtils != null )
			nfcUtils.startNFC();
	}


	@Override
	protected void onPause() {
		super.onPause();

		if ( nfcUtils != null )
			nfcUtils.stopNFC();

	}

	@Override
	public void onBackPressed()
	{
		//do nothing
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);


		if( intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)
				|| intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) )
		{
			final NFCUtils.NFCResponse response;
			response = NFCUtils.readIntentFromNFC(intent);

			// The tag is accepted only when its text contains "application" exactly and "uvpatch"
			// in any letter case. A null response or null text cancels. The screen closes after
			// the first tag either way.
			if ( response != null && response.text != null && response.text.contains("application") && response.text.toLowerCase().contains("uvpatch") )
			{
				Bundle bundle = new Bundle();
				bundle.putString("NFC_id", response.text);
				getIntent().putExtras(bundle);

				setResult(RESULT_OK, getIntent());

			}
			else
			{
				setResult(RESULT_CANCELED);
			}

			finish();
		}
	}

}
