/*
 * Keeps one user's profile (appearance codes, skin type, age bracket, city, tutorial flags and a
 * list of UV readings grouped by a patch id) and stores each profile as one Gson JSON file in a
 * private directory, named by the profile's index. Static helpers find, list, count, number and
 * delete those files, remember the selected index in SharedPreferences, and move files from the
 * older location into that directory. Readings enter through setMeasure, which tags them with the
 * current patch id and saves. Most queries then work on the current patch's readings from today,
 * sorted by time; getZoneForMeasure and getPercentOfSafeZone turn these into a risk zone and a
 * 0-100 percentage using a static per-phototype interval table. The instance setters that take a
 * Context write to disk at once, while plain setters change memory only until saveProfile runs.
 */
package com.brisavel.uvpatch.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.SplashActivity;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Gson uses the no-argument constructor when loading, so any field absent from the stored JSON
 * keeps the value that constructor gives it.
 */
public class UserProfile implements Serializable {
    private static final float NUMBER_OF_DAYLIGHT_HOURS = 10;
    /**
     * DRY, NORMAL and MIXED match skin type codes 0-2 in getSkinTypeString; code 3 has no constant
     * here.
     */
    public static final int DRY = 0;
    public static final int NORMAL = 1;
    public static final int MIXED = 2;
    /**
     * Name of the subdirectory under the app's files directory that holds one JSON file per
     * profile.
     */
    private static final String PROFILES_DIR = "PROFILES_DIR";
    @Expose
    public static final float minMinutesBetweenMeasure = 3;

    /**
     * AGES and AGES_STRINGS are parallel arrays of 11 entries: the same position holds a bracket's
     * short label and its long English text.
     */
    public static final String[] AGES = {"0-3", "4-11", "12-15", "16-17", "18-24", "25-29", "30-34", "35-44", "45-49",
            "50-64", "65+"};

    public static final String[] AGES_STRINGS = {"0 to 3 years old", "4 to 11 years old", "12 to 15 years old", "16 to 17 years old",
                                         "18 to 24 years old", "25 to 29 years old", "30 to 34 years old", "35 to 44 years old",
                                         "45 to 49 years old", "50 to 64 years old", "65 years old or older"};

    /**
     * Builds a new array in AGES_STRINGS order, with each English text replaced by the app's
     * translation lookup, so position i still matches AGES[i].
     */
    public static String[] getLocalisableAges(UVApplication app){
        String[] res = new String[AGES_STRINGS.length];
        for(int i = 0; i < AGES_STRINGS.length; i++){
            res[i] = app.getTranslationObject().getTranslationFor(AGES_STRINGS[i]);
        }
        return res;
    }


    /**
     * The three hasSeen…Tutorial flags change only in memory until the next saveProfile, and
     * initFromProfile does not copy them.
     */
    private boolean hasSeenGraphTutorial;

    public boolean hasSeenGraphTutorial() {
        return hasSeenGraphTutorial;
    }

    public void setHasSeenGraphTutorial(boolean hasSeenGraphTutorial) {
        this.hasSeenGraphTutorial = hasSeenGraphTutorial;
    }

    private boolean hasSeenAlarmTutorial;

    public boolean hasSeenAlarmTutorial() {
        return hasSeenAlarmTutorial;
    }

    public void setHasSeenAlarmTutorial(boolean hasSeenAlarmTutorial) {
        this.hasSeenAlarmTutorial = hasSeenAlarmTutorial;
    }

    private boolean hasSeenProfileTutorial;

    public boolean hasSeenProfileTutorial() {
        return hasSeenProfileTutorial;
    }

    public void setHasSeenProfileTutorial(boolean hasSeenProfileTutorial) {
        this.hasSeenProfileTutorial = hasSeenProfileTutorial;
    }

    /**
     * SharedPreferences key, in a preferences file named after this class, for the index of the
     * selected profile.
     */
    private static final String CURRENT_ID = "CURRENT_ID";

