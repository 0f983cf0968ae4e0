/*
 * Persists app state in the default SharedPreferences file. Strings, booleans and longs are stored
 * directly. User, class and member objects are stored as Gson JSON strings. Lists and maps are
 * turned into strings by SerializeObject. Every put method except removePref writes through the
 * single editor created in the constructor and then commits at once, so each call saves its value
 * before returning.
 */
package com.bralara.classmessenger.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.Message;

import java.util.ArrayList;
import java.util.HashMap;

public class SharedPreferenceManager {

    private static final String TAG = "SharedPreferenceManager";

    private Activity myactivity;

    private SharedPreferences prefs;

    private SharedPreferences.Editor editor;

    /**
     * Both constructors open the same default preferences file and create the one editor that the
     * put methods share; only this one keeps the Activity.
     */
    public SharedPreferenceManager(Activity act)
    {
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of SharedPreferenceManager");

        this.myactivity = act;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(myactivity);
        this.editor = prefs.edit();
    }

    /**
     * Same as the Activity constructor, except that myactivity stays null.
     */
    public SharedPreferenceManager(Context con)
    {
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of SharedPreferenceManager");
        this.prefs = PreferenceManager.getDefaultSharedPreferences(con);
        this.editor = prefs.edit();
    }

    public void putPref(String key, String value)
    {
        this.editor.putString(key, value);
        // commit() saves synchronously, so the calling thread waits until the value is written.
        this.editor.commit();
    }
    public String getPref(String key)
    {
        // Gives null when the key has never been stored, unlike the long and boolean getters,
        // which fall back to 0 and false.
        return prefs.getString(key, null);
    }

    public void removePref(String key)
    {
        // Removal uses a fresh editor from prefs rather than the shared one.
        prefs.edit().remove(key).commit();
    }

    public void putBooleanPref(String key, Boolean value)
    {
        this.editor.putBoolean(key,value);
        this.editor.commit();
    }

    public void putLongPref(String key, Long value)
    {
        this.editor.putLong(key, value);
        this.editor.commit();
    }

    public long getLongPref(String key)
    {
        return prefs.getLong(key, 0);
    }
    public Boolean getBooleanPref(String key )
    {
        return prefs.getBoolean(key, false);
    }

    public void putUserPref(String key, CMUser cmUser) {
        Gson gson = new Gson();
        String json = gson.toJson(cmUser);

        Log.d("json:", json);

        this.editor.putString(key,json);
        this.editor.commit();
    }

    public void putClassMemberPref(String key, ClassMember aMember) {
        Gson gson = new Gson();
        String json = gson.toJson(aMember);

        Log.d("json:", json);

        this.editor.putString(key, json);
        this.editor.commit();
    }

    public ClassMember getClassMemberPref(String key) {

        Gson gson = new Gson();
        // A missing key yields "", and Gson returns null for empty input, so an absent member
        // comes back as null rather than throwing.
        String json = prefs.getString(key, "");
        ClassMember aMember = gson.fromJson(json, ClassMember.class);

        return aMember;
    }

    public void putClassPref(String key, CMClass aMember) {
        Gson gson = new Gson();
        String json = gson.toJson(aMember);

        Log.d("json:", json);

        this.editor.putString(key, json);
        this.editor.commit();
    }

    public CMClass getClassPref(String key) {
        Gson gson = new Gson();
        String json = prefs.getString(key, "");
        CMClass aMember = gson.fromJson(json, CMClass.class);

        return aMember;
    }

    public CMUser getUserPref(String key) {
        Gson gson = new Gson();
        String json = prefs.getString(key, "");
        CMUser user = gson.fromJson(json, CMUser.class);

        return user;
    }

    public void putArrayListrPref(String key, ArrayList<?> obj)
    {

        try {

            // If serialization throws, nothing is put for the key. The commit below still runs, so
            // the value stored earlier under that key is kept.
            this.editor.putString(key, SerializeObject.objectToString(obj));

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.editor.commit();
    }

    public ArrayList<?> getArrayListPref(String key)
    {
        String allclassesStr = prefs.getString(key, "");
        // The cast is unchecked; the caller must know which element type was stored under this
        // key.
        ArrayList<CMClass> allclasses = (ArrayList<CMClass>)SerializeObject.stringToObject(allclassesStr);
        return allclasses;
    }

    public void putHashMapPref(String key, HashMap<String, ?> obj)
    {

        try {

            this.editor.putString(key, SerializeObject.objectToString(obj));

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.editor.commit();
    }

    public HashMap<String, ?> getHashMapPref(String key)
    {
        String allmsgs = prefs.getString(key, "");
        // Unchecked like the list getter: the map's value type depends on what putHashMapPref
        // stored under the key.
        HashMap<String, ArrayList<Message>> allmsgHashmap = (HashMap<String, ArrayList<Message>>)SerializeObject.stringToObject(allmsgs);
        return allmsgHashmap;
    }


}
