/*
 * Holds the signed-in user as a single shared instance from currentUser(), kept in step with the
 * preference store through SharedPreferenceManager. Login data from the server arrives as a map in
 * didSuccessfullyLogin, which passes it to updateUser; that copies the keys present onto the
 * instance and persists it with saveCachedUser. The login method then chooses between a forced
 * upgrade dialog, a suggested upgrade, a review prompt, or going straight to CMClassActivity.
 * Getters such as getUserID and onTrackPurchased reload the cached copy with loadCachedUser when
 * userid is not positive, so they work after the process restarts, and logOut clears the stored
 * copy and resets the shared instance in place.
 */
package com.bralara.classmessenger.io.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bralara.classmessenger.Config;
import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CMUser {
    private static String TAG = "CMUser";

    /**
     * Lazily created by currentUser(); logOut resets this object rather than replacing it, so
     * references held elsewhere stay on the same instance.
     */
    private static CMUser _currentUser = null;

    public int userid;
    public String firstname;
    public String lastname;
    public String username;
    public String password;
    public String email;
    public String phone1;
    public String phone2;
    public String profile;
    public String location;
    public String deviceids;
    public String emailvalidated;
    public String updatedat;
    public String createdat;
    public String onTrackPurchaseDate;
    public String onTrackPurchaseType;
    /**
     * Filled from the server's "maxontracks" key in updateUser, and only when that value is above
     * zero.
     */
    public int onTracksRemaining;
    /**
     * Once true and saved, it is also written under a per-user preference key that updateUser
     * reads back, so a later server update does not lose it.
     */
    public boolean onTrackCTARemoved;
    public List<CMClass> classList;
    /**
     * loadCachedUser and reset put an empty map here in place of null, so both maps are non-null
     * after either call.
     */
    public HashMap<String, Object> classMessages;
    public HashMap<String, Object> classMembers;
    public String serverURL;
    public String userAgeCategory;

    private CMUser() { }

    /**
     * Synchronized so two threads calling at once cannot each create an instance; the returned
     * object stays empty until loadCachedUser or updateUser fills it.
     */
    public synchronized static CMUser currentUser() {
        if (_currentUser == null) {
            _currentUser = new CMUser();
        }

        return _currentUser;
    }

    /**
     * Removes the cached user and the age category but leaves the "username" preference and any
     * per-user CTA key, then clears the fields of the shared instance in place.
     */
    public void logOut(Activity act){
        SharedPreferenceManager spManager = new SharedPreferenceManager(act);
        spManager.removePref("CMUser");
        spManager.removePref("userAgeCategory");
        _currentUser.reset();
    }

    /**
     * A userid of zero or less is taken to mean the in-memory copy is empty, so the cached copy is
     * loaded first; if nothing is cached the result stays 0.
     */
    public int getUserID(Context context){
        if(userid <= 0) { this.loadCachedUser(context); }

        return userid;
    }

    /**
     * Each of these setters saves the whole user at once, so the change is stored even if nothing
     * else saves afterward.
     */
    public void setOnTracksRemaining(int numTracks, Context context) {
        this.onTracksRemaining = numTracks;
        this.saveCachedUser(context);
    }

    public void setOnTrackPurchaseDate(String purchaseDate, Context context) {
        this.onTrackPurchaseDate = purchaseDate;
        this.saveCachedUser(context);
    }

    public String getOnTrackPurchaseDate(Context context){
        if(userid <= 0) { this.loadCachedUser(context); }

        return onTrackPurchaseDate;
    }

    public void setOnTrackCTARemoved(boolean removed, Context context) {
        this.onTrackCTARemoved = removed;
        this.saveCachedUser(context);
    }

    /**
     * True for any non-null category other than "adult" in any letter case: "Adult" gives false,
     * "teen" gives true, and a null category gives false.
     */
    public boolean isMinor(Context context){
        if(userid <= 0) { this.loadCachedUser(context); }

        return (this.userAgeCategory != null && !this.userAgeCategory.toLowerCase().equals("adult"));
    }

    public boolean onTrackPurchased(Context context){
        if(userid <= 0){ this.loadCachedUser(context); }

        boolean result = false;
        if (this.onTrackPurchaseDate != null && this.onTrackPurchaseDate.length() > 0) {
            try {
                // The stored date is read as UTC in this exact pattern; a string in any other form
                // throws ParseException, which is printed, and the method returns false.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date purchaseDate = formatter.parse(this.onTrackPurchaseDate);
                Date now = Calendar.getInstance().getTime();
                // Elapsed whole seconds, compared with 365*24*3600 = 31,536,000. A purchase 100
                // days ago gives 8,640,000 and counts as purchased; a date in the future gives a
                // negative difference and also counts.
                long timeDiff = (now.getTime() - purchaseDate.getTime())/1000;
                if (timeDiff < (365 * 24 * 3600)) {
                    result = true;
                }
            }
            catch (ParseException e){
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Copies each field from the deserialized copy into this instance instead of swapping
     * instances, so code holding currentUser() sees the loaded values. When no copy is stored,
     * only the two maps are set and the other fields keep their values.
     */
    public CMUser loadCachedUser(Context act){
        SharedPreferenceManager spManager = new SharedPreferenceManager(act);
        CMUser user = spManager.getUserPref("CMUser");
        if(user != null) {
            this.userid = user.userid;
            this.firstname = user.firstname;
            this.lastname = user.lastname;
            this.username = user.username;
            this.password = user.password;
            this.email = user.email;
            this.phone1 = user.phone1;
            this.phone2 = user.phone2;
            this.profile = user.profile;
            this.location = user.location;
            this.deviceids = user.deviceids;
            this.emailvalidated = user.emailvalidated;
            this.updatedat = user.updatedat;
            this.createdat = user.createdat;
            this.onTrackPurchaseDate = user.onTrackPurchaseDate;
            this.onTrackPurchaseType = user.onTrackPurchaseType;
            this.onTracksRemaining = user.onTracksRemaining;
            this.onTrackCTARemoved = user.onTrackCTARemoved;
            this.serverURL = user.serverURL;
            this.classMessages = (user.classMessages == null ? new HashMap<String, Object>() : user.classMessages);
            this.classMembers = (user.classMembers == null ? new HashMap<String, Object>() : user.classMembers);
            this.classList = user.classList;
            this.userAgeCategory = user.userAgeCategory;
        } else {
            this.classMessages = new HashMap<>();
            this.classMembers = new HashMap<>();
        }

        return this;
    }

    /**
     * Serializes the whole object under "CMUser" and also keeps username on its own. The age
     * category is written only when non-empty and the CTA key only when the flag is true, so an
     * earlier stored value stays in place otherwise.
     */
    public void saveCachedUser(Context act){
        SharedPreferenceManager spManager = new SharedPreferenceManager(act);
        spManager.putUserPref("CMUser",this);
        spManager.putPref("username",this.username);

        if (this.userAgeCategory != null && this.userAgeCategory.length() > 0) {
            spManager.putPref("userAgeCategory", this.userAgeCategory);
        }

        if (this.onTrackCTARemoved == true) {
            spManager.putPref("userOnTrackCTARemoved-" + this.userid, "y");
        }
    }

    public CMUser updateUser(Map<String,Object> dict, Activity act){
        // A userid of 0 means the server returned no user, so nothing changes and nothing is
        // saved.
        if(dict == null || Integer.valueOf(dict.get("userid").toString()) == 0){return this;}

        // A negative userid passes the check above but does not overwrite the current id, while
        // the remaining fields are still copied. Absent keys keep their current value, so a
        // partial map updates only what it carries.
        if(Integer.valueOf(dict.get("userid").toString()) > 0) { this.userid = Integer.valueOf(dict.get("userid").toString());}
        if(dict.get("firstname") != null){this.firstname = dict.get("firstname").toString();}
        if(dict.get("lastname") != null){this.lastname = dict.get("lastname").toString();}
        if(dict.get("username") != null){this.username = dict.get("username").toString();}
        if(dict.get("email") != null){this.email = dict.get("email").toString();}
        if(dict.get("phone1") != null){this.phone1 = dict.get("phone1").toString();}
        if(dict.get("phone2") != null){this.phone2 = dict.get("phone2").toString();}
        if(dict.get("profile") != null){this.profile = dict.get("profile").toString();}
        if(dict.get("location") != null){this.location = dict.get("location").toString();}
        if(dict.get("deviceids") != null){this.deviceids = dict.get("deviceids").toString();}
        if(dict.get("emailvalidated") != null){this.emailvalidated = dict.get("emailvalidated").toString();}
        if(dict.get("updatedat") != null){this.updatedat = dict.get("updatedat").toString();}
        if(dict.get("createdat") != null){this.createdat = dict.get("createdat").toString();}
        if(dict.get("userAgeCategory") != null){this.userAgeCategory = dict.get("userAgeCategory").toString();}
        if(dict.get("ontrackpurchasedate") != null){this.onTrackPurchaseDate = dict.get("ontrackpurchasedate").toString();}
        if(dict.get("ontrackpurchasetype") != null){this.onTrackPurchaseType = dict.get("ontrackpurchasetype").toString();}
        // A maxontracks of 0 leaves the remaining count as it was.
        if(dict.get("maxontracks") != null && Integer.valueOf(dict.get("maxontracks").toString()) > 0){this.onTracksRemaining = Integer.valueOf(dict.get("maxontracks").toString());}

        SharedPreferenceManager spManager = new SharedPreferenceManager(act);
        // Restores the flag from the per-user key written by saveCachedUser; this can only turn it
        // on, never off.
        if (spManager.getPref("userOnTrackCTARemoved-" + this.userid) != null && spManager.getPref("userOnTrackCTARemoved-" + this.userid).equals("y")) {
            this.onTrackCTARemoved = true;
        }

        // Records the API base URL in use when this data arrived, then persists everything.
        this.serverURL = Config.kAPIBaseURL();
        this.saveCachedUser(act);

        return this;
    }

    /**
     * Returns null when the server's userid is 0, and this instance otherwise, including when dict
     * is null. CMClassActivity is started here only on the path with no upgrade; on the upgrade
     * paths starting it is left to the dialog buttons.
     */
    public CMUser didSuccessfullyLogin(Map<String,Object> dict, Activity act){
        CMUser user = this;
        if(dict != null) {
            if (Integer.valueOf(dict.get("userid").toString())==0){
                user = null;
            } else {
                updateUser(dict, act);

                String currentVer = HelpUtils.getVersionName(act);

                String minimumVer = dict.get("AndroidVersionMin").toString();
                String currentOnlineVer = dict.get("AndroidVersionCurrent").toString();

                SharedPreferenceManager spManager = new SharedPreferenceManager(act);
                // Both keys carry the installed version name, so after an app update there is no
                // prompt timestamp and the login counter starts over.
                String str_lastTimeCheckedForUpgrade = "lastUpgradePrompt"+HelpUtils.getVersionName(act);  // in milliseconds
                String str_loginCounter = "loginCounter"+HelpUtils.getVersionName(act);

                String lastTimeCheckedForUpgrade = spManager.getPref(str_lastTimeCheckedForUpgrade);

                // Versions are compared as floats: a minimum of "2.0" against an installed "1.5"
                // forces the upgrade dialog, which takes precedence over the suggestion and review
                // checks below.
                if (minimumVer != null && Float.valueOf(minimumVer) > Float.valueOf(currentVer)) {
                    // The minimum version required for this user to be able to use ClassMessenger is more recent than the version of the app currently installed on this device
                    // Show upgrade message with no option to cancel.
                    showAlertView(1, act);  // The 1 is to let the function know this is for FORCING users to upgrade
                } else if (currentOnlineVer != null && Float.valueOf(currentOnlineVer) > Float.valueOf(currentVer)) {
                    if(lastTimeCheckedForUpgrade == null){
                        // No upgrade prompt recorded yet for this version
                        showAlertView(2, act);
                    } else {
                        Long milli_lastTimeCheckedForUpgrade = Long.valueOf(lastTimeCheckedForUpgrade);
                        // A stored 0 suppresses the suggestion for this version; any other value
                        // is the time in milliseconds when the prompt was last answered.
                        if (milli_lastTimeCheckedForUpgrade != 0) {
                            Long currentTime = System.currentTimeMillis();
                            Long difference = currentTime - milli_lastTimeCheckedForUpgrade;
                            // Suggests again only when more than 604800 seconds, 604,800,000 ms,
                            // have passed since that time.
                            if(difference > 604800L * 1000L){
                                showAlertView(2, act);   // The 2 is to let the function know this is for suggesting users to upgrade
                            }
                        }
                    }
                } else {
                    // see if user needs to be prompted for review
                    Boolean promptForReview = Boolean.valueOf(dict.get("promptForReview").toString());

                    if (promptForReview) {

                        // Per-version counter: -1 means the user rated or declined, otherwise it
                        // counts logins. Starting from 0, five logins raise it to 5 and the sixth
                        // shows the prompt.
                        int loginCounter = Integer.valueOf(spManager.getPref(str_loginCounter));
                        if (loginCounter == -1) {
                            // the user is not interested in posting a review
                            // do nothing
                        } else {
                            // the user is interested in posting a review (or possible is and hasn't been prompted yet)
                            if (loginCounter >= 5) {
                                // Show Review Prompt because the online config file has said so
                                // And this user is interested in leaving a review
                                // And the user has logged in enough times
                                showAlertView(3, act);// The 3 is to let the function know this is for suggesting users to review the app
                                // Returns before starting CMClassActivity; the review dialog's
                                // buttons handle navigation.
                                return user;
                            } else {
                                loginCounter++;
                                spManager.putPref(str_loginCounter, String.valueOf(loginCounter));

                            }
                        }
                    }

                    Intent myIntent = new Intent(act, CMClassActivity.class);
                    act.startActivity(myIntent);
                }
            }
        }
        
        return user;
    }

    /**
     * Builds one of three dialogs: 1 is a forced upgrade with only an Upgrade button, 2 a
     * suggested upgrade, 3 a review prompt. The buttons write the same per-version keys that
     * didSuccessfullyLogin reads, which is how the user's answers throttle later prompts.
     */
    protected void showAlertView(int type, final Activity act){
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(act);
        SharedPreferenceManager spManager = new SharedPreferenceManager(act);

        String str_lastTimeCheckedForUpgrade = "lastUpgradePrompt"+HelpUtils.getVersionName(act);
        String str_loginCounter = "loginCounter"+HelpUtils.getVersionName(act);


        if (type == 1) {
            builder.setTitle("Please upgrade now!");
            builder.setMessage("Your version of the app is no longer supported. The upgrade is 100% free and available in the Google Play store.");

            builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent action = new Intent(Intent.ACTION_VIEW);
                    action.setData(Uri.parse("market://details?id=com.bralara.classmessenger"));
                    act.startActivity(action);

                    try{
                        // Upgrade also clears the app cache directory; any exception is printed
                        // and ignored, so opening the store is not affected.
                        trimCache(act, "/volley");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        if(type == 2) {
            builder.setTitle("A newer version is available!");
            builder.setMessage("There's an even better version of our app available for download. The upgrade is 100% free and available in the Google Play store.");
            builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent action = new Intent(Intent.ACTION_VIEW);
                    action.setData(Uri.parse("market://details?id=com.bralara.classmessenger"));
                    act.startActivity(action);
                    // Both buttons of this dialog stamp the current time, so the suggestion is not
                    // shown again until the interval checked in didSuccessfullyLogin has passed.
                    spManager.putPref(str_lastTimeCheckedForUpgrade, String.valueOf(System.currentTimeMillis()));

                    try{
                        trimCache(act, "/volley");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Remind Me Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    spManager.putPref(str_lastTimeCheckedForUpgrade, String.valueOf(System.currentTimeMillis()));
                    Intent myIntent = new Intent(act, CMClassActivity.class);
                    act.startActivity(myIntent);
                }
            });
        }

        if(type == 3) {
            builder.setTitle("Rate the App");
            builder.setMessage("Please help us spread the word by giving Class Messenger a great rating. Thanks for your support!");
            builder.setPositiveButton("Rate the App", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent action = new Intent(Intent.ACTION_VIEW);
                    action.setData(Uri.parse("market://details?id=com.bralara.classmessenger"));
                    act.startActivity(action);
                    // -1 stops review prompts for this installed version, both here and for "No
                    // Thanks".
                    spManager.putPref(str_loginCounter,String.valueOf(-1));
                }
            });
            builder.setNeutralButton("Remind Me Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Resetting to 0 restarts the count, so the prompt returns after six more
                    // logins.
                    spManager.putPref(str_loginCounter,String.valueOf(0));
                    Intent myIntent = new Intent(act, CMClassActivity.class);
                    act.startActivity(myIntent);
                }
            });
            builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    spManager.putPref(str_loginCounter,String.valueOf(-1));
                    Intent myIntent = new Intent(act, CMClassActivity.class);
                    act.startActivity(myIntent);
                }
            });
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds string parameters from the user; null fields map to null values, and username,
     * deviceids, serverURL, the class data and the CTA flag are not included.
     */
    protected HashMap<String,String> toHashMap() {
        HashMap<String,String> params = new HashMap<>();

        params.put("userid",String.valueOf(this.userid));
        params.put("firstname",this.firstname);
        params.put("lastname",this.lastname);
        params.put("password",this.password);
        params.put("email",this.email);
        params.put("phone1",this.phone1);
        params.put("phone2",this.phone2);
        params.put("profile",this.profile);
        params.put("location",this.location);
        params.put("emailvalidated",this.emailvalidated);
        params.put("updatedat",this.updatedat);
        params.put("createdat",this.createdat);
        params.put("onTrackPurchaseDate",this.onTrackPurchaseDate);
        params.put("onTrackPurchaseType",this.onTrackPurchaseType);
        params.put("onTracksRemaining",String.valueOf(this.onTracksRemaining));

        return params;
    }

    /**
     * Leaves empty collections rather than null so later code can iterate them; userAgeCategory
     * keeps its value.
     */
    protected void reset(){
        this.userid = 0;
        this.firstname = null;
        this.lastname = null;
        this.username = null;
        this.password = null;
        this.email = null;
        this.phone1 = null;
        this.phone2 = null;
        this.profile = null;
        this.location = null;
        this.deviceids = null;
        this.emailvalidated = null;
        this.updatedat = null;
        this.createdat = null;
        this.onTrackPurchaseDate = null;
        this.onTrackPurchaseType = null;
        this.onTracksRemaining = 0;
        this.onTrackCTARemoved = false;

        this.serverURL = null;
        this.classList = new ArrayList<>();
        this.classMessages = new HashMap<>();
        this.classMembers = new HashMap<>();
    }

    @Override
    public String toString(){
        return "{CMUser: userid=" + this.userid + ", firstname=" + this.firstname + ", lastname=" + this.lastname +
                ", username=" + this.username + ", password=" + this.password + ", email=" + this.email + ", phone1=" + this.phone1 +
                ", phone2=" + this.phone2 + ", profile=" + this.profile + ", location=" + this.location + ", deviceids=" + this.deviceids +
                ", emailvalidated=" + this.emailvalidated + ", updatedat=" + this.updatedat + ", createdat=" + this.createdat +
                ", onTrackPurchaseDate=" + this.onTrackPurchaseDate + ", onTrackPurchaseType=" + this.onTrackPurchaseType +
                ", onTracksRemaining=" + this.onTracksRemaining + ", serverURL=" + this.serverURL + "}";
    }

    /**
     * Deletes the context's whole cache directory through deleteDir; sub_cache_dir is used only in
     * the log message.
     */
    public static void trimCache(Context context, String sub_cache_dir) {
        try {
            File dir = context.getCacheDir();

            if (dir != null && dir.isDirectory()) {
                boolean result = deleteDir(dir);

                if (result) {
                    Log.d(TAG, sub_cache_dir + " deleted");
                } else {
                    Log.d(TAG, sub_cache_dir + " cannot be deleted");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Depth-first: children are deleted before their parent because File.delete cannot remove a
     * non-empty directory. Returns false at the first entry that fails, leaving the rest; a plain
     * file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
