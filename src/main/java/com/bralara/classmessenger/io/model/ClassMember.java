/*
 * Describes one member of a class as a plain data holder that can be passed between Android
 * components either by Java serialization or as a Parcelable. Parceling writes twenty-one strings
 * and then four ints in a fixed order, and the private Parcel constructor reads them back by
 * position, so both lists must change together. Two helpers answer questions from the stored data:
 * whether a given user id appears in the comma-separated blocked list, and whether the member has
 * neither a user id nor an email.
 */
package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ClassMember implements Serializable, Parcelable {
    public String classmemberid;
    public int userid;
    public String classid;
    public String membertype;
    public String membersubtype;
    public String firstname;
    public String lastname;
    public String fullname;
    public String email;
    public String phone1;
    public String phone2;
    public String note;
    public String photo;
    public String notification;
    public String updatedat;
    public String createdat;
    public String status;
    public String permissions;
    public  String studentname;
    public  String age_category;
    /**
     * selected, expanded and checkboxOn are not parceled; after unparceling, the two Boolean
     * fields are null and checkboxOn is false.
     */
    public Boolean selected;
    public Boolean expanded;
    public String blockedmembers;
    public String dnd_settings;
    public boolean isBlocking = false;
    public boolean isBooked = false;
    public boolean has_multiple_classes = false;
    public boolean checkboxOn;

    /**
     * Fills most strings with empty text so callers can use them without null checks; membertype
     * defaults to "4", notification to "0", and phone2 and note stay null.
     */
    public ClassMember(){
        this.classmemberid = "";
        this.userid = 0;
        this.classid = "";
        this.membertype = String.valueOf(4);
        this.membersubtype = "";
        this.firstname = "";
        this.lastname = "";
        this.fullname = "";
        this.email = "";
        this.phone1 = "";
        this.photo = "";
        this.notification = "0";
        this.updatedat = "";
        this.createdat = "";
        this.status = "";
        this.permissions = "";
        this.studentname = "";
        this.age_category = "";
        this.blockedmembers = "";
        this.dnd_settings = "";
    }

    private ClassMember(Parcel in){
        // Indices 0 to 20 follow the order of the string array in writeToParcel.
        String[] data = new String[21];
        in.readStringArray(data);
        this.classmemberid      = data[0];
        this.classid            = data[1];
        this.membertype         = data[2];
        this.membersubtype      = data[3];
        this.firstname          = data[4];
        this.lastname           = data[5];
        this.fullname           = data[6];
        this.email              = data[7];
        this.phone1             = data[8];
        this.phone2             = data[9];
        this.note               = data[10];
        this.photo              = data[11];
        this.notification       = data[12];
        this.updatedat          = data[13];
        this.createdat          = data[14];
        this.status             = data[15];
        this.permissions        = data[16];
        this.studentname        = data[17];
        this.age_category       = data[18];
        this.blockedmembers     = data[19];
        this.dnd_settings       = data[20];

        // Booleans travel as ints: 1 becomes true and any other value false.
        int[] ints = new int[4];
        in.readIntArray(ints);
        this.userid         = ints[0];
        this.isBlocking     = ints[1] == 1;
        this.isBooked       = ints[2] == 1;
        this.has_multiple_classes = ints[3] == 1;
    }

    public static final Parcelable.Creator<ClassMember> CREATOR = new Parcelable.Creator<ClassMember>() {
        public ClassMember createFromParcel(Parcel in) {
            return new ClassMember(in);
        }

        public ClassMember[] newArray(int size) {
            return new ClassMember[size];
        }
    };

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    @Override
    public String toString(){
        return "{Class Member: classmemberid=" + this.classmemberid + ", userid=" + this.userid + ", classid=" + this.classid +
                ", membertype=" + this.membertype + ", membersubtype=" + this.membersubtype + ", firstname=" + this.firstname + ", lastname=" + this.lastname +
                ", fullname=" + this.fullname + ", email=" + this.email + ", phone1=" + this.phone1 + ", phone2=" + this.phone2 + ", note=" + this.note + ", photo=" + this.photo +
                ", notification=" + this.notification + ", updatedat=" + this.updatedat + ", createdat=" + this.createdat +
                ", permissions=" + this.permissions + ", studentname=" + this.studentname + ", age_category=" + this.age_category + ", blockedmembers=" + this.blockedmembers +
                ", status=" + this.status + ", " + "dnd_settings=" + this.dnd_settings + "}";
    }

    /**
     * Exact string match against each comma-separated entry, skipping the empty entries left by
     * doubled commas. With blockedmembers "12,,40", an id of "40" gives true and " 40" gives
     * false.
     */
    public boolean memberHasBeenBlocked(String userToBlockId){
        boolean output = false;
        String[] blockedArray = this.blockedmembers.split(",");

        for(String blockedUserId:blockedArray){
            if(!blockedUserId.equals("") && blockedUserId.equals(userToBlockId)){
                output = true;
                break;
            }
        }

        return output;
    }

    /**
     * True only when userid is 0 and the email is null or empty; a member with an email but no
     * user id gives false.
     */
    public boolean memberHasNoContactDevices(){
        return (this.userid == 0 && (this.email == null || this.email.length() == 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeStringArray(new String[] {this.classmemberid,this.classid,this.membertype,this.membersubtype,this.firstname,this.lastname,this.fullname,this.email,this.phone1,this.phone2,this.note,this.photo,this.notification,
                this.updatedat,this.createdat,this.status,this.permissions,this.studentname,this.age_category,this.blockedmembers,this.dnd_settings});
        // Must stay in the order the Parcel constructor reads: userid first, then the three flags
        // as 1 or 0.
        out.writeIntArray(new int[]{this.userid, this.isBlocking ? 1:0, this.isBooked ? 1:0, this.has_multiple_classes ? 1:0});
    }
}
