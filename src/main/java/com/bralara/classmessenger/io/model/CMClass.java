package com.bralara.classmessenger.io.model;

import java.io.Serializable;

/**
 * Serializable record for one class as seen by one member, mixing class fields (name, code,
 * registration mode, property bits), member fields (name, contact, role) and teacher fields. Only
 * title, detail and image have setters; all fields are public and can also be set directly.
 * parentMessagingEnabled reads a flag bit from classproperties, and toString prints each field on
 * its own line.
 */
public class CMClass implements Serializable {

    /**
     * title, detail and image are the three fields with both getter and setter.
     */
    public String title;
    public String detail;
    public String image;
    public String typeImg;
    public String modeImg;
    public String badge;
    public String classmemberid;
    public String userid;
    public String classid;
    public String membertype;
    public String membersubtype;
    public String permissions;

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

    public String birthdate;
    public String classname;
    public String classdesc;
    public String classphoto;
    public String shortcode;
    /**
     * registrationmode is an int code.
     */
    public int    registrationmode;
    /**
     * Read through getUnreadmsgs; the int defaults to 0.
     */
    public int    unreadmsgs;

    public String  teachername;
    public String  teacherids;
    /**
     * Starts as an empty string, unlike the other String fields, which start as null.
     */
    public String  classtype = "";
    public String  teacherusername;
    /**
     * Bit flags; only bit 0 is read here.
     */
    public int     classproperties;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDetail() {
        return detail;
    }
    public void setDetail(String detail) {
        this.detail = detail;
    }
    public String getImage() {
        return image;
    }
    public void setImage(String img) {
        image = img;
    }
    public int getUnreadmsgs() { return unreadmsgs; }

    /**
     * Check if the parent messaging bit (bit 0) of classproperties is set
     */
    public boolean parentMessagingEnabled()
    {
        // Worked: classproperties 5 (binary 101) gives 5 & 1 = 1, so true; 4 (binary 100) gives 0,
        // so false.
        return (classproperties & 1) != 0;
    }

    @Override
    public String toString()
    {
        // String concatenation prints unset fields as "null".
        return "title: " + title + "\ndetail: " + detail + "\nimage: " + image + "\ntypeImg: " + typeImg +
                "\nmodeImg: " + modeImg + "\nbadge: " + badge + "\nclassmemberid: " + classmemberid +
                "\nuserid: " + userid + "\nclassid: " + classid + "\nmembertype: " + membertype +
                "\nmembersubtype: " + membersubtype + "\npermissions: " + permissions +
                "\nfirstname: " + firstname + "\nlastname: " + lastname + "\nfullname: " + fullname +
                "\nemail: " + email + "\nphone1: " + phone1 + "\nphone2: " + phone2 +
                "\nnote: " + note + "\nphoto: " + photo + "\nnotification: " + notification +
                "\nupdatedat: " + updatedat + "\ncreatedat: " + createdat + "\nstatus: " + status +
                "\nbirthdate: " + birthdate + "\nclassname: " + classname +
                "\nclassdesc: " + classdesc + "\nclassphoto: " + classphoto +
                "\nshortcode: " + shortcode + "\nregistrationmode: " + registrationmode +
                "\nunreadmsgs: " + unreadmsgs + "\nteachername: " + teachername +
                "\nteacherids: " + teacherids + "\nclasstype: " + classtype +
                "\nteacher ussername: " + teacherusername + "\nclass properties: " + classproperties;
    }


}