    /**
     * Reads old files by name for index 0, 1, 2 and so on through Utils.readFromFile, and stops at
     * the first read that gives null or empty text, so files after a gap stay where they are. Each
     * file is parsed and rewritten by writeToFile under the index stored inside the parsed JSON.
     * Its old name is then removed with Context.deleteFile from the app's private files directory.
     * A failed write is only printed, and the old file is deleted anyway.
     */
    public static void backwardsCompatibilityMethod(Context context){
        int idProfile = 0;
        String profileJson = Utils.readFromFile(getProfileFile(idProfile), context);
        while (profileJson!=null && profileJson.isEmpty()==false){
            UserProfile mUserProfile = new Gson().fromJson(profileJson, UserProfile.class);
            try {
                mUserProfile.writeToFile(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
            context.deleteFile(getProfileFile(idProfile));
            idProfile+=1;
            profileJson = Utils.readFromFile(getProfileFile(idProfile), context);
        }
    }

    /**
     * A read failure is printed and leaves the text null, and Gson returns null for null input, so
     * the caller gets null instead of an exception.
     */
    public static UserProfile getUserProfileByIndex(Context context, int idPage){
        String stringProfile = null;
        try {
            stringProfile = readFromFile(new File(getProfileDir(context), getProfileFile(idPage)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Gson().fromJson(stringProfile , UserProfile.class);
    }

    /**
     * With no stored selection the index defaults to 0, so profile 0 is loaded; null comes back
     * when reading that file throws IOException.
     */
    public static UserProfile getCurrentUserProfile(Context context){
        return getUserProfileByIndex(context, getCurrentUserProfileIndex(context));
    }

    /**
     * commit writes synchronously, so a getCurrentUserProfileIndex call made right after sees the
     * new index. The index is not checked against existing files.
     */
    public static void setCurrentUserProfileIndex(Context context, int idPage){
        SharedPreferences pref =context.getSharedPreferences(UserProfile.class.getName(),Context.MODE_PRIVATE);
        Editor edit = pref.edit();
        edit.putInt(CURRENT_ID, idPage);
        edit.commit();
    }

    public static int getCurrentUserProfileIndex(Context context) {
        SharedPreferences pref = context.getSharedPreferences(UserProfile.class.getName(),
                Context.MODE_PRIVATE);
        return pref.getInt(CURRENT_ID, 0);
    }

    /**
     * Parses every entry of the profile directory in the order File.list returns, which is
     * unspecified, so the list need not follow the indexes. A file whose read throws is skipped
     * after printing.
     */
    public static List<UserProfile> getAllProfiles(Context context){
        List<UserProfile> profiles = new ArrayList<>();
        String[] profileFiles = getProfileDir(context).list();
        for(String profileFile : profileFiles){
            File targetFile = new File(getProfileDir(context), profileFile);
            try {
                profiles.add(new Gson().fromJson(readFromFile(targetFile), UserProfile.class));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return profiles;
    }

    /**
     * Returns the index for a new profile from the names already in the profile directory. Because
     * the names are scanned in ascending order, the result never names an existing file, provided
     * every name follows the profile pattern.
     */
    public static int getNextIndex(Context context) {
            String[] profileFiles = getProfileDir(context).list();
            int lastIndex = 0;
            if (profileFiles.length != 0) {
                // The sort is by length, then by string, so profile2 comes before profile10. The
                // scan returns the first missing index only when the step is exactly 2. Files 0, 1,
                // 3 give 2. Files 0, 3 give 4. Files 1 alone give 2. An empty directory gives 0.
                Arrays.sort(profileFiles, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.length() != rhs.length() ? lhs.length() - rhs.length() : lhs.compareTo(rhs);
                    }
                });
                for (String profileFile : profileFiles) {
                    // Splits at literal dots (the regex [.]) and keeps the part before the first
                    // one. Any name that is not "profile" plus digits makes parseInt throw
                    // NumberFormatException, so the directory must hold only profile files.
                    String[] splittedDot = profileFile.split("[.]");
                    String name = splittedDot[0];
                    // The digits after "profile" in the name before the first dot are the index.
                    // profile12 therefore counts as 12.
                    int currentIndex = Integer.parseInt(name.replace("profile", ""));
                    if (currentIndex == lastIndex + 2) {
                        return lastIndex + 1;
                    } else {
                        lastIndex = currentIndex;
                    }
                }
                // No single-index gap was found, so the result is one past the highest index; for
                // example, files 0, 1 and 2 give 3.
                return lastIndex + 1;
            } else {
                return 0;
            }
        }

    /**
     * Removes this profile's file and cancels its two alarms: one whose id is the profile index,
     * and the recap alarm at Alarm.DAILY_RECAP_ID plus the index. The selected index in
     * SharedPreferences is left unchanged.
     */
    public void deleteProfile(Context context){
        File targetFile = new File(getProfileDir(context), getProfileFile());
        targetFile.delete();
        new Alarm().cancelAlarm(context, getIndex());
        new Alarm().cancelAlarm(context, Alarm.DAILY_RECAP_ID + getIndex());
    }


    /**
     * Counts every entry in the profile directory, whatever its name, and logs the names.
     */
    public static int getNumberOfProfiles(Context context){
        String[] files = getProfileDir(context).list();
        Log.i("JACK", Arrays.toString(files));
        return files.length;
    }

    private String name;
    private String email;
    /**
     * skinColor, eyesColor and hairColor are small integer codes. skinColor 0-5 is also the key
     * into skinPhototypes, and the static getters of the same names turn each code into a color
     * string.
     */
    private int skinColor;
    private int eyesColor;
    private int hairColor;
    /**
     * Names this profile's file through getProfileFile. Changing it with setIndex makes the next
     * save write a different file and leaves the old one in place.
     */
    private int index;
    private int favourite_protection_texture;
    private int age;
    private String cityChoosen;
    /**
     * Starts empty and gets a random UUID from the no-argument constructor, setMeasure or
     * saveProfile whenever it is empty.
     */
    private String userID="";
    private int skinType;
    private boolean tutorialLearned;
    private RiskZone lastRisk;
    /**
     * Every new Measure is stamped with this id, and most queries keep only readings whose patch
     * id equals it; setNewPatchId replaces it.
     */
    private String currentPatchId="";
    private boolean allowDataShare=false;
    private float lastUVA;
    private float lastUVB;

    /**
     * Null until the first setMeasure, which is why readers check for null. Holds readings of
     * every patch, in the order they were added.
     */
    ArrayList<Measure> measures;

    /**
     * getPhototype rebuilds these maps before reading, so it always uses the fixed tables from
     * initPhototypeMaps rather than any maps loaded from JSON.
     */
    HashMap<Integer, Integer> skinPhototypes;
    HashMap<Integer, Integer> eyesPhototypes;
    HashMap<Integer, Integer> hairPhototypes;
    private boolean hasUserScannedYet;
    private boolean hasPostScanTutorialBeenSeen;


    /**
     * As a non-static inner class, each instance holds a reference to its enclosing profile.
     */
    public class LotionOffer implements Serializable{
        public long when;
        public String value;
        public LotionOffer(long when, String value){
            this.when = when;
            this.value = value;
        }
    }

    /**
     * Maps skin codes 0-5 to phototypes 1-6, eye codes 0-2 to 2-4, and hair codes 0-3 to 2, 3, 4
     * and 6. Each call creates new maps.
     */
    private void initPhototypeMaps() {
        skinPhototypes = new HashMap<Integer, Integer>();
        skinPhototypes.put(0, 1);
        skinPhototypes.put(1, 2);
        skinPhototypes.put(2, 3);
        skinPhototypes.put(3, 4);
        skinPhototypes.put(4, 5);
        skinPhototypes.put(5, 6);
        eyesPhototypes = new HashMap<Integer, Integer>();
        eyesPhototypes.put(0, 2);
        eyesPhototypes.put(1, 3);
        eyesPhototypes.put(2, 4);
        hairPhototypes = new HashMap<Integer, Integer>();
        hairPhototypes.put(0, 2);
        hairPhototypes.put(1, 3);
        hairPhototypes.put(2, 4);
        hairPhototypes.put(3, 6);
    }

    /**
     * userID starts as "" from its initializer, so this constructor creates a fresh UUID every
     * time; Gson then overwrites it with the stored userID when the JSON has one.
     */
    public UserProfile() {
        initPhototypeMaps();
        lastPercentageHeart = 0;
        index = 0;
        this.tutorialLearned = false;
        if (userID == null || userID.length()==0){
            userID = UUID.randomUUID().toString();
        }
        initPhototypeMaps();
    }

    /**
     * Unlike the no-argument constructor, this leaves userID empty; setMeasure or saveProfile
     * fills it on first use.
     */
    public UserProfile(int index){
        initPhototypeMaps();
        lastPercentageHeart = 0;
        this.index = index;
        this.tutorialLearned = false;
    }


    /**
     * measures is assigned as the same list object, not a copy, so later changes made through
     * either profile show in both. The three hasSeen…Tutorial flags, allowDataShare, lastUVA and
     * lastUVB are not copied and keep this object's values.
     */
    public void initFromProfile(UserProfile profile){
        this.name = profile.name;
        this.skinColor = profile.skinColor;
        this.eyesColor = profile.eyesColor;
        this.hairColor = profile.hairColor;
        this.favourite_protection_texture = profile.favourite_protection_texture;
        this.skinType = profile.skinType;
        this.measures = profile.measures;
        this.tutorialLearned = profile.tutorialLearned;
        this.userID = profile.userID;
        this.lastRisk = profile.lastRisk;
        this.currentPatchId = profile.currentPatchId;
        this.lastPercentageHeart = profile.lastPercentageHeart;
        this.age = profile.age;
        this.cityChoosen = profile.cityChoosen;
        this.index = profile.index;
        this.email = profile.email;
        this.hasUserScannedYet = profile.hasUserScannedYet;
        this.hasPostScanTutorialBeenSeen = profile.hasPostScanTutorialBeenSeen;
        initPhototypeMaps();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setSkinColor(int skinColor) {
        this.skinColor = skinColor;
    }

    public void setEyesColor(int eyesColor) {
        this.eyesColor = eyesColor;
    }

    public void setHairColor(int hairColor) {
        this.hairColor = hairColor;
    }


    public int getHairColor(){
        return hairColor;
    }

    public String getName(){
        // A profile saved before its name was given has none (null or empty): null, as its callers check.
        return name == null || name.isEmpty() ? null : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Looks skinColor up in skinPhototypes; for example, skinColor 2 gives phototype 3. skinColor
     * must be 0-5: any other value has no entry, and unboxing the null result throws
     * NullPointerException.
     */
    public int getPhototype(){
        initPhototypeMaps();
        return skinPhototypes.get(skinColor);
    }

    public int getFavourite_protection_texture() {
        return favourite_protection_texture;
    }

    public void setFavourite_protection_texture(int favourite_protection_texture) {
        this.favourite_protection_texture = favourite_protection_texture;
    }

    public int getSkinType() {
        return skinType;
    }

    public void setSkinType(int skinType) {
        this.skinType = skinType;
    }

    public int getSkinColor(){
        return skinColor;
    }

    public int getEyesColor(){
        return eyesColor;
    }

    /**
     * Public, and written directly by getPercentOfSafeZone; getLastPercentageHeart returns it only
     * on days that have a reading.
     */
    public float lastPercentageHeart;

    /**
     * Returns the stored value clamped to 0-100 only while didImeasureToday is true, and 0
     * otherwise, so a value from an earlier day is not shown. The field itself is left unchanged.
     */
    public float getLastPercentageHeart(){
        if (didImeasureToday()) {
            if (lastPercentageHeart > 100) return 100.0f;
            if (lastPercentageHeart < 0) return 0.0f;
            return lastPercentageHeart;
        } else {
            return 0.0f;
        }
    }

    /**
     * Clamps before storing (130 becomes 100, -5 becomes 0), then writes the whole profile to
     * disk.
     */
    public void setLastPercentageHeart(float percentageHeart, Context context){
        if (percentageHeart > 100) percentageHeart = 100.0f;
        this.lastPercentageHeart = (percentageHeart<0)?0:percentageHeart;
        saveProfile(context);
    }

    /**
     * Both ids are made to exist before stamping, so the reading is stored with a patch id. It is
     * then appended and saved; its own timestamp is kept, and neither spacing nor order is
     * checked.
     */
    public void setMeasure (Measure measure, Context context) {
        if (userID == null || userID.length()==0){
            userID = UUID.randomUUID().toString();
        }
        if (currentPatchId == null || currentPatchId.length()==0){
            currentPatchId = UUID.randomUUID().toString();
        }
        measure.setPatchId(currentPatchId);
        if (measures == null){
            this.measures = new ArrayList<Measure>();
            this.measures.add(measure);
        } else {
            this.measures.add(measure);
        }
        saveProfile(context);
    }

    public void saveProfile(Context context){
        saveProfile(context, false);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * All instance saves pass through here: it fills userID and currentPatchId when empty, then
     * writes the JSON file. An IOException is printed and swallowed, so callers cannot tell
     * whether the save succeeded.
     */
    public void saveProfile(Context context, boolean sentByServer){
        if (userID == null || userID.length()==0){
            userID = UUID.randomUUID().toString();
        }
        if (currentPatchId == null || currentPatchId.length()==0){
            currentPatchId = UUID.randomUUID().toString();
        }
        try {
            writeToFile(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * mkdir creates the directory on first use and does nothing when it already exists, so callers
     * can list or write without checking first.
     */
    private static File getProfileDir(Context context){
        File outputDir = new File(context.getFilesDir(), PROFILES_DIR);
        outputDir.mkdir();
        return outputDir;
    }

    /**
     * Overwrites the file named by the current index with Gson JSON of this object. Gson leaves
     * out static and transient fields by default, so tablePhototypes and the constants are not
     * stored.
     */
    private void writeToFile(Context context) throws IOException{
        File targetFile = new File(getProfileDir(context), getProfileFile());
        BufferedWriter bw = new BufferedWriter(new FileWriter(targetFile));
        String json = new Gson().toJson(this);
        bw.write(json);
        bw.close();
    }
    /**
     * Delegates to SplashActivity.readFileAsString with the file's absolute path.
     */
    private static String readFromFile(File file) throws IOException{
        return SplashActivity.readFileAsString(file.getAbsolutePath());
    }

    /**
     * Must build the same name as getProfileFile(int): writes use this form, while loads, deletes
     * and getNextIndex's parsing rely on the static form or on the raw names.
     */
    private String getProfileFile(){
        return "profile"+String.valueOf(index) +".loreal";
    }

    public static String getProfileFile(int index){
        return "profile"+String.valueOf(index) +".loreal";
    }

    /**
     * Reads profile idPage through Utils.readFromFile with a path relative to PROFILES_DIR. A
     * parsed profile with a non-empty name is copied onto this object and saved again under the
     * index that initFromProfile copies. A profile without a name, or one that parses to null, has
     * its file deleted. Nothing happens when the read gives null.
     */
    public void initUniqueProfile(Context context, int idPage){
        String profileJson = Utils.readFromFile(PROFILES_DIR + File.separator + getProfileFile(idPage), context);
        if (profileJson!=null){
            UserProfile mUserProfile = new Gson().fromJson(profileJson, UserProfile.class);
            if (mUserProfile!=null && mUserProfile.getName()!=null) {
                initFromProfile(mUserProfile);
                saveProfile(context);
            } else {
                new File(getProfileDir(context), getProfileFile(idPage)).delete();
            }
        }
    }

    /**
     * The order matters. The old id is read and its readings removed before a new id replaces it.
     * Readings from today of any patch are then dropped, and the result is saved.
     * deletePatchIdMeasures also saves, so the file is written twice.
     */
    public void setNewPatchId(Context context){
        deletePatchIdMeasures(getCurrentPatchId(), context);
        currentPatchId = UUID.randomUUID().toString();
        deleteDayMeasures();
        saveProfile(context);
    }

    /**
     * Keeps, in order, every reading whose patch id differs from idPatch, and saves only when a
     * list exists. Each stored reading needs a non-null patch id, or the equals call throws.
     */
    public void deletePatchIdMeasures(String idPatch, Context context){
        if (measures!=null){
            ArrayList<Measure> temporal = new ArrayList<Measure>();
            for (int i = 0; i < measures.size(); i++) {
                Measure mMeasure = measures.get(i);
                if (mMeasure.getPatchId().equals(idPatch) == false){
                    temporal.add(mMeasure);
                }
            }
            measures = new ArrayList<Measure>(temporal);
            saveProfile(context);
        }
    }

    /**
     * The cutoff is today's local midnight from the default Calendar. Readings stamped before it
     * are kept, and all others are removed, from any patch and including any timestamps in the
     * future. It does not save; setNewPatchId saves after calling it.
     */
    public void deleteDayMeasures(){
        if (measures != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            long todayDateStartOfDay = calendar.getTimeInMillis();
            ArrayList<Measure> temporal = new ArrayList<Measure>();
            for (int i = 0; i < measures.size(); i++) {
                Measure mMeasure = measures.get(i);
                if (mMeasure.getTimestamp() < todayDateStartOfDay) {
                    temporal.add(mMeasure);
                }
            }
            measures = new ArrayList<Measure>(temporal);
        }
    }

    public boolean isTutorialLearned() {
        return tutorialLearned;
    }

    public void setTutorialLearned(boolean tutorialLearned, Context context) {
        this.tutorialLearned = tutorialLearned;
        saveProfile(context);
    }

    /**
     * Static lookup by code, separate from the instance getter of the same name. Codes 0-5 match
     * the skinPhototypes keys, and any other code returns the default string.
     */
    public static String getSkinColor(int nColor){
        String color;
        switch (nColor){
            case 0:
                color = "#F7E6D3";
                break;
            case 1:
                color = "#f1d2b6";
                break;
            case 2:
                color = "#EFC69A";
                break;
            case 3:
                color = "#d6ae87";
                break;
            case 4:
                color = "#845736";
                break;
            case 5:
                color = "#5a3c20";
                break;
            default:
                color = "#00000000";
                break;
        }
        return color;
    }

    /**
     * Eye codes 0-2 have their own strings; any other code falls to the same default string that
     * skin and hair use.
     */
    public static String getEyesColor(int nEyesColor){
        String color;
        switch (nEyesColor){
            case 0:
                color = "#0091E0";
                break;
            case 1:
                color =  "#25C084";
                break;
            case 2:
                color =  "#854013";
                break;
            default:
                color = "#00000000";
                break;
        }
        return color;
    }

    /**
     * Hair has five coded strings (0-4), while hairPhototypes covers only codes 0-3.
     */
    public static String getHairColor(int nHairColor){
        String color;
        switch (nHairColor){
            case 0:
                color =  "#f3d38f";
                break;
            case 1:
                color =  "#DA7C4E";
                break;
            case 2:
                color =  "#c59a72";
                break;
            case 3:
                color =  "#7F7F7F";
                break;
            case 4:
                color =  "#000000";
                break;
            default:
                color = "#00000000";
                break;
        }
        return color;
    }

    /**
     * Codes 0-2 come from string resources, code 3 is a fixed English text, and anything else
     * gives "N/A".
     */
    public static String getSkinTypeString(int skinType, Context context){
        String stringSkin;
        switch (skinType){
            case 0:
                stringSkin = context.getResources().getString(R.string.DRY);
                break;
            case 1:
                stringSkin = context.getResources().getString(R.string.NORMAL);
                break;
            case 2:
                stringSkin = context.getResources().getString(R.string.MIXED);
                break;
            case 3:
                stringSkin = "OILY";
                break;
            default:
                stringSkin = "N/A";
                break;
        }
        return stringSkin;
    }

    /**
     * Fixed lowercase names that do not depend on locale; code 2 is reported as "combination", not
     * the MIXED resource text.
     */
    public static String getSkinTypeStringForEventTracker(int skinType){
        String stringSkin;
        switch (skinType){
            case 0:
                stringSkin = "dry";
                break;
            case 1:
                stringSkin = "normal";
                break;
            case 2:
                stringSkin = "combination";
                break;
            case 3:
                stringSkin = "oily";
                break;
            default:
                stringSkin = "N/A";
                break;
        }
        return stringSkin;
    }

    /**
     * Same pattern for protection codes 0-3; here code 2 is "oil", while
     * getDefinitionForFavouriteProtection titles it "Fluid".
     */
    public static String getFavouriteProtectionStringForEventTracker(int protection){
        String stringProtection;
        switch (protection){
            case 0:
                stringProtection = "cream";
                break;
            case 1:
                stringProtection = "spray";
                break;
            case 2:
                stringProtection = "oil";
                break;
            case 3:
                stringProtection = "lotion";
                break;
            default:
                stringProtection = "N/A";
                break;
        }
        return stringProtection;
    }

    /**
     * Returns the earliest of today's current-patch readings, or, when there are none, a new
     * Measure with UVA, UVI, uvaAllowance and timestamp at -1 and UVB at 0; it never returns null.
     */
    public Measure getFirstDayMeasure(){
        ArrayList<Measure> day = getLastMeasuresSortedOfToday();
        if (day==null){
            return new Measure();
        }else if (day.size()==0){
            return new Measure();
        } else {
            return day.get(0);
        }
    }

    public String getUserID() {
        return userID;
    }



    public String getCurrentPatchId() {
        return currentPatchId;
    }

    /**
     * A missing risk gives a new UNKNOWN zone on each call. It is not stored, so saving still
     * writes no risk.
     */
    public RiskZone getLastRisk(){
        if (lastRisk==null){
            return new RiskZone(RiskZone.UNKNOWN);
        } else {
            return lastRisk;
        }
    }

    public void setLastRisk(RiskZone lastRisk, Context context) {
        this.lastRisk = lastRisk;
        saveProfile(context);
    }

    /**
     * Sorts a fresh list of the current patch's readings from all days by timestamp and returns
     * the latest, or null when the patch has none. The stored list is not reordered.
     */
    public Measure getLastMeasure (){
        ArrayList<Measure> measures = getMeasuresForLastPatchId();
        Collections.sort(measures, new Comparator<Measure>(){
            public int compare(Measure o1, Measure o2) {
                long t1 = o1.getTimestamp();
                long t2 = o2.getTimestamp();
                return t1 < t2 ? -1 : (t1 == t2) ? 0 : 1;
            }
        });
        if (measures==null || measures.size()==0){
            return null;
        } else {
            return measures.get(measures.size() - 1);
        }
    }

    /**
     * Returns the live list, which may be null; changes made through it alter this profile and are
     * written on the next save.
     */
    public ArrayList<Measure> getMeasures(){
        return measures;
    }

    /**
     * Covers all days for the current patch, compares ids without regard to case, and keeps the
     * stored order. Always returns a new list, empty when there are no readings.
     */
    public ArrayList<Measure> getMeasuresForLastPatchId(){
        ArrayList<Measure> patchMeasures = new ArrayList<Measure>();
        if (measures == null || measures.size()==0){
            return patchMeasures;
        }
        for (Measure measure : measures) {
            if (measure.getPatchId().equalsIgnoreCase(getCurrentPatchId())){
                patchMeasures.add(measure);
            }
        }
        return patchMeasures;
    }

    public void setAgeIndex(int age){
        this.age = age;
    }

    public int getAgeIndex(){
        return age;
    }

    /**
     * Plain setter: unlike setNewPatchId, it neither removes readings nor saves.
     */
    public void setCurrentPatchId(String mCurrentPatchId){
        currentPatchId = mCurrentPatchId;
    }

    public void setCityChoosen(String cityChoosen){
        this.cityChoosen = cityChoosen;
    }

    public String getCityChoosen(){
        return cityChoosen;
    }

    public float getLastUVA() {
        return lastUVA;
    }

    public void setLastUVA(float lastUVA) {
        this.lastUVA = lastUVA;
    }

    public float getLastUVB() {
        return lastUVB;
    }

    public void setLastUVB(float lastUVB) {
        this.lastUVB = lastUVB;
    }

    /**
     * English definitions for skin type codes 0-3; any other code gives null.
     */
    public static String getDefinitionForSkinTypeItem(Context context, int nSkinTypeItem) {
        String skinTypeDefinition;
        switch (nSkinTypeItem) {
            case 0:
                skinTypeDefinition = "Often feels tight and rough.";
                break;
            case 1:
                skinTypeDefinition = "Smooth, problem-free skin.";
                break;
            case 2:
                skinTypeDefinition = "Dry cheeks and an oily T- zone.";
                break;
            case 3:
                skinTypeDefinition = "Imperfection-prone skin, excess sebum production.";
                break;
            default:
                skinTypeDefinition = null;
                break;
        }
        return skinTypeDefinition;
    }

    public boolean hasPostScanTutorialBeenSeen() {
        return hasPostScanTutorialBeenSeen;
    }

    public void setHasPostScanTutorialBeenSeen(boolean hasPostScanTutorialBeenSeen) {
        this.hasPostScanTutorialBeenSeen = hasPostScanTutorialBeenSeen;
    }

    public boolean allowDataShare(){
        return allowDataShare;
    }

    public void setAllowDataShare(boolean mAllowDataShare){
        allowDataShare = mAllowDataShare;
    }

    public boolean wasMeasureTooEarly(Measure measure){
        return false;
    }

    /**
     * True only when today's current-patch list holds exactly one reading, so it turns false once
     * a second reading arrives.
     */
    public boolean wasThereFirstMeasure(){
        ArrayList<Measure> measuresSorted = getLastMeasuresSortedOfToday();
        if (measuresSorted==null || measuresSorted.size()!=1){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the hour of the reading's timestamp in the default time zone: 17:59 counts and 18:00
     * does not, and the window starts at 8:00.
     */
    public boolean isMeasureBetweenTheDay(Measure measure){
        long timeStampMeasure = measure.getTimestamp();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeStampMeasure));
        int hourMeasure = calendar.get(Calendar.HOUR_OF_DAY);
        return (hourMeasure>=8 && hourMeasure<18);
    }

    /**
     * Checks the day and month of the latest of today's readings against now. That list holds only
     * readings dated today, so the result is true exactly when the list is non-empty.
     */
    public boolean didImeasureToday(){
        ArrayList<Measure> measuresSorted = getLastMeasuresSortedOfToday();
        if (measuresSorted==null || measuresSorted.size()==0){
            return false;
        } else {
            Measure mMeasure = measuresSorted.get(measuresSorted.size() - 1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));
            int todayDayNumber = calendar.get(Calendar.DAY_OF_MONTH);
            int todayMonthNumber = calendar.get(Calendar.MONTH);
            calendar.setTime(new Date(mMeasure.getTimestamp()));
            int measureDayNumber = calendar.get(Calendar.DAY_OF_MONTH);
            int measureMonthNumber = calendar.get(Calendar.MONTH);
            if (todayMonthNumber==measureMonthNumber && todayDayNumber==measureDayNumber){
                return true;
            }
            return false;
        }
    }

    /**
     * Only the title varies: code 1 comes from a string resource, codes 0, 2 and 3 are fixed
     * English words, and the description is always empty. WordUtils.capitalize upper-cases the
     * first letter of each word.
     */
    public static ItemDefinition getDefinitionForFavouriteProtection(Context context, int nFavouriteProtection) {
        String favouriteProtectionTitle = "";
        String favouriteProtectionDescription = "";
        switch (nFavouriteProtection) {
            case 0:
                favouriteProtectionTitle = "Cream";
                break;
            case 1:
                favouriteProtectionTitle = context.getResources().getString(R.string.SPRAY);
                break;
            case 2:
                favouriteProtectionTitle = "Fluid";
                break;
            case 3:
                favouriteProtectionTitle = "Lotion";
                break;
            default:
                favouriteProtectionTitle = "";
                favouriteProtectionDescription = "";
                break;
        }
        return new ItemDefinition(WordUtils.capitalize(favouriteProtectionTitle), favouriteProtectionDescription);

    }
    /**
     * Codes 0-5 load a title and a description from resources, and the description is split at
     * newlines into one array entry per line. Any other code gives an empty title and a two-entry
     * array of empty strings. The array constructor is used, so description stays empty and
     * descriptionArr carries the lines.
     */
    public static ItemDefinition getDefinitionForSkinItem(Context context, int nItemDefinitionForSkin) {
        String itemDefinitionForSkinTitle;
        String[] itemDefinitionForSkinDescription;
        switch (nItemDefinitionForSkin) {
            case 0:
                itemDefinitionForSkinTitle = context.getResources().getString(R.string.item0title);
                itemDefinitionForSkinDescription = context.getResources().getString(R.string.item0description).split("\n");
                break;
            case 1:
                itemDefinitionForSkinTitle = context.getResources().getString(R.string.item1title);
                itemDefinitionForSkinDescription = context.getResources().getString(R.string.item1description).split("\n");
                break;
            case 2:
                itemDefinitionForSkinTitle = context.getResources().getString(R.string.item2title);
                itemDefinitionForSkinDescription = context.getResources().getString(R.string.item2description).split("\n");
                break;
            case 3:
                itemDefinitionForSkinTitle = context.getResources().getString(R.string.item3title);
                itemDefinitionForSkinDescription = context.getResources().getString(R.string.item3description).split("\n");
                break;
            case 4:
                itemDefinitionForSkinTitle = context.getResources().getString(R.string.item4title);
                itemDefinitionForSkinDescription = context.getResources().getString(R.string.item4description).split("\n");
                break;
            case 5:
                itemDefinitionForSkinTitle = context.getResources().getString(R.string.item5title);
                itemDefinitionForSkinDescription = context.getResources().getString(R.string.item5description).split("\n");
                break;
            default:
                String[] res = new String[2];
                res[0] = "";
                res[1] = "";
                itemDefinitionForSkinTitle = "";
                itemDefinitionForSkinDescription = res;
                break;
        }
        return new ItemDefinition(WordUtils.capitalize(itemDefinitionForSkinTitle), itemDefinitionForSkinDescription);

    }

    /**
     * Eye codes 0-2 get a resource title; the description is always empty.
     */
    public static ItemDefinition getDefinitionForEyesItem(Context context, int nItemDefinitionForEyes) {
        String itemDefinitionForEyesTitle = "";
        String itemDefinitionForEyesDescription = "";
        switch (nItemDefinitionForEyes) {
            case 0:
                itemDefinitionForEyesTitle = context.getResources().getString(R.string.blue);
                break;
            case 1:
                itemDefinitionForEyesTitle = context.getResources().getString(R.string.green);
                break;
            case 2:
                itemDefinitionForEyesTitle = context.getResources().getString(R.string.brown);
                break;
            default:
                itemDefinitionForEyesTitle = "";
                itemDefinitionForEyesDescription = "";
                break;
        }
        return new ItemDefinition(WordUtils.capitalize(itemDefinitionForEyesTitle), itemDefinitionForEyesDescription);

    }

    /**
     * Hair codes 0-4 get a resource title; the description is always empty.
     */
    public static ItemDefinition getDefinitionForHairItem(Context context, int nItemDefinitionForHair) {
        String itemDefinitionForHairTitle = "";
        String itemDefinitionForHairDescription = "";
        switch (nItemDefinitionForHair) {
            case 0:
                itemDefinitionForHairTitle = context.getResources().getString(R.string.blonde);
                break;
            case 1:
                itemDefinitionForHairTitle = context.getResources().getString(R.string.red_hair);
                break;
            case 2:
                itemDefinitionForHairTitle = context.getResources().getString(R.string.brunette);
                break;
            case 3:
                itemDefinitionForHairTitle = context.getResources().getString(R.string.grey);
                break;
            case 4:
                itemDefinitionForHairTitle = context.getResources().getString(R.string.dark_hair);
                break;
            default:
                itemDefinitionForHairTitle = "";
                itemDefinitionForHairDescription = "";
                break;
        }
        return new ItemDefinition(WordUtils.capitalize(itemDefinitionForHairTitle), itemDefinitionForHairDescription);

    }

    /**
     * Static table shared by all profiles, keyed by phototype 1-6. getZoneForMeasure reads both
     * bounds divided by 10, and getPercentOfSafeZone reads only the lower bound.
     */
    @Expose
    public static HashMap<Integer, Interval> tablePhototypes = new HashMap<>();

    /**
     * Fills the table only while it is empty, so repeated calls do nothing. Phototypes 5 and 6 get
     * the same interval.
     */
    public static void initTablePhototypesIfNeeded(){
        if (tablePhototypes == null || tablePhototypes.size()==0){
            tablePhototypes.put(1, new Interval(0.015f, 0.03f));
            tablePhototypes.put(2, new Interval(0.022f, 0.044f));
            tablePhototypes.put(3, new Interval(0.029f, 0.058f));
            tablePhototypes.put(4, new Interval(0.037f, 0.074f));
            tablePhototypes.put(5, new Interval(0.044f, 0.088f));
            tablePhototypes.put(6, new Interval(0.044f, 0.088f));
        }
    }

    // Risk zone (-1 unknown, 0 safe, 1 medium, 2 high) from the hourly dose rate since today's highest measure
    public int getZoneForMeasure(Measure measure){
        initTablePhototypesIfNeeded();
        if (measures == null) return RiskZone.UNKNOWN;
        ArrayList<Measure> filtered = new ArrayList<Measure>();
        for (Measure mMeasure : measures) {
            if (mMeasure.getPatchId().equals(getCurrentPatchId())){
                filtered.add(mMeasure);
            }
        }
        // UNKNOWN also when the current patch has no readings or none is dated today, so the steps
        // below always have a reference reading.
        if (filtered.size()==0 || didImeasureToday()==false) return RiskZone.UNKNOWN;
        // The reference is today's current-patch reading with the highest UVA, the later one on
        // ties. The rate is measured from its time to now, not from the given measure's time.
        Measure maxMeasure = getHighestMeasureForToday();
        long timestampMaxMeasure = maxMeasure.getTimestamp();
        float minutesDifference = (System.currentTimeMillis() - timestampMaxMeasure) / 60000.0f;
        Log.i("JACK", "MINUTES DIFFERENCE MEASURES: "+minutesDifference);
        float hoursDifference = minutesDifference / 60.0f;
        Log.i("JACK", "HOURS DIFFERENCE MEASURES: "+hoursDifference);
        // If the given reading is below the reference in both UVA and UVB, these maxima equal the
        // reference, the rise is zero, and the zone is SAFE.
        float UVA = Math.max(measure.getUVA(), maxMeasure.getUVA());
        float UVB = Math.max(measure.getUVB(), maxMeasure.getUVB());
        if (tablePhototypes.containsKey(getPhototype())==false) return RiskZone.UNKNOWN;
        float Quantity = UVA+UVB;
        float maxQuantity = maxMeasure.getUVA()+maxMeasure.getUVB();
        // Rise per hour of UVA plus UVB. Example for phototype 2, whose limits are 0.0022 and
        // 0.0044: a reference of 0.5 + 0.1 taken two hours ago and a new reading of 0.505 + 0.1
        // give (0.605 - 0.6) / 2 = 0.0025, which is MEDIUM.
        Quantity = (Quantity - maxQuantity) / hoursDifference;
        Interval interval = tablePhototypes.get(getPhototype());
        float lowerLimit = interval.lower / 10.0f;
        float upperLimit = interval.upper / 10.0f;
        Log.i("JACK", "CURRENT MEASURE TIMESTAMP: "+measure.getTimestamp());
        Log.i("JACK", "BIGGEST MEASURE TIMESTAMP: "+maxMeasure.getTimestamp());
        Log.i("JACK", "UVA: "+measure.getTimestamp());
        Log.i("JACK", "UVB: "+maxMeasure.getTimestamp());
        Log.i("JACK", "Risk quantity: "+Quantity);
        // If the reference's timestamp equals now, the division gives Infinity for a positive
        // rise, which is HIGH, or NaN for zero rise. NaN fails every comparison and reaches the
        // final UNKNOWN.
        if (Quantity < lowerLimit){
            return RiskZone.SAFE;
        } else if (Quantity >= lowerLimit && Quantity < upperLimit){
            return RiskZone.MEDIUM;
        } else if (Quantity >= upperLimit){
            return RiskZone.HIGH;
        }
        return RiskZone.UNKNOWN;
    }


    /**
     * The constructor caps values above HIGH at HIGH, but values below UNKNOWN, and any value
     * passed to setMyRisk, are kept as given.
     */
    public static class RiskZone{
        public static final transient int UNKNOWN = -1;
        public static final transient int SAFE = 0;
        public static final transient int MEDIUM = 1;
        public static final transient int HIGH = 2;
        public int myRisk;

        public RiskZone(int myRisk) {
            this.myRisk = (myRisk > HIGH) ? HIGH : myRisk;
        }

        public int getMyRisk() {
            return myRisk;
        }

        public void setMyRisk(int myRisk) {
            this.myRisk = myRisk;
        }

        /**
         * Maps the four levels to string resources, with HIGH using the CRITICAL resource; any
         * other value gives an empty string.
         */
        public String getStringRisk(Context context){
            String result = "";
            if (getMyRisk() == UserProfile.RiskZone.UNKNOWN){
                result = context.getString(R.string.UNKNOWN);
            } else if (getMyRisk() == UserProfile.RiskZone.SAFE){
                result = context.getString(R.string.SAFE);
            } else if (getMyRisk() == UserProfile.RiskZone.MEDIUM){
                result = context.getString(R.string.MEDIUM);
            } else if (getMyRisk() == UserProfile.RiskZone.HIGH){
                result = context.getString(R.string.CRITICAL);
            }
            return result;
        }

        /**
         * Same mapping to color resources; an unmatched value keeps Color.BLACK.
         */
        public int getColourRisk(Context context){
            int result = Color.BLACK;
            if (getMyRisk() == UserProfile.RiskZone.UNKNOWN){
                result = context.getResources().getColor(R.color.gray1);
            } else if (getMyRisk() == UserProfile.RiskZone.SAFE){
                result = context.getResources().getColor(R.color.green1);
            } else if (getMyRisk() == UserProfile.RiskZone.MEDIUM){
                result = context.getResources().getColor(R.color.orangeSelected);
            } else if (getMyRisk() == UserProfile.RiskZone.HIGH){
                result = context.getResources().getColor(R.color.red1);
            }
            return result;
        }
    }

    /**
     * Lower and upper bounds of one phototype's allowance, as used by getZoneForMeasure and
     * getPercentOfSafeZone.
     */
    public static class Interval{
        public float lower;
        public float upper;
        public Interval(float inf, float sup){
            lower = inf;
            upper = sup;
        }
    }

    /**
     * Which constructor is used decides what is filled: description (a single text, default empty)
     * or descriptionArr (lines, default null).
     */
    public static class ItemDefinition{
        public String title = "";
        public String description = "";
        public String[] descriptionArr;

        public ItemDefinition(String title, String description){
            this.title = title;
            this.description = description;
        }

        public ItemDefinition(String title, String[] descriptionArr){
            this.title = title;
            this.descriptionArr = descriptionArr;
        }
    }


    /**
     * A value of -1 marks a field not given: the no-argument constructor, which Gson uses and
     * which also builds placeholder results, leaves UVI, UVA, uvaAllowance and timestamp at -1 and
     * UVB at 0.
     */
    public static class Measure implements Serializable{
        private float UVI=-1;
        private float UVA=-1;
        private float UVB;
        private long timestamp=-1;
        private float uvaAllowance=-1;
        private String patchId;
        private float sunstockPercentage;
        private RiskZone riskSuffered;
        /**
         * Declared as Object; the six-argument constructor stores a boxed Float here.
         */
        private Object originalUVA;
        public enum UsedSunscreen {YES, NO, NOT_NEEDED};
        private float maxBoundary;
        /**
         * Stored in JSON under the name sunstock_used; a reading without that key keeps
         * NOT_NEEDED.
         */
        @SerializedName("sunstock_used")
        private UsedSunscreen usedSunscreen = UsedSunscreen.NOT_NEEDED;

        public Measure(){

        }

        /**
         * Stamps the reading with the current time; patchId stays null until setMeasure sets it.
         */
        public Measure(float UVA, float UVB, float UVI, float uvaAllowance, float originalUVA, float maxBoundary){
            this.UVA = UVA;
            this.UVB = UVB;
            this.UVI = UVI;
            this.timestamp = System.currentTimeMillis();
            this.uvaAllowance = uvaAllowance;
            this.originalUVA = originalUVA;
            this.maxBoundary = maxBoundary;
        }

        /**
         * getPercentOfSafeZone writes this field directly on the measure it is given, and only on
         * its positive path.
         */
        public float getSunstockPercentage(){
            return sunstockPercentage;
        }

        public String getPatchId() {
            return patchId;
        }

        public float getUvaAllowance(){
            return uvaAllowance;
        }

        public void setPatchId(String mPatchId) {
            patchId = mPatchId;
        }

        public float getUVA(){
            return UVA;
        }

        public long getTimestamp(){
            return timestamp;
        }

        public float getUVB() {
            return UVB;
        }

        public void setUVA(float UVA) {
            this.UVA = UVA;
        }

        public RiskZone getRiskSuffered() {
            if (riskSuffered==null){
                return new RiskZone(RiskZone.UNKNOWN);
            }
            return riskSuffered;
        }

        public void setRiskSuffered(RiskZone riskSuffered) {
            this.riskSuffered = riskSuffered;
        }

        public float getUVI() {
            return UVI;
        }

        public Object getOriginalUVA() {
            return originalUVA;
        }

        /**
         * Only YES or NO can be set here; once either is set, no setter restores NOT_NEEDED.
         */
        public void setUsedSunscreen(boolean usedSunscreen) {
            if (usedSunscreen){
                this.usedSunscreen = UsedSunscreen.YES;
            } else {
                this.usedSunscreen = UsedSunscreen.NO;
            }
        }

        /**
         * True only for YES; NO and NOT_NEEDED both give false.
         */
        public boolean getUsedSunscreen(){
            return usedSunscreen == UsedSunscreen.YES ? true : false;
        }

        /**
         * True for both YES and NO and false only for NOT_NEEDED, so it tells whether the question
         * applied, not how it was answered.
         */
        public boolean shouldHaveUsedSuncreen(){
            return usedSunscreen == UsedSunscreen.NOT_NEEDED ? false : true;
        }

        public float getMaxBoundary(){
            return maxBoundary;
        }
    }

    /**
     * Scans today's current-patch readings for the lowest UVA; the <= test lets a later reading
     * win ties. With none, it returns a placeholder whose UVA is Float.MAX_VALUE.
     */
    private Measure getLowestMeasureForToday(){
        ArrayList<Measure> measures = getLastMeasuresSortedOfToday();
        Measure lowestMeasure = new Measure();
        lowestMeasure.setUVA(Float.MAX_VALUE);
        for (int i = 0; i < measures.size(); i++) {
            if (measures.get(i).getUVA() <= lowestMeasure.getUVA() && measures.get(i).getPatchId().equals(getCurrentPatchId())) {
                lowestMeasure = measures.get(i);
            }
        }
        return lowestMeasure;
    }

    /**
     * Starts at -1 so that any reading qualifies, even one with the unset UVA of -1. With none,
     * the placeholder has timestamp -1; getZoneForMeasure and getPercentOfSafeZone call this only
     * after didImeasureToday is true.
     */
    private Measure getHighestMeasureForToday(){
        ArrayList<Measure> measures = getLastMeasuresSortedOfToday();
        Measure maxMeasure = new Measure();
        maxMeasure.setUVA(-1);
        for (int i = 0; i < measures.size(); i++) {
            if (measures.get(i).getUVA() >= maxMeasure.getUVA() && measures.get(i).getPatchId().equals(getCurrentPatchId())) {
                maxMeasure = measures.get(i);
            }
        }
        return maxMeasure;
    }

    /**
     * Earliest of today's readings; with none, returns a placeholder with UVA 0, UVB 0 and
     * timestamp -1.
     */
    private Measure getFirstMeasureForToday(){
        ArrayList<Measure> measures = getLastMeasuresSortedOfToday();
        Measure firstMeasure = new Measure();
        if (measures.size()>0){
            firstMeasure = measures.get(0);
        } else {
            firstMeasure.setUVA(0);
        }
        return firstMeasure;
    }

    /**
     * Measures how much of the phototype's lower allowance has been used since today's first
     * reading. The result is stored in lastPercentageHeart through setLastPercentageHeart, which
     * saves the profile.
     */
    public float getPercentOfSafeZone(Measure measure, Context context){
        getLastPercentageHeart();
        initTablePhototypesIfNeeded();
        if (measures == null) return 0f;
        ArrayList<Measure> filtered = new ArrayList<Measure>();
        for (Measure mMeasure : measures) {
            if (mMeasure.getPatchId().equals(getCurrentPatchId())){
                filtered.add(mMeasure);
            }
        }
        // Returns 0 without storing anything when there is no list, the current patch has no
        // readings, or none is dated today.
        if (filtered==null || filtered.size()==0 || didImeasureToday()==false) return 0f;
        Measure firstMeasure = getFirstMeasureForToday();
        Measure maxMeasure = getHighestMeasureForToday();
        long timestampFirstMeasure = firstMeasure.getTimestamp();

        // Each of UVA and UVB is at least the value from today's highest-UVA reading, so a new
        // reading that comes in lower does not reduce the figure.
        float UVA = Math.max(measure.getUVA(), maxMeasure.getUVA());
        float UVB = Math.max(measure.getUVB(), maxMeasure.getUVB());
        Log.i("JACK", "FIRST MEASURED UVA"+firstMeasure.getUVA());
        Log.i("JACK", "FIRST MEASURED UVB"+firstMeasure.getUVB());
        Log.i("JACK", "CURRENT MEASURE UVA"+measure.getUVA());
        Log.i("JACK", "CURRENT MEASURE UVB"+measure.getUVB());
        Log.i("JACK", "HIGHEST MEASURED UVA"+maxMeasure.getUVA());
        Log.i("JACK", "HIGHEST MEASURED UVB"+maxMeasure.getUVB());

        String log = "";
        for (Measure measure1 : filtered) {
            log+="\t"+(new Date(measure1.getTimestamp()))+" "+measure1.getUVA()+" | "+measure1.getUVB()+"\n";
        }
        Log.i("JACK", "All measures for current patch:\n"+log);
        if (tablePhototypes.containsKey(getPhototype())==false) return 0f;
        float Quantity = UVA+UVB;
        float lastQuantity = firstMeasure.getUVA()+firstMeasure.getUVB();
        // Rise since today's first reading. Example for skinColor 2 (phototype 3, lower bound
        // 0.029): a first reading of 0.4 + 0.1 and a current and highest of 0.41 + 0.1 give a rise
        // of 0.01, so 100 × 0.01 / 0.029 ≈ 34.5 percent.
        Quantity = Quantity - lastQuantity;
        // A negative rise stores and saves 0 and returns 0, leaving the measure's
        // sunstockPercentage untouched.
        if (Quantity<0){
            setLastPercentageHeart(0f, context);
        } else {
            float ALLOWANCE = tablePhototypes.get(getPhototype()).lower;
            lastPercentageHeart = (100.0f*Quantity/ALLOWANCE);
            // This clamping matches setLastPercentageHeart, so the value copied into the measure
            // is already within 0-100.
            if (lastPercentageHeart>100){
                lastPercentageHeart = 100.0f;
            }
            if (lastPercentageHeart<0){
                lastPercentageHeart = 0;
            }
            setLastPercentageHeart(lastPercentageHeart, context);
            Log.i("JACK", "Quantity:"+Quantity);
            Log.i("JACK", "LastQuantity:"+lastQuantity);
            Log.i("JACK", "Heart:"+lastPercentageHeart);
            Log.i("JACK", "ALLOWANCE:"+ALLOWANCE);
            measure.sunstockPercentage = lastPercentageHeart;
            return lastPercentageHeart;
        }
        return 0.0f;
    }

    public boolean hasUserScannedYet() {
        return hasUserScannedYet;
    }

    public void setUserScanned(boolean userScanned) {
        this.hasUserScannedYet = userScanned;
    }


    /**
     * Base filter for the daily queries: keeps current-patch readings whose timestamp falls on
     * today's day, month and year in the default time zone, sorted oldest first. It always returns
     * a new list, empty rather than null. Every reading needs a non-null patch id, or the equals
     * call throws.
     */
    public ArrayList<Measure> getLastMeasuresSortedOfToday(){
        ArrayList<Measure> listOrdered = new ArrayList<Measure>();
        if (measures!=null){
            ArrayList<Measure> filtered = new ArrayList<Measure>();
            for (Measure mMeasure : measures) {
                if (mMeasure.getPatchId().equals(getCurrentPatchId())){
                    filtered.add(mMeasure);
                }
            }
            if (filtered.size()!=0) {
                // One Calendar is reused: it is first set to now to read today's date, then to
                // each reading's timestamp in turn.
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.setTime(new Date(System.currentTimeMillis()));
                int dayNumberToday = calendar.get(Calendar.DAY_OF_MONTH);
                int monthNumberToday = calendar.get(Calendar.MONTH);
                int yearNumberToday = calendar.get(Calendar.YEAR);
                for (int i = 0; i < filtered.size(); i++) {
                    Measure measure = filtered.get(i);
                    calendar.setTime(new Date(measure.getTimestamp()));
                    int dayNumberMeasure = calendar.get(Calendar.DAY_OF_MONTH);
                    int monthNumberMeasure = calendar.get(Calendar.MONTH);
                    int yearNumberMeasure = calendar.get(Calendar.YEAR);
                    if (dayNumberMeasure == dayNumberToday && monthNumberMeasure == monthNumberToday && yearNumberMeasure == yearNumberToday) {
                        listOrdered.add(measure);
                    }
                }
                Collections.sort(listOrdered, new Comparator<Measure>() {
                    public int compare(Measure o1, Measure o2) {
                        long t1 = o1.getTimestamp();
                        long t2 = o2.getTimestamp();
                        return t1 < t2 ? -1 : (t1 == t2) ? 0 : 1;
                    }
                });
            }
        }
        return listOrdered;
    }
}
