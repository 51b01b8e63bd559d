package com.fenbenor.pritatix.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Scanner;

/**
 * Stores properties persistently
 * in the internal and external (SDCard) memory of the Android device.
 */
public class PersistentStorage {

	public enum Origin{
		EXTERNAL_AND_INTERNAL,
		EXTERNAL_ONLY,
		INTERNAL_ONLY,
		USER,
	};
	
	private final static String BACKUP_FILE_NAME = ".android_ps";
	private final static String BASE_EXTERNAL_STORAGE_PATH = "/Android/data/";
	private final static String SHARED_PREFERENCES_NAME = "android_ps";
	private final static char SEPARATOR = '-';
	private static SparseArray<PersistentStorageResult> propertiesByKeyHash = null;
	private static String EXTERNAL_STORAGE_PATH=null;
	
	private PersistentStorage(){}
	
	private static void setupExternalStoragePath(Context context){
		PropertiesReader.Target target=PropertiesReader.retrieveTarget(context);
		switch(target){
		case PREPROD:
			EXTERNAL_STORAGE_PATH=BASE_EXTERNAL_STORAGE_PATH+"preprod/";
			break;
		case DEMO:
			EXTERNAL_STORAGE_PATH=BASE_EXTERNAL_STORAGE_PATH+"demo/";
			break;
		case PROD:
			EXTERNAL_STORAGE_PATH=BASE_EXTERNAL_STORAGE_PATH;
			break;
		}
	}
	
	private static String getExternalStoragePath(Context context){
		if(EXTERNAL_STORAGE_PATH==null){
			setupExternalStoragePath(context);
		}
		return EXTERNAL_STORAGE_PATH;
	}
	
	/**
	 * Saves the given {@code property} associated with the given {@code key} using {@code context}.
	 * @param context is a Context object
	 * @param property is a String object
	 * @param key is a String object
	 */
	public static void saveProperty(final Context context, final String property, final String key) {
		if (context != null && key!=null) {
			if(propertiesByKeyHash==null){
				propertiesByKeyHash=new SparseArray<PersistentStorageResult>();
				readSavedProperties(context);
			}

			final int keyHash = key.hashCode();
			
			if(property==null){
				propertiesByKeyHash.delete(keyHash);
				savePropertyInternally(context, property, keyHash);

			}
			else{
				PersistentStorageResult savedProperty=propertiesByKeyHash.get(keyHash);
				if(savedProperty==null){
					savedProperty=new PersistentStorageResult(property, Origin.USER);
					propertiesByKeyHash.put(keyHash, savedProperty);
				}
				else{
					savedProperty.origin=Origin.USER;
					savedProperty.property=property;
				}
			}
			saveProperties(context);
		}
	}
	
	/**
	 * Retrieves the property associated with the given {@code key} using {@code context}.
	 * @param context is a Context object
	 * @param key is a String object
	 * @return the stored PersistentStorageResult, or null if there is none
	 */
	public static PersistentStorageResult getPropertyWithKey(final Context context, final String key){
		if (context != null && key!=null) {
			if(propertiesByKeyHash==null){
				propertiesByKeyHash=new SparseArray<PersistentStorageResult>();
				readSavedProperties(context);
			}
			return propertiesByKeyHash.get(key.hashCode());
		}
		return null;
	}
	
