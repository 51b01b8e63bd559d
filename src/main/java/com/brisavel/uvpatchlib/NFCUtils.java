package com.brisavel.uvpatchlib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * <p/>
 * Pritatix NFC Utils to read/write datas to NFC tag
 * Use it if you don't understand anything about NFC
 */
public class NFCUtils {

    private Activity mActivity;
    private PendingIntent mPendingIntent;
    private NfcAdapter mAdapter;
    private boolean NFCEnabled = false;

    public NFCUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * You must call startNFC in your onResume method
     * if it return true,
     * the system is ready and you can read the
     * result of the NFC in your onNewIntent
     * @return if the system is ready to read NFC or not
     * @see #readIntentFromNFC(Intent) method to read
     */
    public boolean startNFC() {
        boolean ret = false;
        mAdapter = NfcAdapter.getDefaultAdapter(mActivity);

        if (mAdapter == null) {
            //the device does not support NFC
            NFCEnabled = false;
        } else {
            // SINGLE_TOP sends tag intents to the running instance's onNewIntent instead of
            // starting a new copy of this activity.
            mPendingIntent = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            NFCEnabled = true;
            // Runs only when an adapter exists, so NFCEnabled being true means mAdapter and
            // mPendingIntent are set.
            enableForegroundMode();
            ret = true;
        }
        return ret;
    }

    /**
     * @return if the NFC is enabled or not
     */
    public boolean isNFCEnabled() {
        return NFCEnabled;
    }

    /**
     * Only needed if you catch onNewIntent without using nfcUtils.startNFC()
     */
    public void enableForegroundMode() {
        // Needs startNFC to have returned true first. Otherwise the adapter and pending intent are
        // null.
        enableForegroundMode(mActivity, mAdapter, mPendingIntent);
    }

    /**
     * Call it to stop the NFC system
     * Optional in your onPause method
     */
    public void onPause() {
        // NFCEnabled is only true after startNFC found an adapter, so the adapter is non-null
        // here.
        if (NFCEnabled) {
            disableForegroundMode(mActivity, mAdapter);
        }
    }

    /**
     * Only call it if you have not use startNFC or if nfcUtils.onPause has not be called
     */
    public void stopNFC() {
        if (mAdapter != null) {
            if (NFCEnabled) {
                disableForegroundMode(mActivity, mAdapter);
            }
        } else {
            mAdapter = NfcAdapter.getDefaultAdapter(mActivity);
            mAdapter = mAdapter != null ? null : mAdapter;
        }
        NFCEnabled = false;
    }


    /**
     * Helper method to activated the intent detection by NFC
     * @param activity current activity
     * @param adapter NFCAdapter
     * @param pendingIntent PendingIntent
     */
    protected static void enableForegroundMode(Activity activity, NfcAdapter adapter, PendingIntent pendingIntent) {
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter[] writeTagFilters = new IntentFilter[]{tagDetected};
        // A null tech list with this single filter routes any discovered tag to the activity while
        // it is in the foreground.
        adapter.enableForegroundDispatch(activity, pendingIntent, writeTagFilters, null);
    }

    /**
     * Helper method to desactivated the intent detection by NFC
     * @param activity current activity
     * @param adapter NFCAdapter
     */
    protected static void disableForegroundMode(Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }


    /**
     * Helper method to create a NdefRecord with text
     * @param text text to add
     * @return Builded NdefRecord
     * @throws UnsupportedEncodingException
     */
    private static NdefRecord createRecord(String text) throws UnsupportedEncodingException {
        String lang = "en";
        // Android's default charset is UTF-8, which matches bit 7 being clear in the status byte.
        byte[] textBytes = text.getBytes();
        byte[] langBytes = lang.getBytes("US-ASCII");
        int langLength = langBytes.length;
        int textLength = textBytes.length;
        // NDEF Text layout is status byte, language code, then text. For "hi" this gives [2, 'e',
        // 'n', 'h', 'i'], 5 bytes.
        byte[] payload = new byte[1 + langLength + textLength];

        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langLength;

        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1, langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0],
                payload);
    }

    /**
     * Used to write data to the NFC card
     * Can be placed in your onNewIntent method
     * @param text text to write in the NFC card
     * @param tag you can retrieve the tag like below:
     *
     * <pre>
     * Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
     * </pre>
     *
     * @throws IOException if can't write
     * @throws FormatException if the format is not supported
     */
    public static void write(String text, Tag tag) throws IOException, FormatException {

        // The message holds a single text record, and writing it replaces whatever NDEF message
        // the tag held.
        NdefRecord[] records = {createRecord(text)};
        NdefMessage message = new NdefMessage(records);
        // Get an instance of Ndef for the tag.
        Ndef ndef = Ndef.get(tag);
        // Enable I/O
        ndef.connect();
        try {
            // Write the message
            ndef.writeNdefMessage(message);
        } finally {
            // Close the connection
            ndef.close();
        }
    }

    /**
     * Used to read data from your NFC card
     * Can use this method in your onNewIntent method
     * @param intent intent to read
     * @return A NFCResponse containing the status of the card
     *          and its content if any
     */
    public static NFCResponse readIntentFromNFC(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        return readTag(tag);
    }


    /**
     * Helper method to read the intent
     */
    private static NFCResponse readTag(Tag tag) {
        // Ndef.get returns null for tags without NDEF support, and those are reported as
        // NOT_VALID.
        Ndef ndef = Ndef.get(tag);

        if (ndef == null) {
            return new NFCResponse(NFCResponse.Type.NOT_VALID, null);
        }

        // The cached message was read at discovery, so no connect is needed. Null means the tag
        // holds no NDEF message.
        NdefMessage ndefMessage = ndef.getCachedNdefMessage();

        if (ndefMessage != null) {
            String[] recTypes = null;

            ndef.getType();

            NdefRecord[] ndefRecords = ndefMessage.getRecords();

            int len = ndefRecords.length;

            recTypes = new String[len];


            // Returns the first record type containing "application", such as a MIME type. The
            // type string, not the payload, becomes the text.
            for (int i = 0; i < len; i++) {
                recTypes[i] = new String(ndefRecords[i].getType());
                if (recTypes[i].contains("application")) {
                    return new NFCResponse(NFCResponse.Type.VALID, recTypes[i]);
                }
            }
            // When no record matches, null is returned rather than an NFCResponse, so callers must
            // check for null.
            return null;
        } else {
            return new NFCResponse(NFCResponse.Type.NEVER_WRITTEN, null);
        }
    }

    @SuppressWarnings("unused")
    private static String readText(NdefRecord record) throws UnsupportedEncodingException {
        byte[] payload = record.getPayload();

        // Get the Text Encoding
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

        // Get the Language Code
        int languageCodeLength = payload[0] & 0x33;

        return new String(payload, languageCodeLength + 1,
                payload.length - languageCodeLength - 1, textEncoding);
    }

    /**
     * Used to store the status of your NFC card
     */
    public static class NFCResponse {
        /**
         * readTag returns only NOT_VALID, NEVER_WRITTEN and VALID.
         */
        public static enum Type {
            /** The card transmit unauthorized datas */
            NOT_VALID,
            /** The card is empty for now */
            NEVER_WRITTEN,
            /** The card is recognized */
            VALID,
            /** Encoding not supported */
            UNSUPORTED_ENCODING
        }

        public Type type;
        /**
         * Null except for VALID, where it holds the matching record type.
         */
        public String text;

        protected NFCResponse(Type type, String text) {
            this.type = type;
            this.text = text;
        }
    }

}
