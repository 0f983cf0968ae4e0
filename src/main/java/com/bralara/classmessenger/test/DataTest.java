/*
 * Loads JSON text from an Android raw resource through JsonUtil and turns the array under the
 * top-level "items" key into a raw List of CMClass, ClassMember or Message objects using Gson.
 * Each list method first calls jsonFromRawFile, then parses the text into a tree, then maps every
 * array element in turn. getJsonReader instead opens a streaming reader over a file path. The
 * class holds no state.
 */
package com.bralara.classmessenger.test;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.util.JsonUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataTest {


    /**
     * The private constructor stops outside code from creating instances, so the static methods
     * are the way in.
     */
    private DataTest(){

    }

    /**
     * 读取资源文件夹中的Json文件,转换为String
     * @param context
     * @return
     */
    public static String jsonFromRawFile(Context context, int resid) {
        String json = null;
        try{
            json = JsonUtil.jsonToStringFromRawFolder(context,resid);
            return json;
        } catch (IOException e) {
            // On IOException the error is only logged and null is returned, so callers get null
            // rather than an exception.
            Log.e("IOException:",e.toString());
        }

        return json;
    }




    public static List listFromRawFile(Context context,int resid){
        String jsoninput = jsonFromRawFile(context,resid);
        JsonElement jelement = new JsonParser().parse(jsoninput);
        JsonObject jobject = jelement.getAsJsonObject();
        // The text must be a JSON object whose "items" member is an array; if "items" is missing,
        // get returns null and getAsJsonArray fails here.
        JsonArray jarray = jobject.get("items").getAsJsonArray();
        Iterator it = jarray.iterator();

        List myList = new ArrayList();

        while (it.hasNext()) {
            JsonElement json2 = (JsonElement)it.next();
            // A new Gson is built for each element, and fromJson fills CMClass fields by matching
            // names; for example {"items":[{...},{...}]} yields two CMClass objects in array
            // order.
            Gson gson = new Gson();
            CMClass classObj = gson.fromJson(json2, CMClass.class);
            myList.add(classObj);
        }
        return myList;

    }

    /**
     * Same "items" layout as listFromRawFile, but each element is mapped to a ClassMember.
     */
    public static List studentListFromRawFile(Context context,int resid){
        String jsoninput = jsonFromRawFile(context,resid);
        JsonElement jelement = new JsonParser().parse(jsoninput);
        JsonObject jobject = jelement.getAsJsonObject();
        JsonArray jarray = jobject.get("items").getAsJsonArray();
        Iterator it = jarray.iterator();

        List myList = new ArrayList();

        while (it.hasNext()) {
            JsonElement json2 = (JsonElement)it.next();
            Gson gson = new Gson();
            ClassMember classObj = gson.fromJson(json2, ClassMember.class);
            myList.add(classObj);
        }
        return myList;

    }

    /**
     * This follows the same flow as listFromRawFile, but each element is mapped to Message.
     */
    public static List messageListFromRawFile(Context context,int resid){
        String jsoninput = jsonFromRawFile(context,resid);
        JsonElement jelement = new JsonParser().parse(jsoninput);
        JsonObject jobject = jelement.getAsJsonObject();
        JsonArray jarray = jobject.get("items").getAsJsonArray();
        Iterator it = jarray.iterator();

        List myList = new ArrayList();

        while (it.hasNext()) {
            JsonElement json2 = (JsonElement)it.next();
            Gson gson = new Gson();
            Message classObj = gson.fromJson(json2, Message.class);
            myList.add(classObj);
        }
        return myList;

    }

    /**
     * Returns null when the path is null; otherwise it opens the file and throws
     * FileNotFoundException if it cannot be opened. The caller owns the reader, and closing it
     * also closes the file stream.
     */
    public JsonReader getJsonReader(String sourceFromFile) throws FileNotFoundException {
        JsonReader reader = null;
        if (sourceFromFile != null) {
            reader = new JsonReader(new InputStreamReader(new FileInputStream(sourceFromFile)));
        }
        return reader;
    }


}