	/**
	 * Verifies whether the SDCard is readable and writable
	 * @param context is a Context object
	 * @return a boolean object
	 */
	private static boolean isExternalStorageWritable(final Context context) {
		boolean writable=false;
		if(context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED){
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				writable = true;
			}
		}
		return writable;
	}
	
	/**
	 * Verifies whether the SDCard is readable
	 * @param context is a Context object
	 * @return a boolean object
	 */
	@SuppressLint("newApi")
	private static boolean isExternalStorageReadable(final Context context){
		boolean hasReadPermission = true;
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
	    	hasReadPermission
	    		= (context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
	    		== PackageManager.PERMISSION_GRANTED);
	    }
	    return ((context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) || hasReadPermission) && ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())));
	}

	/**
	 * Private method that reads the properties saved in both the SDCard and shared preferences
	 * and stores the properties in {@link PersistentStorage#propertiesByKeyHash}.
	 * @param context is a Context object
	 */
	private static void readSavedProperties(final Context context){

		final boolean externalStorageWritable=isExternalStorageWritable(context);
		final boolean externalStorageReadable = externalStorageWritable || isExternalStorageReadable(context);
		String externalDir=null;
		String externalFilePath = null;
		

		if (externalStorageReadable) {
			externalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + getExternalStoragePath(context);
		}
		if (externalDir != null) {
			externalFilePath = externalDir + BACKUP_FILE_NAME;
		}

		// variables that indicate if we must save the data internally or externally or both
		boolean saveInternally = false;
		boolean saveExternally = false;

		// read in the shared preferences
		final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		final Map<String,?> keys = sharedPrefs.getAll();

		for (final String internalKey : keys.keySet()) {
			try {
                final int keyHash = Integer.parseInt(internalKey);
				final PersistentStorageResult property = new PersistentStorageResult((String) keys.get(internalKey), Origin.INTERNAL_ONLY);				
                propertiesByKeyHash.put(keyHash, property);
            } catch (final NumberFormatException e) {
                PritatixLog.w("Error", e);
            }
		}

		// read the SDCard
		if (externalStorageReadable) {
			try {
				final File file = new File(externalFilePath);
				if (file.exists()) {
					final Scanner scanner = new Scanner(file);
					while (scanner.hasNextLine()) {
						String line = null;
						try{
							line = scanner.nextLine();
							if (line.length() > 0) {
								final int index = line.indexOf(SEPARATOR,1);
								if (index != -1 && index < line.length() - 2) {
									final int keyHash = Integer.parseInt(line.substring(0, index));
									final String property = line.substring(index + 2, line.length()-1);
									
									final int verificationCodeHash = property.hashCode();
									final byte verificationCode1 = getVerificationCode(verificationCodeHash);
									final byte verificationCode2 = getVerificationCode(verificationCodeHash*31);
									
									// the check bytes are compared as the chars they were written as, whatever the property's encoding
									if (line.charAt(index + 1) == verificationCode1 && line.charAt(line.length()-1) == verificationCode2) {
										
										final PersistentStorageResult readProperty = propertiesByKeyHash.get(keyHash);
										
										if(readProperty==null){
											final PersistentStorageResult propertyResult = new PersistentStorageResult(property, Origin.EXTERNAL_ONLY);
											propertiesByKeyHash.put(keyHash, propertyResult);
											saveInternally = true;

										}
										else if(readProperty.property==null || !readProperty.property.equals(property)){
											PritatixLog.v("The external property is different from the internal one. Using external property.");
											readProperty.origin=Origin.EXTERNAL_ONLY;
											readProperty.property=property;
											saveInternally = true;
										}
										else{
											readProperty.origin = Origin.EXTERNAL_AND_INTERNAL;
										}
									}
									else{
										PritatixLog.w("The external property seems to have been modified!");
										saveExternally = true;
									}
								}
							}
						}
						catch(final Exception e){
							PritatixLog.v("Unable to read property: " + line, e);
							saveExternally = true;
						}
					}
					scanner.close();
				}
				else{
					saveExternally = true;
				}
			} catch (final Exception e) {
				PritatixLog.e("Error", e);
			}
		}
		
		if (saveInternally || saveExternally) {
			saveProperties(context, saveInternally, saveExternally);
		}
	}
	
	/**
	 * Private method that writes the properties of {@link PersistentStorage#propertiesByKeyHash}
	 * to both the internal and external storage.
	 * Calls the {@link PersistentStorage#saveProperties(Context, boolean, boolean)}.
	 * @param context is a Context object
	 */
	private static void saveProperties(final Context context){
		saveProperties(context, true, true);
	}
	
	/**
	 * Private method that writes the properties of {@link PersistentStorage#propertiesByKeyHash}
	 * to the internal and/or external storage.
	 * @param context is a Context object
	 * @param saveInternally is a boolean object
	 * @param saveExternally is a boolean object
	 */
	private static void saveProperties(final Context context, final boolean saveInternally, final boolean saveExternally) {
		// save the properties
		final StringBuilder externalPropertiesString = new StringBuilder();
		final int nbKeys = propertiesByKeyHash.size();
		for(int i=0; i<nbKeys; i++){
			final int hash = propertiesByKeyHash.keyAt(i);
			final PersistentStorageResult propertyResult = propertiesByKeyHash.get(hash);
			if(propertyResult!=null){
				final String property = propertyResult.property;
				if (saveInternally) {
						savePropertyInternally(context, property, hash);
					}
					if (saveExternally) {
						externalPropertiesString.append(getEncodedProperty(hash, property));
						externalPropertiesString.append("\n");
					}
				}
			}
	
			if(saveExternally){
			
			// check if we can write in the external storage
			if (isExternalStorageWritable(context)) {
				final String externalDir=Environment.getExternalStorageDirectory().getAbsolutePath() + getExternalStoragePath(context);
				String externalFilePath = null;
				if (externalDir != null) {
					externalFilePath = externalDir + BACKUP_FILE_NAME;
				}
				savePropertiesExternally(context, externalPropertiesString.toString(), externalDir, externalFilePath);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private static void savePropertyInternally(final Context context, final String property, final int key) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		if(property==null){
			editor.remove(Integer.toString(key));
		}
		else{
			editor.putString(Integer.toString(key), property);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		}
		else{
			editor.commit();
		}
	}
	
	private static void savePropertiesExternally(final Context context, final String propertiesString, final String externalDir, final String externalFilePath){
			// write the file
			try {	
				final File file = new File(externalDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				final FileOutputStream outputStream = new FileOutputStream(externalFilePath);
				try {
					outputStream.write(propertiesString.getBytes());
				} finally {
					outputStream.close();
				}
			} catch (final Exception e) {
				PritatixLog.e("Unable to save properties externally", e);
			}
	}
	
	// Line format: key hash, separator, a check byte, the property, a second check byte
	private final static String getEncodedProperty(final int key, final String property){
		final int verificationCodeHash = property.hashCode();
		final byte[] verificationCode1 = new byte[]{getVerificationCode(verificationCodeHash)};
		final byte[] verificationCode2 = new byte[]{getVerificationCode(verificationCodeHash*31)};
		
		final String s1 = new String(verificationCode1);
		final String s2 = new String(verificationCode2);
		
		return key+Character.toString(SEPARATOR)+s1+property+s2;
	}
	
	// A check byte in [0, 126]; 10 and 13 would end the line, so they take the next value
	private final static byte getVerificationCode(final int hash){
		final byte code = (byte)Math.abs(hash%127);
		return code == '\n' || code == '\r' ? (byte)(code+1) : code;
	}
	
	/**
	 * This class allows to store the value of the property to store in the external/internal storage
	 * plus some internal information.
	 */
	public static class PersistentStorageResult{
		
		private String property = null;
		private Origin origin = null;
		
		/**
		 * Custom constructor
		 * @param property is a String object
		 * @param origin is an Origin object
		 */
		public PersistentStorageResult(final String property, final Origin origin){
			this.property = property;
			this.origin = origin;
		}
		
		public String getProperty(){
			return property;
		}
		
		/**
		 * this method is used to return the origin of the property
		 * (external storage, internal storage or user defined).
		 * @return an Origin object (defined in Origin).
		 */
		public Origin getOrigin(){
			return origin;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("PersistentStorageResult [property=");
			builder.append(property);
			builder.append(", origin=");
			builder.append(origin);
			builder.append("]");
			return builder.toString();
		}
	}
}
