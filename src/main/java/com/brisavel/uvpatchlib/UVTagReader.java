/*
 * Reads a UV-sensitive patch from camera preview frames by passing each NV21 frame, with two
 * reference overlay images, to a native analysis routine, then turns the lookup values it reports
 * into a running result string. The constructor loads the OpenCV and native libraries and converts
 * the embedded overlays into Mats once. analyseFrame depends on those Mats and on the rotation and
 * height centre set beforehand. Lookup values build up across calls until there are at least two,
 * when their mean is returned and the buffer is emptied. Static helpers choose a daily ozone data
 * file on external storage by days since the last recorded download and ask native code for the
 * ozone value at a latitude and longitude.
 */
package com.brisavel.uvpatchlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class UVTagReader {

    public static native String getUVAParameters (int spf, float latitude, float longitude, float ozone, String lut);
    
    private static native float getOzoneValueCPlusPlus(String filename, float latitude, float longitude);
    
    public static native boolean getOzoneFiles(String folderWithOzoneFiles);
    
    /**
     * Native routine returning a ResultUV with the per-frame result array, a 256x256 three-channel
     * frame buffer, the colour samples and a lookup value; analyseFrame treats a negative lookup
     * value as no reading.
     */
    private  native ResultUV UVTagReaderCheck(long imageAddress,long heart,long points,int desiredWidth,int widthOriginal, int heightOriginal,float rotation,float heightCenter);

	/**
	 * Makes init do its loading and Mat conversion once per instance; it stays false when OpenCV
	 * initialisation fails, so a later init call would try again.
	 */
	boolean openCVLoaded=false;
	
	long time;
	/**
	 * rotation and heightCenter are passed unchanged to the native check on every frame.
	 */
	float rotation=0;
	private float heightCenter;

	/**
	 * Last colour array accepted in analyseFrame, kept across frames so a Result can carry it when
	 * the current frame's colours are rejected; null until one is accepted.
	 */
	float[] colours;

	private Bitmap getPoints(){
		byte[] imageAsBytes = Base64.decode(points.getBytes(),Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
	}
	
	private Bitmap getHeart_shape(){
		byte[] imageAsBytes = Base64.decode(heart_shape.getBytes(),Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
	}
	
	private String heart_shape,points;

	/**
	 * analyseFrame passes the native addresses of these Mats, so init must have converted both
	 * overlays first.
	 */
	Mat _heartFrame=null,_points=null;
	
	/**
	 * Lookup values gathered since the last mean; computeResults clears them once it has averaged
	 * them.
	 */
	private ArrayList<Float> lookupValues;

	/**
	 * Returned as the result text while fewer than two lookup values are present; set back to zero
	 * whenever a mean is produced.
	 */
	private int times;

	private HashMap<String, Float> resultsPairs;
	boolean debugImageSteps=false;
	/**
	 * Named lists of "mat" float vectors, filled once by initCalibrations.
	 */
	private HashMap<String, ArrayList<ArrayList<Float>>> calibrations;

	/**
	 * Base64 PNGs laid over the scan frame by the native check: the heart outline (white on black) and the
	 * sampling points (red: reference area, blue: UV-sensitive area).
	 */
	private static final String HEART_SHAPE="iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAAXUlEQVR42u2WwQoAIAhD/f+ftmsRlOkWQXtXYe9SOjPxLD4Rn2bS+5T1NJ8egZu+dzgICX4W0J/pjY9WcWDWESb91IFc2sj0iINyecACwIWpX1C8g14DuFVDlUuMNBlCNAXu0PNpAAAAAElFTkSuQmCC",
			POINTS="iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAALElEQVR42mNgGAWjYOiC/0iItqbTxI5RCwY+kkeT7qgFo0l3FIyCUTAK0AAAQ48/wVoJY5MAAAAASUVORK5CYII=";

	public UVTagReader(){
		lookupValues=new ArrayList<Float>();
		resultsPairs=new HashMap<String, Float>();
		calibrations=new HashMap<String, ArrayList<ArrayList<Float>>>();
		heart_shape=HEART_SHAPE;
		points=POINTS;
		init();
	}

		
	/**
	 * opencv_java must load before OpenCVLoader.initDebug, and the native UVTagReader library is
	 * loaded only after that call succeeds. Decoding or conversion errors are only printed, and
	 * the flag is set anyway, so the conversion is not retried.
	 */
	private void init(){
		if(!openCVLoaded){
			System.loadLibrary("opencv_java");
			if (!OpenCVLoader.initDebug()) {
				return;
			}else {
				System.loadLibrary("UVTagReader");
			}
			try {
				Bitmap heartBitmap=getHeart_shape();
				_heartFrame=new Mat(new Size(heartBitmap.getWidth(),heartBitmap.getHeight()),CvType.CV_8UC3);
				Bitmap bmPoints=getPoints();
				// the points mat takes the heart bitmap's size
				_points=new Mat(new Size(heartBitmap.getWidth(),heartBitmap.getHeight()),CvType.CV_8UC3);
				org.opencv.android.Utils.bitmapToMat(heartBitmap, _heartFrame);
				org.opencv.android.Utils.bitmapToMat(bmPoints, _points);
			} catch (Exception e) {
				e.printStackTrace();
			}
			openCVLoaded=true;
		}
	}

	protected Result analyseFrame(Context c,Camera.Parameters parameters, byte[] frame) throws Exception{
		time=System.currentTimeMillis();
		int DIVIDER=1;
		// With DIVIDER at 1, a display 1080 pixels wide gives a target width of 1080 for the
		// native check.
		int WIDTH_DESIRED=c.getResources().getDisplayMetrics().widthPixels/DIVIDER;
		Result result=null;
		// preview frame in YUV (NV21) layout: height * 1.5 rows of single-channel bytes
		Mat mat = new Mat(parameters.getPreviewSize().height + parameters.getPreviewSize().height/2, parameters.getPreviewSize().width, CvType.CV_8UC1);
		// The byte array is copied from row 0, so it must fill width*height*1.5 bytes: a 640x480
		// preview needs 720 rows of 640, or 460800 bytes.
		mat.put(0, 0, frame);
		System.gc();

		// When debugImageSteps is true no analysis runs and null is returned.
		if(!debugImageSteps){
			ResultUV checked = UVTagReaderCheck(mat.getNativeObjAddr(), _heartFrame.getNativeObjAddr(), _points.getNativeObjAddr(), WIDTH_DESIRED,parameters.getPreviewSize().width,parameters.getPreviewSize().height,this.rotation,this.heightCenter);
			
			float []resultArray=checked.result;
			
			// frameByteArray must hold 256*256*3 = 196608 bytes for the Mat and Bitmap built here.
			Bitmap frameBitmap=Bitmap.createBitmap(256, 256,Bitmap.Config.ARGB_8888);
			Mat frameMat = new Mat(256,256, CvType.CV_8UC3);
			frameMat.put(0, 0, checked.frameByteArray);
			org.opencv.android.Utils.matToBitmap(frameMat, frameBitmap);
			
			String coloursString="";
			for(int i=0;i<checked.coloursArray.length;i++){
				coloursString+=", "+String.valueOf(checked.coloursArray[i]);
			}

			// Colours are replaced only when there are more than 10 entries and entries 0, 3 and 6
			// are non-zero; otherwise the previous array stays.
			if(checked.coloursArray.length>10 && checked.coloursArray[0]!=0 && checked.coloursArray[3]!=0 && checked.coloursArray[6]!=0)colours=checked.coloursArray;
			System.gc();

			// Frames without a non-negative lookup value add nothing and leave result null.
			if(checked.lookupValue>=0){

				lookupValues.add( Float.isNaN(checked.lookupValue) ?  1.5f : checked.lookupValue);
				ArrayList<Float>resultsArray=new ArrayList<Float>();
				for(int i=0;i<resultArray.length;i++)resultsArray.add(resultArray[i]);
				// The Context is cast to Activity here, so callers must pass an Activity or a
				// ClassCastException is thrown.
				String  resultString=computeResults(resultsArray,(Activity) c);
				Log.i("SAM-RESULT_ORIG",resultString);
				Log.i("SAM-RESULT-NEW",""+checked.lookupValue);
				Collections.sort(resultsArray);
				result=new Result(resultString, colours);
			}
			
			
		}
		
		return result;
	}

	/**
	 * Example: with buffered values 2.0 and 3.0 the mean 2.5 is returned as "2.5" and the buffer
	 * is emptied, so the next frame starts a new pair; with one value the text of times is
	 * returned.
	 */
	private String computeResults(ArrayList<Float> result,final Activity context) throws Exception{
		String string="";
		if(lookupValues.size()>=2){
			
			Collections.sort(lookupValues);
			float mean=0;
			for(int i=0;i<lookupValues.size();i++){
				mean+=lookupValues.get(i);
			}			
			mean/=lookupValues.size();
			times=0;
			resultsPairs.clear();
			Log.i("SAM",Arrays.toString(lookupValues.toArray(new Float[lookupValues.size()])));
			lookupValues.clear();
			string=String.valueOf(mean);
		}else{
			string=String.valueOf(times);
		}
		
		
		return string;
	}


	/**
	 * Expects JSON shaped as {name: [{"mat": [numbers]}, ...]} and runs only while the map is
	 * empty. A parse error is printed, and entries stored before it remain, which makes later
	 * calls return early.
	 */
	private void initCalibrations(String json){
		if(calibrations.size()>0)return;
		try {
			JSONObject job=new JSONObject(json);
			Iterator<String>iterator=job.keys();
			while(iterator.hasNext()){
				if(iterator.hasNext()){
					ArrayList<ArrayList<Float>>list=new ArrayList<ArrayList<Float>>();
					String name=iterator.next();
					JSONArray jArray=job.getJSONArray(name);
					for(int j=0;j<jArray.length();j++){
						JSONArray mat=jArray.getJSONObject(j).getJSONArray("mat");
						ArrayList<Float>listFloat=new ArrayList<Float>();
						for (int i = 0; i < mat.length(); i++) {
							listFloat.add((float) (mat.getDouble(i)));
						}
						list.add(listFloat);
					}
					calibrations.put(name,list);

					
				}
			}

			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	/**
	 * Clamps to the range 0 to 1: 1.4 becomes 1 and -0.2 becomes 0.
	 */
	public void setHeightCenter(float heightCenter) {
		if(heightCenter>1){
			heightCenter=1;
		}else if(heightCenter<0){
			heightCenter=0;
		}
		
		this.heightCenter = heightCenter;
	};

	/**
	 * The bitmap is sized from the Mat's columns and rows, since matToBitmap needs matching
	 * dimensions.
	 */
	private Bitmap bitmapFromMat(Mat mat1) {
		Bitmap imgBitmap = Bitmap.createBitmap(mat1.cols(), mat1.rows(), Bitmap.Config.ARGB_8888);
		org.opencv.android.Utils.matToBitmap(mat1, imgBitmap);
		return imgBitmap;
	}

	// Euclidean distance; -1 when the vectors differ in length
	private float norm( ArrayList<Float> c1, ArrayList<Float>c2){
		if(c1.size()!=c2.size())return -1;

		float pow2=0;
		int l=c1.size();
		for(int i=0;i<l;i++){
			// Example: (0,0) against (3,4) sums 9 + 16 = 25, and its square root gives 5.
			pow2+=Math.pow(c1.get(i)-c2.get(i),2);
		}
		return (float)Math.sqrt(pow2);
	}


	/**
	 * Name of the file last passed to the native ozone lookup; empty until getOzoneValue runs.
	 */
	private static String lastOzoneFileUsed="";
	public static String getLastOzoneFileUsed(){
		return lastOzoneFileUsed;
	}

	public static float getOzoneValue(float latitude, float longitude){
		// The leftover file.zip is removed first so it does not count among the data files being
		// indexed.
		deleteFileZip();
		File[]files=Utils.mainFolder.listFiles();
		// listFiles has no order; the index below counts days, so the files go in name order
		Arrays.sort(files);
		int dayDifference = Utils.daysSinceLastDownload();

		// The data folder must exist and hold at least one file: listFiles returns null for a
		// missing folder, and an empty folder gives index -1.
		int indexFile = Utils.getNumberOfFile(dayDifference,files.length);
		String filePath=files[indexFile].getAbsolutePath();
		// The last "/" segment of the absolute path is the bare file name.
		String []pathParts=filePath.split("/");
        if(pathParts!=null && pathParts.length>0)
			lastOzoneFileUsed=pathParts[pathParts.length-1];
		return getOzoneValueCPlusPlus(filePath,  latitude,   longitude);
	}

	static void deleteFileZip() {
		File filezip=new File(Utils.mainFolder,"file.zip");
		if(filezip.exists()){
			filezip.delete();
		}
	}





	public static class Utils{


		public static String dataLastDownloadKey="LorealUVPatch";





		/**
		 * The info folder holds the download timestamp file and the data folder holds the ozone
		 * files, both under the external storage root.
		 */
		private static File folderInfo=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/ExampleDataFiles"+"_INFO");
		private static File mainFolder=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/ExampleDataFiles"+"_DAT");

		/**
		 * Stores the current time in epoch milliseconds as text, creating the info folder first if
		 * needed.
		 */
		public static void saveLastDownload(){

			folderInfo.mkdirs();

			File file = new File (folderInfo+"/infoDownload.dat");
			writeFile(file, String.valueOf(System.currentTimeMillis()));
		}

		/**
		 * Returns def when the timestamp file is missing or does not parse as a long.
		 */
		public static long readLastDownload(long def){
			try {
				def = Long.valueOf(UVTagReader.readFile(new File(folderInfo+"/infoDownload.dat")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return def;
		}

		public static int NEVER_DOWNLOADED=-1;
		public static int daysSinceLastDownload() {
			long neverDownloaded=NEVER_DOWNLOADED;

			long now=System.currentTimeMillis();

			long readLastDownload = readLastDownload(neverDownloaded);
			if(readLastDownload==neverDownloaded){
				return NEVER_DOWNLOADED;
			}
			long diff = now-readLastDownload;

			// DAY_IN_MILLIS is 86400000 ms, and integer division truncates, so 36 hours since the last
			// download counts as 1 day.
			int days=(int)(diff/DateUtils.DAY_IN_MILLIS);

			return days;
		}


		/**
		 * Clamps the day count to a file index: with 5 files, 3 days gives index 3, 9 days gives
		 * 4, and -1 (never downloaded) gives 0.
		 */
		public static int getNumberOfFile(int dayDifference,int max){
			int indexFile=0;
			if(dayDifference<0){
				indexFile=0;
			}else if(dayDifference>max){
				indexFile=max-1;
			}else if(dayDifference>=max){
				indexFile=max-1;
			}else{
				indexFile=dayDifference;
			}

			return indexFile;
		}


		/**
		 * Returns whatever boolean the native download reports for the data folder's absolute
		 * path.
		 */
		public static boolean downloadOzoneFiles() {
			return getOzoneFiles(mainFolder.getAbsolutePath());
		}
	}
	
	 /**
	  * weight2 falls linearly from 0.5 when the percentage gap equals 0.29 to 0 once it strays by
	  * difference or more. Example: p1 0.6, p2 0.2, difference 0.2 gives difP2 0.11 and weight2
	  * 0.225, so values 10 and 20 blend to 12.25.
	  */
	 double interpolateResults(double value1, double percentage1,
				double value2, double percentage2, double difference) {
	
			double factor=0.29;
			double difP2=Math.abs(percentage1-percentage2-factor);
			double weight2;
			if(difP2 > difference){
				weight2=0;
			}else{
				weight2=-0.5f/difference*difP2+0.5f;
			}
			double weight1=1-weight2;
			return weight1*value1+weight2*value2;
		}


	/**
	 * Lines are joined with no separator, so a file holding "12" and "34" on two lines reads as
	 * "1234".
	 */
	static String readFile(File file) throws Exception{
		FileInputStream fis=new FileInputStream(file);
		InputStreamReader isr = new InputStreamReader(fis);
	    BufferedReader bufferedReader = new BufferedReader(isr);
	    StringBuilder sb = new StringBuilder();
	    String line;
	    try {
	        while ((line = bufferedReader.readLine()) != null) {
	            sb.append(line);
	        }
	    } finally {
	        bufferedReader.close();
	    }
	    
	    return sb.toString();
	}

	/**
	 * Replaces any existing content; errors are only printed, so callers cannot tell whether the
	 * write succeeded.
	 */
	private static void writeFile(File file, String string) {
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			outputStream.write(string.getBytes());
			outputStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Callbacks between a scanning screen and the reader: lighting warnings, a finished scan with
	 * its frame and colour samples, the analysis state, and a supplied lux level.
	 */
	public static interface UVTagReaderListener{
		void showBadLightingConditions();

		void onScanned(String result, byte[] frame, int widthImage, int heightImage, float[] colours);

		float getLux();

		void isPatchBeingAnalyzed(boolean patchFound, boolean hasMean);
	}

}
