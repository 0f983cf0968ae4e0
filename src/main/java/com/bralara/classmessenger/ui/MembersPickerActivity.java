/*
 * Lets the current class member pick who receives a message or action that an earlier screen
 * composed, then sends it, or in publish-to mode returns the picked ids to the caller. onCreate
 * reads the member's role and the intent extras, chooses a layout, wires the buttons, and asks the
 * server which class member ids this member may address. That reply fills validRecipientIds and
 * triggers updateUI, which builds the list adapter and preselects ids. List taps (through
 * ContactListClickDelegate) and category-row clicks edit selectedMembers. sendMsg joins
 * selectedMembers into one id string and routes the request to a multi-class, scheduled, edit or
 * direct send call.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ContactsListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.MessageSettings;
import com.bralara.classmessenger.io.model.OrderFormItem;
import com.bralara.classmessenger.io.model.RSVPSettings;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.ex_donate.ExActionDonateNewActivity;
import com.bralara.classmessenger.ui.ex_meetgroup.ExActionMeetGroupNewActivity;
import com.bralara.classmessenger.ui.ex_meetindiv.ExActionMeetIndivNewActivity;
import com.bralara.classmessenger.ui.ex_orderform.ExActionOrderFormNewActivity;
import com.bralara.classmessenger.ui.ex_survey.ExActionSurveyNewActivity;
import com.bralara.classmessenger.ui.ex_volunteer.ExActionVolunteerNewActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.ContactListClickDelegate;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the list adapter's delegate: the adapter asks selectedMembersContains to draw each
 * checkbox and reports taps through selectMember. It also handles clicks on the category rows
 * (all, students, parents, and the TAV row) in onClick.
 */
public class MembersPickerActivity extends BaseActivity implements ContactListClickDelegate, View.OnClickListener {

    /**
     * Log and Crashlytics tag shared by every log call in this class.
     */
    private final String TAG = "MembersPickerActivity";

    /**
     * Networking helper created in onCreate; sendMsgCallback recreates it if it is null before
     * routing a request.
     */
    CMNetworking cmn;
    /**
     * Numeric message kind, taken from the passed Message or the "msgtype" extra. It decides which
     * extras are copied into message, which params sendMsg adds, which endpoint sendMsgCallback
     * calls and which composer screens are finished after success.
     */
    public int msgtype;
    /**
     * Active member category in single-class mode: 0 all, 1 students, 2 parents, -1 none.
     * setSelectedMembers rebuilds the selection from it, and onClick copies it into the adapter's
     * selectedMemberCategory.
     */
    public int selectedBar = 0;
    /**
     * Message text sent as "msgbody"; it comes from the Message object or from the "msgbody"
     * extra.
     */
    public String msgbody = "";
    public String senderid = "";
    /**
     * Comma-joined selectedMembers, rebuilt by joinList on send or save; an empty string means
     * nobody is chosen and blocks the send.
     */
    public String receipientsIds = "";
    /**
     * Attachment file name(s) sent as "attachments"; sendMsg turns null into "" before putting it
     * in the params.
     */
    String attachment_name = "";
    /**
     * When true, sendMsg posts straight to "sendMessage" and skips all other routing.
     */
    boolean resend = false;
    public boolean isfromlog = false;
    /**
     * Role flags set once in onCreate from the current member's membertype ("1" isTAV, "4"
     * isStudent, "3" isParent), so at most one of the three is true; isSM comes from classtype 2.
     */
    public boolean isTAV = false;
    public boolean isSM = false;
    public boolean isStudent = false;
    public boolean isParent = false;
    /**
     * Copied from the current class; a parent with this enabled gets the full picker and category
     * selection instead of the staff-only list.
     */
    public boolean parentMessagingEnabled = false;

    private ImageView classImage;
    private TextView className;
    /**
     * Request code for MultiClassListActivity; onActivityResult acts only on a RESULT_OK reply
     * carrying this code.
     */
    private static final int REQUEST_MULTI_CLASS = 1;

    /**
     * Category checkboxes are made non-clickable in onCreate; their checked state changes only
     * through onClick on the parent rows or through code.
     */
    CheckBox selectAllStudents;
    CheckBox selectAllParents;
    public CheckBox selectAll;
    private CheckBox selectAllTAVs;
    /**
     * Arrow on the TAV row whose icon flips when the TAV members are shown or hidden.
     */
    private ImageButton expandBtn;

    private RelativeLayout selectAllStudentsLO;
    private RelativeLayout selectAllParentsLO;
    private RelativeLayout selectAllLO;
    private RelativeLayout selectTAVLO;
    private RelativeLayout sectionMemberPicker;

    /**
     * Ids the server allows this member to address, filled from the
     * getAllowedRecipientsForClassMember reply. Every automatic selection (edit, publish-to,
     * category) and the category-row visibility check filter through it.
     */
    ArrayList<String> validRecipientIds;
    /**
     * Chosen classmemberid strings. Category clicks replace it with a new list rather than
     * clearing it; the adapter always reads it through selectedMembersContains, so it sees the
     * current list.
     */
    public ArrayList<String> selectedMembers;
    /**
     * Starts with the current class id and is replaced by the MultiClassListActivity result; more
     * than one entry means a multi-class send.
     */
    private ArrayList<String> selectedClassIDs;
    /**
     * Null until MultiClassListActivity returns; sendMsg joins it into "classmemberids" for
     * multi-class sends.
     */
    private ArrayList<String> selectedClassMemberIDs;

    public ContactsListAdapter customAdapter;
    public ContactsListAdapter customAdapterTAV;
    /**
     * The list handed to the main adapter. The TAV row adds or removes TAV members in place, so
     * the adapter sees the change after notifyDataSetChanged.
     */
    ArrayList<ClassMember> membersShowInPicker;
    /**
     * TAV members minus the current member, built only for the non-SM staff layout and spliced
     * into membersShowInPicker when the TAV row expands.
     */
    private ArrayList<ClassMember> tavmembersShowInPicker;

    /**
     * Whether the TAV members are currently spliced into the top of membersShowInPicker.
     */
    boolean expandTAV = false;
    /**
     * During a demo, updateUI preselects list members whose email matches the current member's
     * email.
     */
    public boolean demoInProgress = false;

    Message message;
    /**
     * True only for a TAV member who is neither choosing publish-to ids nor editing a message; it
     * gates the multi-class section and isMultiClassMessage.
     */
    private boolean showMultiClass;
    private boolean isScheduledOrRepeatingMessage;
    private boolean isPublishTo;
    /**
     * Tracks the publish-to switch. It is flipped by the listener instead of read from the switch,
     * so it must start equal to the switch's checked state.
     */
    private boolean publishToEnabled;
    /**
     * Comma-separated ids passed in by the caller; they preselect members in publish-to mode and
     * are sent as "publishto" for action messages.
     */
    private String publishToIds;
    private RSVPSettings rsvpSettings;
    private ArrayList<SurveyQuestion> surveyQuestions;
    /**
     * Element type depends on msgtype: OrderFormItem for 16, DonateItem for 11, VolunteerItem for
     * 14 and MeetIndivItem for 12. sendMsg casts accordingly.
     */
    private ArrayList<Parcelable> actionMessageItems;
    private boolean membersCanCreate;
    private Date donateDate;
    private Date meetGroupDate;
    private String meetGroupDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of MembersPickerActivity");
        customActionBar(R.layout.abs_send);

        // Created before any click handler or the recipient request below can use it.
        cmn = new CMNetworking(this);
        validRecipientIds = new ArrayList<String>();
        selectedMembers = new ArrayList<String>();
        selectedClassIDs = new ArrayList<String>();
        // Seeding with the current class keeps isMultiClassMessage false until the class list
        // returns more than one id, and gives that list its initial selection.
        selectedClassIDs.add(ApplicationController.getCurClassMember().classid);

        // membertype is compared as a string, so a value like "01" matches none of the roles and
        // every role flag stays false.
        if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1))) {
            isTAV = true;
        } else if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(4))) {
            isStudent = true;
        } else if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(3))) {
            isParent = true;
        }

        // Integer.valueOf throws if classtype is not numeric, so a current class must carry a
        // numeric classtype.
        if (ApplicationController.getCurClass() != null && Integer.valueOf(ApplicationController.getCurClass().classtype) == 2) {
            isSM = true;
        }

        if (ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled()) {
            parentMessagingEnabled = true;
        }

        // getExtras is dereferenced right away, so this screen must always be started with extras.
        Bundle extras = getIntent().getExtras();

        // Two entry shapes: a full Message (its msgtype string is parsed to an int), or loose
        // extras for body, sender, type, attachment and resend, in which case an empty Message is
        // created to hold the action fields below.
        if (extras.containsKey("message")) {
            message = (Message) extras.getSerializable("message");
            msgtype = Integer.valueOf(message.msgtype);
            msgbody = message.msgbody;
            android.util.Log.d(TAG, "message is:" + message.toString());
        } else {
            msgbody = extras.getString("msgbody");
            senderid = extras.getString("senderid");
            msgtype = extras.getInt("msgtype");
            attachment_name = extras.getString("attachment");
            if (extras.containsKey("resend")) {
                resend = extras.getBoolean("resend");
            }
            message = new Message();
        }

        // messageSettings, originalMessageSettings, editingMessage and editingMessageData are not
        // declared in this class; they come from BaseActivity and feed the edit and scheduled
        // paths in sendMsg.
        isScheduledOrRepeatingMessage = extras.getBoolean("com.bralara.classmessenger.is_scheduled_or_repeating", false);
        messageSettings = (MessageSettings) extras.getParcelable("com.bralara.classmessenger.message_settings");
        originalMessageSettings = (MessageSettings) extras.getParcelable("com.bralara.classmessenger.original_message_settings");
        editingMessage = extras.getBoolean("com.bralara.classmessenger.editing_message");
        editingMessageData = (Message) extras.getSerializable("com.bralara.classmessenger.editing_message_data");
        isPublishTo = extras.getBoolean("com.bralara.classmessenger.publish_to", false);
        publishToIds = extras.getString("com.bralara.classmessenger.recipient_ids", "");
        rsvpSettings = (RSVPSettings) extras.getParcelable("com.bralara.classmessenger.rsvp_settings");
        surveyQuestions = extras.getParcelableArrayList("com.bralara.classmessenger.survey_questions");
        actionMessageItems = extras.getParcelableArrayList("com.bralara.classmessenger.action_message_items");
        membersCanCreate = extras.getBoolean("com.bralara.classmessenger.members_can_create", false);
        donateDate = (Date) extras.getSerializable("com.bralara.classmessenger.donate_date");
        meetGroupDate = (Date) extras.getSerializable("com.bralara.classmessenger.meet_group_date");
        meetGroupDuration = extras.getString("com.bralara.classmessenger.meet_group_duration");
        // Used only to choose the publish-to description text; sending relies on msgtype instead.
        int messageType = extras.getInt("com.bralara.classmessenger.message_type");
        demoInProgress = extras.getBoolean("com.bralara.classmessenger.demo_in_progress", false);

        // Example: a TAV member composing a new message gets true; the same member editing a
        // message, or picking publish-to ids, gets false and never sees the class chooser.
        showMultiClass = isTAV && !isPublishTo && !editingMessage;

        if (isScheduledOrRepeatingMessage) {
            // Scheduled or repeating messages are stored for later, so the send button reads SAVE;
            // it still goes through the same listener.
            updateActionBarButtonText(R.id.sendButton, "SAVE");
        }

        if (isPublishTo) {
            // Publish-to swaps in an action bar with cancel and save buttons, which
            // onCreateOptionsMenu wires; the send button is never wired in this mode.
            customActionBar(R.layout.abs_message_settings);
        } else {
            findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In multi-class mode recipients are a member category rather than
                    // individuals, so one category box must be on; otherwise at least one
                    // individual must be chosen.
                    if (isMultiClassMessage()) {
                        if (!selectAll.isChecked() && !selectAllParents.isChecked() && !selectAllStudents.isChecked() && !selectAllTAVs.isChecked()) {
                            HelpUtils.showToast("Select a Member category for your Multi Class message. (All, Students, Parents, or Teachers Admins and Volunteers)", MembersPickerActivity.this);
                            return; // **DO NOT** send it now.  exit.
                        }
                    } else {
                        // Example: selectedMembers ["12","34"] becomes "12,34"; an empty list
                        // becomes "", which stops the send here.
                        receipientsIds = joinList(selectedMembers, ",");
                        if (receipientsIds.length() == 0) {
                            HelpUtils.showToast("Please choose your recipients :)", MembersPickerActivity.this);
                            return; // **DO NOT** send it now.  exit.
                        }
                    }

                    // Three paths: a single attached image is uploaded under its name, several
                    // images are prepared under a joined name string, or sendMsg runs at once when
                    // nothing is attached. The upload helpers receive this activity.
                    if (!ImageUtils.curAttachedImgName.isEmpty()) {
                        android.util.Log.d(TAG, "to be uploaded:" + ImageUtils.mapToS3);
                        attachment_name = ImageUtils.curAttachedImgName;
                        if (ImageUtils.curAttachedImg.getWidth() > 600){
                            // Images wider than 600 px get a "-small" suffix before the extension.
                            // Example: "photo.jpg" at 800 px wide becomes "photo" + "-small" +
                            // ".jpg", that is "photo-small.jpg". The name needs a "." or substring
                            // throws.
                            attachment_name = attachment_name.substring(0, attachment_name.lastIndexOf(".")) + "-small" + attachment_name.substring(attachment_name.lastIndexOf("."), attachment_name.length());
                        }
                        ImageUtils.uploadImagesToS3(MembersPickerActivity.this);
                    } else if (ImageUtils.curAttachedImages.size() > 0) {
                        attachment_name = ImageUtils.getJoinedAttachmentsString();
                        ImageUtils.prepareImagesForUpload(MembersPickerActivity.this);
                    } else {
                        sendMsg();
                    }
                }
            });
        }

        // The older action types carry their details as loose extras; they are parked on message
        // so sendMsg can put them into params later.
        if (msgtype == 7) {//store volunteer info
            message.adatetime = extras.getString("whattime");
            message.vpersons = extras.getString("numofpersons");
            message.vduration = extras.getString("duration");
        } else if (msgtype == 5) {//store donate info
            message.items = extras.getString("neededItems");
            message.adatetime = extras.getString("neededTime");
        } else if (msgtype == 8) {
            message.items = extras.getString("surveyItems");
        } else if (msgtype == 6) {
            message.msgbody = extras.getString("msgbody");
            message.msgtype = String.valueOf(msgtype);
            message.adatetime = extras.getString("datetime");
        }

        // Students, and parents without parent messaging, get the simple layout with only the TAV
        // list and no category rows.
        if (isStudent || (isParent && !parentMessagingEnabled)) {
            setContentView(R.layout.activity_message_recipients_picker_ps);
        } else {
            // SM classes get their own layout, but it wires the same four category rows to onClick
            // as the staff layout.
            if (isSM) {
                setContentView(R.layout.activity_message_recipients_picker_sm);

                expandBtn = (ImageButton) findViewById(R.id.imageBtnExpand);
                selectTAVLO = (RelativeLayout) findViewById(R.id.selectTAVRL);
                selectAllLO = (RelativeLayout) findViewById(R.id.selectAllRL);
                selectAllStudentsLO = (RelativeLayout) findViewById(R.id.selectStudentsRL);
                selectAllParentsLO = (RelativeLayout) findViewById(R.id.selectParentsRL);
                selectAll = (CheckBox) findViewById(R.id.checkbox_all);
                selectAllStudents = (CheckBox) findViewById(R.id.checkbox_allstudents);
                selectAllParents = (CheckBox) findViewById(R.id.checkbox_allparents);
                selectAllTAVs = (CheckBox) findViewById(R.id.checkbox_alltavs);

                // checkboxes are not clickable themselves;
                // we will handle click/touch on their parent layouts
                selectAll.setClickable(false);
                selectAllStudents.setClickable(false);
                selectAllParents.setClickable(false);
                selectAllTAVs.setClickable(false);

                // click event at layout level
                selectAllLO.setOnClickListener(this);
                selectAllStudentsLO.setOnClickListener(this);
                selectAllParentsLO.setOnClickListener(this);
                selectTAVLO.setOnClickListener(this);
            } else {
                setContentView(R.layout.activity_message_recipients_picker_tav);

                // Prepared for the TAV row's expand action; the current member is removed so
                // nobody can message themselves.
                tavmembersShowInPicker = HelpUtils.getTAVMembers();
                tavmembersShowInPicker.remove(ApplicationController.getCurClassMember());

                expandBtn = (ImageButton) findViewById(R.id.imageBtnExpand);
                selectTAVLO = (RelativeLayout) findViewById(R.id.selectTAVRL);
                selectAllLO = (RelativeLayout) findViewById(R.id.selectAllRL);
                selectAllStudentsLO = (RelativeLayout) findViewById(R.id.selectStudentsRL);
                selectAllParentsLO = (RelativeLayout) findViewById(R.id.selectParentsRL);
                selectAll = (CheckBox) findViewById(R.id.checkbox_all);
                selectAllStudents = (CheckBox) findViewById(R.id.checkbox_allstudents);
                selectAllParents = (CheckBox) findViewById(R.id.checkbox_allparents);
                selectAllTAVs = (CheckBox) findViewById(R.id.checkbox_alltavs);

                // checkboxes are not clickable themselves;
                // we will handle click/touch on their parent layouts
                selectAll.setClickable(false);
                selectAllStudents.setClickable(false);
                selectAllParents.setClickable(false);
                selectAllTAVs.setClickable(false);
                // The arrow is not clickable on its own, so a tap on it falls through to the TAV
                // row and reaches onClick.
                expandBtn.setClickable(false);

                // click event at layout level
                selectAllLO.setOnClickListener(this);
                selectAllStudentsLO.setOnClickListener(this);
                selectAllParentsLO.setOnClickListener(this);
                selectTAVLO.setOnClickListener(this);
            }
        }

        if (showMultiClass) {
            // Only some layouts contain this section, hence the null check.
            RelativeLayout sectionMultiClass = (RelativeLayout) findViewById(R.id.sectionMultiClass);

            if (sectionMultiClass != null) {
                className = (TextView) findViewById(R.id.textViewClassName);
                classImage = (ImageView) findViewById(R.id.logo);
                setClassNameAndPhoto();

                sectionMultiClass.setVisibility(View.VISIBLE);
                sectionMultiClass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final SharedPreferenceManager spManager = new SharedPreferenceManager(MembersPickerActivity.this);
                        // Stored by the "don't show again" box below; once set, the class list
                        // opens without the warning.
                        Boolean skipWarning = spManager.getBooleanPref("actionMultiClassDontShow");

                        //check if the skip warning check box is checked before
                        if (!skipWarning) {
                            // display the warning only for sending Survey , Order Form , Donation , Volunteer, Meeting Request
                            if (msgtype == 15 || msgtype == 16 || msgtype == 11 || msgtype == 14 || msgtype == 13 || msgtype == 12) {

                                // Each action type that keeps a per-class summary gets its own
                                // warning; every other type goes straight to the class list.
                                String warningMessage = "";
                                if (msgtype == 15)
                                    warningMessage = "Heads Up! Sending a Survey across more than one Class will set up a " +
                                            "completely separate Summary for each Class. " +
                                            "That means if you send a Survey to 3 different Classes, " +
                                            "you'll get a different summary for each. " +
                                            "It still works great, but we wanted to let you know.";
                                else if (msgtype == 16) {
                                    warningMessage = "Heads Up! Sending an Order Form across more than one Class will set up a " +
                                            "completely separate Summary for each Class. " +
                                            "That means if you send an Order Form to 3 different Classes, " +
                                            "you'll get a different summary for each. " +
                                            "It still works great, but we wanted to let you know.";
                                } else if (msgtype == 11) {
                                    warningMessage = "Heads Up! Sending a Donation Request across more than one Class will set up a " +
                                            "completely separate Summary for each Class. " +
                                            "That means if you set a goal for 5 Pumpkin Pies in your message, " +
                                            "it will ask for 5 Pumpkin Pies from each Class you sent it to. " +
                                            "It still works great, but we wanted to let you know.";
                                } else if (msgtype == 14) {
                                    warningMessage = "Heads Up! Sending a Volunteer Request across more than one Class will set up a " +
                                            "completely separate Summary for each Class. " +
                                            "That means if set a goal for 5 volunteers in your message, " +
                                            "it will ask for 5 volunteers from each Class you sent it to. " +
                                            "It still works great, but we wanted to let you know.";
                                } else if (msgtype == 13 || msgtype == 12) {
                                    warningMessage = "Heads Up! Sending a Meeting Request across more than one Class will set up a " +
                                            "completely separate Summary for each Class. " +
                                            "That means if you send a Meeting Request to 3 different Classes, " +
                                            "you'll get a different summary on attendance for each. " +
                                            "It still works great, but we wanted to let you know.";
                                }

                                LayoutInflater inflater = LayoutInflater.from(MembersPickerActivity.this);
                                // Both buttons save the "don't show again" choice, but only OK
                                // continues to the class list; Cancel just closes the dialog.
                                View alertDontShow = inflater.inflate(R.layout.alert_dont_show_again, null);
                                final CheckBox skip = (CheckBox) alertDontShow.findViewById(R.id.checkBoxSkip);

                                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MembersPickerActivity.this);
                                myAlertDialog.setMessage(warningMessage);
                                myAlertDialog.setView(alertDontShow);
                                myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        if (skip.isChecked()) {
                                            spManager.putBooleanPref("actionMultiClassDontShow", true);
                                        }
                                        showMultiClassList();
                                    }
                                });
                                myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // if the skip warning check box is checked do not display the warning message again
                                        if (skip.isChecked()) {
                                            spManager.putBooleanPref("actionMultiClassDontShow", true);
                                        }
                                    }
                                });
                                myAlertDialog.show();
                            } else {
                                showMultiClassList();
                            }
                        } else {
                            showMultiClassList();
                        }

                    }
                });
            }
        }

        if (isPublishTo) {
            // Publish-to mode shows the switch and its description above the member picker; the
            // description text follows messageType.
            LinearLayout sectionPublishTo = (LinearLayout) findViewById(R.id.sectionPublishResults);
            sectionMemberPicker = (RelativeLayout) findViewById(R.id.sectionMemberPicker);
            sectionPublishTo.setVisibility(View.VISIBLE);
            Switch switchPublishTo = (Switch) findViewById(R.id.switchPublishTo);
            TextView publishDescription = (TextView) findViewById(R.id.textPublishDescription);
            if (messageType == 15) {
                publishDescription.setText("Publishing survey results allows you to choose members who will be able to see the results of this survey.");
            } else if (messageType == 16) {
                publishDescription.setText("Publishing order form results allows you to choose members who will be able to see the results of this order form.");
            } else if (messageType == 11) {
                publishDescription.setText("Publishing Donation results allows you to choose members who will be able to see the results of this Donation request.");
            } else if (messageType == 14) {
                publishDescription.setText("Publishing Volunteer results allows you to choose members who will be able to see the results of this Volunteer request.");
            } else if (messageType == 13) {
                publishDescription.setText("Publishing Group Meeting results allows you to choose members who will be able to see the results of this Group Meeting request.");
            } else if (messageType == 12) {
                publishDescription.setText("Publishing Meeting results allows you to choose members who will be able to see the results of this Meeting request.");
            }

            // No incoming ids means publishing starts off with the picker hidden; any ids mean it
            // starts on, matching the switch.
            if (publishToIds.length() == 0) {
                publishToEnabled = false;
                sectionMemberPicker.setVisibility(View.GONE);
            } else {
                publishToEnabled = true;
                // setChecked runs before the listener is attached, so it does not flip
                // publishToEnabled a second time.
                switchPublishTo.setChecked(true);
            }

            switchPublishTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The listener ignores isChecked and flips publishToEnabled, so the flag and
                    // the switch stay in step only because both started equal.
                    if (publishToEnabled) {
                        sectionMemberPicker.setVisibility(View.GONE);
                    } else {
                        sectionMemberPicker.setVisibility(View.VISIBLE);
                    }
                    publishToEnabled = !publishToEnabled;
                }
            });
        }

        // The dialog is kept on ApplicationController so the response and error callbacks below,
        // and later sends, can dismiss it.
        ApplicationController.progress = ProgressDialog.show(this, "Loading Members", "loading...", true);
        HashMap<String, String> params = new HashMap<String, String>();
        // The server decides whom this member may address; the list cannot be built until the
        // reply arrives.
        params.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);
        cmn.getAllowedRecipientsForClassMember(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }
                // The reply is either an object (an error if it holds "error") or an array of ids;
                // only the array path builds the list, so after an error object the list stays
                // empty. A JSONException is ignored.
                JSONTokener tokener = new JSONTokener(response);
                try {
                    Object nextValue = tokener.nextValue();
                    if (nextValue instanceof JSONObject) {
                        if (((JSONObject) nextValue).has("error")) {
                            HelpUtils.showToast("We cannot load the member list at this time. Please try again later or check your connection settings.", MembersPickerActivity.this);
                        }

                    } else if (nextValue instanceof JSONArray) {
                        if (nextValue != null) {
                            for (int i = 0; i < ((JSONArray) nextValue).length(); i++) {
                                // Each element is stored as its string form, so numeric ids in the
                                // array become strings that match classmemberid values.
                                validRecipientIds.add(((JSONArray) nextValue).get(i).toString());
                            }
                        }
                        updateUI();
                    }
                } catch (JSONException e) {
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }
                HelpUtils.showToast("We cannot load the member list at this time. Please try again later or check your connection settings.", MembersPickerActivity.this);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // In multi-class mode each category row acts as one of a set of radio-like boxes: turning
        // one on turns the others off, and tapping it again turns it off. In single-class mode the
        // rows select real members and update the adapter.
        boolean multiClassMessage = isMultiClassMessage();
        if (view == selectAllLO) {
            if (multiClassMessage) {
                // Toggles the box; when it ends up checked, the other three categories are cleared
                // so only one membertype is sent.
                selectAll.setChecked(selectAll.isChecked() ? false : true);

                if (selectAll.isChecked()) {
                    selectAllStudents.setChecked(false);
                    selectAllParents.setChecked(false);
                    selectAllTAVs.setChecked(false);
                }
            } else {
                // The SM branch touches only the all box; the staff branch also clears the
                // students and parents boxes when all is chosen.
                if (isSM) {
                    if (selectAll.isChecked()) {
                        selectAll.setChecked(false);
                        HelpUtils.playsound("select.mp3", MembersPickerActivity.this);
                        // Unchecking a category clears every selected member, including ones
                        // picked by hand, and sets the category to none (-1).
                        selectedBar = -1;
                        selectedMembers = new ArrayList<String>();
                    } else {
                        selectAll.setChecked(true);
                        HelpUtils.playsound("smallclick.mp3", MembersPickerActivity.this);
                        selectedBar = 0;
                        setSelectedMembers();
                    }
                    if (customAdapter != null) {
                        // Only one adapter exists for a given layout, so whichever is present gets
                        // the new category and redraws.
                        customAdapter.selectedMemberCategory = selectedBar;
                        customAdapter.notifyDataSetChanged();
                    } else if (customAdapterTAV != null) {
                        customAdapterTAV.selectedMemberCategory = selectedBar;
                        customAdapterTAV.notifyDataSetChanged();
                    }
                } else {
                    if (selectAll.isChecked()) {
                        selectAll.setChecked(false);
                        HelpUtils.playsound("select.mp3", MembersPickerActivity.this);
                        selectedBar = -1;
                        selectedMembers = new ArrayList<String>();
                    } else {
                        selectAll.setChecked(true);
                        HelpUtils.playsound("smallclick.mp3", MembersPickerActivity.this);
                        selectedBar = 0;
                        selectAllStudents.setChecked(false);
                        selectAllParents.setChecked(false);
                        setSelectedMembers();
                    }

                    if (customAdapter != null) {
                        customAdapter.selectedMemberCategory = selectedBar;
                        customAdapter.notifyDataSetChanged();
                    } else if (customAdapterTAV != null) {
                        customAdapterTAV.selectedMemberCategory = selectedBar;
                        customAdapterTAV.notifyDataSetChanged();
                    }
                }
            }
        } else if (view == selectTAVLO) {
            if (multiClassMessage) {
                selectAllTAVs.setChecked(selectAllTAVs.isChecked() ? false : true);

                if (selectAllTAVs.isChecked()) {
                    selectAllStudents.setChecked(false);
                    selectAllParents.setChecked(false);
                    selectAll.setChecked(false);
                }
            } else {
                // Expanding inserts the TAV members at the top of the shared list and collapsing
                // removes them; the adapter only needs a refresh because it holds the same list
                // object.
                if (expandTAV) {
                    expandTAV = false;
                    HelpUtils.playsound("select.mp3", MembersPickerActivity.this);
                    expandBtn.setImageDrawable(getResources().getDrawable(R.drawable.rotate_icon));
                    membersShowInPicker.removeAll(tavmembersShowInPicker);
                } else {
                    expandTAV = true;
                    HelpUtils.playsound("smallclick.mp3", MembersPickerActivity.this);
                    expandBtn.setImageDrawable(getResources().getDrawable(R.drawable.rotate_icon_down));
                    membersShowInPicker.addAll(0, tavmembersShowInPicker);
                }
                customAdapter.notifyDataSetChanged();
            }
        } else if (view == selectAllStudentsLO) {
            if (multiClassMessage) {
                selectAllStudents.setChecked(selectAllStudents.isChecked() ? false : true);

                if (selectAllStudents.isChecked()) {
                    selectAllTAVs.setChecked(false);
                    selectAllParents.setChecked(false);
                    selectAll.setChecked(false);
                }
            } else {
                // Same toggle pattern as the all row, with category 1; turning students on turns
                // all and parents off before rebuilding the selection.
                if (selectAllStudents.isChecked()) {
                    selectAllStudents.setChecked(false);
                    HelpUtils.playsound("select.mp3", MembersPickerActivity.this);
                    selectedBar = -1;
                    selectedMembers = new ArrayList<String>();
                } else {
                    selectAllStudents.setChecked(true);
                    HelpUtils.playsound("smallclick.mp3", MembersPickerActivity.this);
                    selectedBar = 1;
                    selectAll.setChecked(false);
                    selectAllParents.setChecked(false);
                    setSelectedMembers();
                }
                if (customAdapter != null) {
                    customAdapter.selectedMemberCategory = selectedBar;
                    customAdapter.notifyDataSetChanged();
                } else if (customAdapterTAV != null) {
                    customAdapterTAV.selectedMemberCategory = selectedBar;
                    customAdapterTAV.notifyDataSetChanged();
                }
            }
        } else if (view == selectAllParentsLO) {
            if (multiClassMessage) {
                selectAllParents.setChecked(selectAllParents.isChecked() ? false : true);

                if (selectAllParents.isChecked()) {
                    selectAllTAVs.setChecked(false);
                    selectAllStudents.setChecked(false);
                    selectAll.setChecked(false);
                }
            } else {
                // Same toggle pattern with category 2; turning parents on clears students and all
                // before rebuilding the selection.
                if (selectAllParents.isChecked()) {
                    selectAllParents.setChecked(false);
                    HelpUtils.playsound("select.mp3", MembersPickerActivity.this);
                    selectedBar = -1;
                    selectedMembers = new ArrayList<String>();
                } else {
                    selectAllParents.setChecked(true);
                    HelpUtils.playsound("smallclick.mp3", MembersPickerActivity.this);
                    selectedBar = 2;
                    selectAllStudents.setChecked(false);
                    selectAll.setChecked(false);
                    setSelectedMembers();
                }

                if (customAdapter != null) {
                    customAdapter.selectedMemberCategory = selectedBar;
                    customAdapter.notifyDataSetChanged();
                } else if (customAdapterTAV != null) {
                    customAdapterTAV.selectedMemberCategory = selectedBar;
                    customAdapterTAV.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (isPublishTo) {
            findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel sets no result, so the caller gets RESULT_CANCELED and keeps its
                    // previous ids.
                    MembersPickerActivity.this.finish();
                    MembersPickerActivity.this.popView();
                }
            });

            findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With publishing on at least one id is required; with it off, an empty string
                    // is returned so the caller clears its publish-to ids.
                    receipientsIds = joinList(selectedMembers, ",");

                    if (publishToEnabled) {
                        if (receipientsIds.length() == 0) {
                            HelpUtils.showToast("Please choose at least one recipient to publish to :)", MembersPickerActivity.this);
                            return;
                        }
                    } else {
                        receipientsIds = "";
                    }

                    Intent returnIntent = new Intent();
                    // The result uses the same extra key the caller used to pass ids in, so the
                    // next visit preselects them.
                    returnIntent.putExtra("com.bralara.classmessenger.recipient_ids", receipientsIds);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    MembersPickerActivity.this.popView();
                }
            });
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the MultiClassListActivity reply: the class and class-member id lists are
        // replaced, the adapters learn the new mode, and the category rows are shown or reset to
        // match.
        if (resultCode == RESULT_OK && requestCode == REQUEST_MULTI_CLASS) {
            // Read before the lists are replaced so leaving multi-class mode can clear the
            // category boxes that were set for it.
            Boolean wasMultiClassMessage = isMultiClassMessage();
            selectedClassIDs = data.getStringArrayListExtra("com.bralara.classmessenger.class_ids");
            selectedClassMemberIDs = data.getStringArrayListExtra("com.bralara.classmessenger.class_members");

            boolean isMultiClassMessage = isMultiClassMessage();
            if (customAdapter != null) {
                customAdapter.setIsMultiClass(isMultiClassMessage);
                customAdapter.notifyDataSetChanged();
            }

            if (customAdapterTAV != null) {
                customAdapterTAV.setIsMultiClass(isMultiClassMessage);
                customAdapterTAV.notifyDataSetChanged();
            }

            ImageButton selectAllTAVsExpand = (ImageButton) findViewById(R.id.imageBtnExpand);
            TextView selectAllTAVsText = (TextView) findViewById(R.id.title3);

            if (isMultiClassMessage) {
                // Multi-class sends go by category, so individual picks are dropped. The header
                // shows the class count, for example "3 Classes".
                selectedMembers = new ArrayList<String>();
                classImage.setImageResource(R.drawable.ic_cmsgr);
                className.setText(selectedClassIDs.size() + " Classes");

                selectAllLO.setVisibility(View.VISIBLE);
                selectAllStudentsLO.setVisibility(View.VISIBLE);
                selectAllParentsLO.setVisibility(View.VISIBLE);
                selectTAVLO.setVisibility(View.VISIBLE);
                selectAllTAVs.setVisibility(View.VISIBLE);
                // In multi-class mode the TAV row is a plain category box, so its expand arrow is
                // hidden and its checkbox shown.
                selectAllTAVsExpand.setVisibility(View.GONE);
                selectAllTAVsText.setTextColor(Color.WHITE);
            } else {
                setClassNameAndPhoto();
                selectAllTAVs.setVisibility(View.GONE);
                selectAllTAVsExpand.setVisibility(View.VISIBLE);
                selectAllTAVsText.setTextColor(Color.BLACK);

                if (wasMultiClassMessage) {
                    selectAll.setChecked(false);
                    selectAllStudents.setChecked(false);
                    selectAllParents.setChecked(false);
                    selectAllTAVs.setChecked(false);
                }

                // SM classes hide the student, parent and TAV rows when they return to a single
                // class.
                if (isSM) {
                    selectAllStudentsLO.setVisibility(View.GONE);
                    selectAllParentsLO.setVisibility(View.GONE);
                    selectTAVLO.setVisibility(View.GONE);
                }

                // Rows that were shown for multi-class mode are hidden again when the current
                // class has no valid members of that kind.
                hideSelectAllToggles();
            }
        }
    }

    /**
     * Runs once the allowed ids are known. It preselects recipients when editing or in publish-to
     * mode, then builds the adapter and list that fit the member's role.
     */
    private void updateUI() {
        if (editingMessage || isPublishTo) {
            String[] recipientIds = new String[0];
            if (editingMessage) {
                // Stored ids may carry spaces after commas: "12, 34" splits into "12" and " 34",
                // and the trim makes both match. An empty string splits into [""], which the check
                // below skips.
                recipientIds = editingMessageData.recipientids.split(",");
            } else if (isPublishTo) {
                recipientIds = publishToIds.split(",");
            }

            for (String recipientId : recipientIds) {
                recipientId = recipientId.trim();
                ClassMember recipient = HelpUtils.getClassMemberWIthID(recipientId);

                // A preselected id is kept only if it is non-empty, the server still allows it,
                // and the member is either unknown locally or has a contact device.
                if (!recipientId.equals("") && validRecipientIds.contains(recipientId) && (recipient == null || !recipient.memberHasNoContactDevices())) {
                    selectedMembers.add(recipientId);
                }
            }
        }

        // The simple layout lists only TAV members (not minus the current member) and returns
        // early, so no category rows are set up.
        if (isStudent || (isParent && !parentMessagingEnabled)) {
            ListView myListViewTAV = (ListView) findViewById(R.id.listViewTAV);
            customAdapterTAV = new ContactsListAdapter(this, R.layout.list_row_members_picker, HelpUtils.getTAVMembers(), true);
            customAdapterTAV.setValidRecipientIds(validRecipientIds);
            myListViewTAV.setAdapter(customAdapterTAV);
            return;
        }

        if (isSM) {
            // selectAll is looked up again in case this layout sets it up differently from
            // onCreate.
            selectAll = (CheckBox) findViewById(R.id.checkbox_all);
            selectAll.setClickable(false);

            ListView myListViewTAV = (ListView) findViewById(R.id.listView);
            // SM classes list TAV members, minus the current member, in the main list.
            membersShowInPicker = HelpUtils.getTAVMembers();
            membersShowInPicker.remove(ApplicationController.getCurClassMember());

            hideSelectAllToggles();

            customAdapterTAV = new ContactsListAdapter(this, R.layout.list_row_members_picker, membersShowInPicker, true);
            customAdapterTAV.setValidRecipientIds(validRecipientIds);
            myListViewTAV.setAdapter(customAdapterTAV);
        } else {
            boolean includeStudents = true;
            // Parents cannot select all members or students, so both rows are hidden and students
            // are left out of the list.
            if (isParent) {
                findViewById(R.id.selectAllRL).setVisibility(View.GONE);
                findViewById(R.id.selectStudentsRL).setVisibility(View.GONE);
                includeStudents = false;
            }

            ListView myListView = (ListView) findViewById(R.id.listView);
            myListView.setFastScrollEnabled(true);
            // This only warns; the list below is still built from whatever HelpUtils returns.
            if (ApplicationController.getCurClassMembers() == null) {
                HelpUtils.showToast("Cannot get members of this class", MembersPickerActivity.this);
            }

            membersShowInPicker = HelpUtils.getNonTAVClassMembers(includeStudents);
            membersShowInPicker.remove(ApplicationController.getCurClassMember());

            hideSelectAllToggles();

            if (demoInProgress) {
                // During a demo the current member's other entries (same email, different
                // classmemberid) are preselected so the test message reaches them.
                for (ClassMember classMember : membersShowInPicker) {
                    if (classMember.email.equals(ApplicationController.getCurClassMember().email)) {
                        selectedMembers.add(classMember.classmemberid);
                    }
                }
            }

            // The false flag marks the non-TAV adapter, while the TAV adapters above pass true.
            customAdapter = new ContactsListAdapter(this, R.layout.list_row_members_picker, membersShowInPicker, false);
            customAdapter.setValidRecipientIds(validRecipientIds);
            myListView.setAdapter(customAdapter);
        }
    }

    /**
     * Hides each category row that would select nobody. A member counts only if the server allows
     * it and it has a contact device; membertype 3 counts as a parent and 4 as a student. Needs
     * membersShowInPicker to be set first.
     */
    private void hideSelectAllToggles() {
        boolean validParents = false;
        boolean validStudents = false;
        boolean validMembers = false;
        for (ClassMember member : membersShowInPicker) {
            if (validRecipientIds.contains(member.classmemberid) && !member.memberHasNoContactDevices()) {
                validMembers = true;
                if (Integer.valueOf(member.membertype) == 3) {
                    validParents = true;
                } else if (Integer.valueOf(member.membertype) == 4) {
                    validStudents = true;
                }
            }
        }

        // Rows absent from the current layout are skipped through the null check.
        if (!validParents && findViewById(R.id.selectParentsRL) != null) {
            findViewById(R.id.selectParentsRL).setVisibility(View.GONE);
        }

        if (!validStudents && findViewById(R.id.selectStudentsRL) != null) {
            findViewById(R.id.selectStudentsRL).setVisibility(View.GONE);
        }

        if (!validMembers && findViewById(R.id.selectAllRL) != null) {
            findViewById(R.id.selectAllRL).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds selectedMembers from selectedBar for the roles allowed to pick by category (TAV, or
     * a parent with parent messaging). For others it returns and leaves the selection alone; for
     * -1 it changes nothing.
     */
    public void setSelectedMembers() {
        if (!isTAV && !(isParent && parentMessagingEnabled)) {
            return;
        }

        if (selectedBar == 0) {
            selectedMembers = new ArrayList<String>();
            ArrayList<String> membersToAdd = HelpUtils.getAllMembersClassMemberIDS();
            // Only the all category removes the current member; the student and parent lists are
            // used as HelpUtils returns them.
            membersToAdd.remove(ApplicationController.getCurClassMember().classmemberid);
            updateValidSelectedMembers(membersToAdd);
        } else if (selectedBar == 1) {
            selectedMembers = new ArrayList<String>();
            updateValidSelectedMembers(HelpUtils.getAllStudentsClassMemberIDS());
        } else if (selectedBar == 2) {
            selectedMembers = new ArrayList<String>();
            updateValidSelectedMembers(HelpUtils.getAllParentsClassMemberIDS());
        }
    }

    /**
     * Appends each id the server allows whose member is either unknown locally or has a contact
     * device. Callers reset selectedMembers first, since this method only adds.
     */
    private void updateValidSelectedMembers(ArrayList<String> membersToAdd) {
        for (String classMemberId : membersToAdd) {
            ClassMember classMember = HelpUtils.getClassMemberWIthID(classMemberId);
            if (validRecipientIds.contains(classMemberId) && (classMember == null || !classMember.memberHasNoContactDevices())) {
                selectedMembers.add(classMemberId);
            }
        }
        android.util.Log.d(TAG, "SELECTED MEMBERS: " + selectedMembers);
    }

    /**
     * Builds on List.toString: ["12","34"] prints "[12, 34]", the commas become the literal, and
     * the character class strips '[', ']', '.', '+' and whitespace, giving "12,34". An empty list
     * gives "". Any of those characters inside an element are stripped too.
     */
    public static String joinList(List list, String literal) {
        return list.toString().replaceAll(",", literal).replaceAll("[\\[.\\].\\s+]", "");
    }

    /**
     * Builds the request params from the fields and extras gathered in onCreate, then routes them:
     * multi-class, scheduled or repeating (create or update), resend, edit of a settings-enabled
     * message, or a plain send through sendMsgCallback. Any exception while building is caught and
     * printed.
     */
    public void sendMsg() {
        try {
            // The shared static attachment state is cleared before sending, so the next compose
            // starts with no image.
            ImageUtils.curAttachedImg = null;
            ImageUtils.curAttachedImgName = "";
            ImageUtils.curAttachedImages.clear();

            HashMap<String, String> params = new HashMap<String, String>();
            // senderid in the params comes from the current class's classmemberid, not from the
            // senderid field, which is only passed on to later screens.
            params.put("msgtype", String.valueOf(msgtype));
            params.put("senderid", ApplicationController.getCurClass().classmemberid);
            params.put("recipientids", receipientsIds);
            params.put("msgbody", msgbody);
            if (attachment_name == null) {
                attachment_name = "";
            }
            params.put("attachments", attachment_name);
            android.util.Log.d(TAG, "params to call server" + params);
            android.util.Log.d(TAG, "should match request format date and time:" + message.adatetime);
            ApplicationController.progress = new ProgressDialog(this);
            ApplicationController.progress.setMessage("Sending Message...");
            ApplicationController.progress.show();

            // Type-specific fields: 7 adds volunteer persons, duration and time; 8 adds survey
            // items; the 11–16 action types add RSVP, publish-to and serialized items; 5, 6, 9 and
            // 10 add their own fields below.
            if (msgtype == 7) {//to handle volunteer actions
                params.put("vpersons", message.vpersons);
                params.put("vduration", message.vduration);
                params.put("adatetime", message.adatetime);
            } else if (msgtype == 8) {
                params.put("items", message.items);
            } else if (msgtype == 15 || msgtype == 16 || msgtype == 11 || msgtype == 14 || msgtype == 13 || msgtype == 12) {
                // RSVP and reminder fields default to empty or "0" and are overwritten only when
                // RSVP is on, and reminders only when both RSVP and reminders are on.
                params.put("rsvpdate", "");
                params.put("remindfreq", "0");
                params.put("remindtime", "");

                params.put("publishto", publishToIds);
                params.put("msgsubtype", String.valueOf(1));

                // rsvpSettings is read without a null check, so every caller sending an action
                // type must pass RSVP settings.
                if (rsvpSettings.RSVPEnabled) {
                    params.put("rsvpdate", rsvpSettings.getRSVPDateForAPI());

                    if (rsvpSettings.remindEnabled) {
                        params.put("remindfreq", rsvpSettings.getRemindFrequencyForAPI());
                        params.put("remindtime", rsvpSettings.getRemindTimeForAPI());
                    }
                }

                // Survey questions, order-form items, donation items and volunteer items are each
                // turned into a JSON array string under "items".
                if (msgtype == 15) {
                    JSONArray surveyQuestionsJSON = new JSONArray();
                    for (SurveyQuestion surveyQuestion : surveyQuestions) {
                        surveyQuestionsJSON.put(surveyQuestion.toJSON());
                    }
                    params.put("items", surveyQuestionsJSON.toString());
                } else if (msgtype == 16) {
                    JSONArray orderFormItemsJSON = new JSONArray();
                    for (Parcelable orderFormItem : actionMessageItems) {
                        orderFormItemsJSON.put(((OrderFormItem) orderFormItem).toJSON());
                    }
                    params.put("items", orderFormItemsJSON.toString());

                    JSONObject actionSettingsJSON = new JSONObject();
                    // Member-created items are sent as the strings "on" or "off" inside the
                    // actionsettings JSON.
                    actionSettingsJSON.put("allowuseritems", membersCanCreate ? "on" : "off");
                    params.put("actionsettings", actionSettingsJSON.toString());
                } else if (msgtype == 11) {
                    JSONArray donateItemsJSON = new JSONArray();
                    for (Parcelable donateItem : actionMessageItems) {
                        donateItemsJSON.put(((DonateItem) donateItem).toJSON());
                    }
                    params.put("items", donateItemsJSON.toString());

                    JSONObject actionSettingsJSON = new JSONObject();
                    actionSettingsJSON.put("allowuseritems", membersCanCreate ? "on" : "off");
                    // The needed-by date goes out twice: as readable text in the device's time
                    // zone, and in UTC for the server.
                    SimpleDateFormat readableDonateDate = new SimpleDateFormat("EEEE MMMM d hh:mm a");
                    actionSettingsJSON.put("needItemsDateLocal", readableDonateDate.format(donateDate));

                    SimpleDateFormat UTCDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    UTCDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    actionSettingsJSON.put("needItemsDate", UTCDate.format(donateDate));
                    params.put("actionsettings", actionSettingsJSON.toString());
                } else if (msgtype == 14) {
                    JSONArray volunteerItemsJSON = new JSONArray();
                    // The raw-list cast reuses the parcelable list as volunteer items; a wrong
                    // element type fails only when an element is read.
                    for (VolunteerItem item : (ArrayList<VolunteerItem>) (ArrayList) actionMessageItems) {
                        volunteerItemsJSON.put(item.toJSON());
                    }
                    params.put("items", volunteerItemsJSON.toString());
                } else if (msgtype == 13) {
                    JSONObject actionSettingsJSON = new JSONObject();
                    // A group meeting sends its start time in local and UTC form plus a length
                    // converted by HelpUtils, all inside actionsettings.
                    SimpleDateFormat readableMeetGroupDate = new SimpleDateFormat("EEEE MMMM d hh:mm a");
                    actionSettingsJSON.put("startTimeLocal", readableMeetGroupDate.format(meetGroupDate));

                    SimpleDateFormat UTCDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    UTCDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    actionSettingsJSON.put("startTimeUTC", UTCDate.format(meetGroupDate));
                    actionSettingsJSON.put("length", HelpUtils.convertMeetGroupDurationForAPI(meetGroupDuration));
                    params.put("actionsettings", actionSettingsJSON.toString());
                } else if (msgtype == 12) {
                    JSONArray meetIndivItemsJSON = new JSONArray();
                    for (MeetIndivItem item : (ArrayList<MeetIndivItem>) (ArrayList) actionMessageItems) {
                        meetIndivItemsJSON.put(item.toJSON());
                    }
                    // Individual meeting slots are wrapped in an object under "meetings" instead
                    // of being sent as a bare array.
                    JSONObject meetIndivItemsContainerJSON = new JSONObject();
                    meetIndivItemsContainerJSON.put("meetings", meetIndivItemsJSON);

                    params.put("items", meetIndivItemsContainerJSON.toString());
                }
            } else if (msgtype == 5) {//save items and adating
                params.put("items", message.items);
                params.put("adatetime", message.adatetime);
            } else if (msgtype == 6) {//save msgbody and adating
                // These puts repeat keys already set above; only "msgbody", now taken from
                // message, and "adatetime" can change.
                params.put("msgtype", String.valueOf(msgtype));
                params.put("senderid", ApplicationController.getCurClass().classmemberid);
                params.put("recipientids", receipientsIds);
                params.put("msgbody", message.msgbody);
                params.put("adatetime", message.adatetime);
            } else if (msgtype == 9) {
                params.put("recurrencetype", message.recurrencetype);
                params.put("recurrencecount", message.recurrencecount);
                params.put("poster", message.poster);
                params.put("secsfromgmt", message.secsfromgmt);
            } else if (msgtype == 10) {
                params.put("attachments", message.attachments);
            }

            // Multi-class sends target a member category in every chosen class and have their own
            // endpoint, so they skip the single-class routing below.
            if (isMultiClassMessage()) {
                if (isScheduledOrRepeatingMessage) {
                    Date scheduledDate = HelpUtils.stringToDate(messageSettings.scheduledDate);

                    // A schedule in the past is refused before any request, and the progress
                    // dialog is closed so the screen stays usable.
                    if (scheduledDate != null && scheduledDate.before(new Date())) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        HelpUtils.showToast("The scheduled date of the message cannot be before the current date and time. Please update the scheduled date.", this);
                        return;
                    }

                    params.put("recurrencetype", messageSettings.getRecurrenceType());
                    params.put("recurrencecount", messageSettings.getRecurrenceCount());
                    params.put("recurrencedatetime", messageSettings.getRecurrenceDateTime());
                    params.put("threadtitle", message.msgbody);
                }

                // Category boxes map to the membertype sent: all 7, students 4, parents 2, TAV 1.
                // If none is checked, -1 is sent, but the send button blocks that case first.
                int memberType = -1;
                if (selectAll.isChecked()) {
                    memberType = 7;
                } else if (selectAllStudents.isChecked()) {
                    memberType = 4;
                } else if (selectAllParents.isChecked()) {
                    memberType = 2;
                } else if (selectAllTAVs.isChecked()) {
                    memberType = 1;
                }

                // Example: class ids ["a","b","c"] join to "a,b,c"; selectedClassMemberIDs is set
                // by the class list reply whenever there is more than one class.
                params.put("classes", TextUtils.join(",", selectedClassIDs));
                params.put("classmemberids", TextUtils.join(",", selectedClassMemberIDs));
                params.put("membertype", String.valueOf(memberType));

                cmn.createMultiClassMessage(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        try {
                            // A body without "error", or one that is not JSON, counts as success.
                            JSONObject result = new JSONObject(response);
                            if (result.has("error")) {
                                CMServiceErrorHelper.showAPIErrorMsg(result.getString("error"), MembersPickerActivity.this);
                                return; // **DO NOT** send it now.  exit.
                            }
                        } catch (JSONException e) {
                        }
                        // Scheduled sends land on the pending list and immediate ones on the
                        // message list with a multi-class popup; CLEAR_TOP reuses the existing
                        // screen below in the task.
                        if (isScheduledOrRepeatingMessage) {
                            Intent intent = new Intent(MembersPickerActivity.this, PendingMessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", senderid);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MembersPickerActivity.this, MessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", senderid);
                            intent.putExtra("showMultiClassPopup", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        // Only one composer is finished per send, checked in this order: survey,
                        // order form, the general composer, then the remaining action types.
                        if (msgtype == 15 && ExActionSurveyNewActivity.getInstance() != null) {
                            ExActionSurveyNewActivity.getInstance().finish();
                        } else if (msgtype == 16 && ExActionOrderFormNewActivity.getInstance() != null) {
                            ExActionOrderFormNewActivity.getInstance().finish();
                        } else if (MessageNewActivity.instance != null) {
                            MessageNewActivity.instance.finish();
                        } else if (msgtype == 11 && ExActionDonateNewActivity.getInstance() != null) {
                            ExActionDonateNewActivity.getInstance().finish();
                        } else if (msgtype == 14 && ExActionVolunteerNewActivity.getInstance() != null) {
                            ExActionVolunteerNewActivity.getInstance().finish();
                        } else if (msgtype == 13 && ExActionMeetGroupNewActivity.getInstance() != null) {
                            ExActionMeetGroupNewActivity.getInstance().finish();
                        } else if (msgtype == 12 && ExActionMeetIndivNewActivity.getInstance() != null) {
                            ExActionMeetIndivNewActivity.getInstance().finish();
                        }

                        MembersPickerActivity.this.finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }
                        // Failure also drops the attached images so the next attempt starts with
                        // no stale attachment.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from createMultiClassMessage: " + error.getMessage());
                        ImageUtils.curAttachedImgName = "";
                        ImageUtils.curAttachedImg = null;
                        ImageUtils.curAttachedImages.clear();
                        CMServiceErrorHelper.showNetworkErrorMsg(MembersPickerActivity.this);
                    }
                });
            } else if (isScheduledOrRepeatingMessage) {
                // Editing a scheduled message updates it in place, while a new one is created;
                // both calls are inherited from BaseActivity and get the same success handling.
                if (editingMessage) {
                    updateScheduledOrRepeatingMessage(params, this, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }

                            try {
                                JSONObject result = new JSONObject(response);
                                if (result.has("error")) {
                                    CMServiceErrorHelper.showAPIErrorMsg(result.getString("error"), MembersPickerActivity.this);
                                    return; // **DO NOT** send it now.  exit.
                                }
                            } catch (JSONException e) {
                            }

                            // Action types land on the pending list and finish their own composer;
                            // other types also pass isfromlog and finish the general composer.
                            if (msgtype == 7 || msgtype == 8 || msgtype == 5 || msgtype == 6 || msgtype == 15 || msgtype == 16 || msgtype == 11 || msgtype == 14 || msgtype == 13 || msgtype == 12) {
                                Intent intent = new Intent(MembersPickerActivity.this, PendingMessageActivity.class);
                                intent.putExtra("msg_type", 0);
                                intent.putExtra("classmember_id", senderid);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                if (msgtype == 7 && ActionVolunteerNewActivity.getInstance() != null) {
                                    ActionVolunteerNewActivity.getInstance().finish();
                                } else if (msgtype == 8 && ActionSurveyNewActivity.getInstance() != null) {
                                    ActionSurveyNewActivity.getInstance().finish();
                                } else if (msgtype == 5 && ActionDonateNewActivity.getInstance() != null) {
                                    ActionDonateNewActivity.getInstance().finish();
                                } else if (msgtype == 6 && ActionMeetNewActivity.getInstance() != null) {
                                    ActionMeetNewActivity.getInstance().finish();
                                } else if (msgtype == 15 && ExActionSurveyNewActivity.getInstance() != null) {
                                    ExActionSurveyNewActivity.getInstance().finish();
                                } else if (msgtype == 16 && ExActionOrderFormNewActivity.getInstance() != null) {
                                    ExActionOrderFormNewActivity.getInstance().finish();
                                } else if (msgtype == 11 && ExActionDonateNewActivity.getInstance() != null) {
                                    ExActionDonateNewActivity.getInstance().finish();
                                } else if (msgtype == 14 && ExActionVolunteerNewActivity.getInstance() != null) {
                                    ExActionVolunteerNewActivity.getInstance().finish();
                                } else if (msgtype == 13 && ExActionMeetGroupNewActivity.getInstance() != null) {
                                    ExActionMeetGroupNewActivity.getInstance().finish();
                                } else if (msgtype == 12 && ExActionMeetIndivNewActivity.getInstance() != null) {
                                    ExActionMeetIndivNewActivity.getInstance().finish();
                                }

                                MembersPickerActivity.this.finish();
                            } else {
                                Intent intent = new Intent(MembersPickerActivity.this, PendingMessageActivity.class);
                                intent.putExtra("msg_type", 0);
                                intent.putExtra("classmember_id", senderid);
                                intent.putExtra("isfromlog", isfromlog);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                if (MessageNewActivity.instance != null) {
                                    MessageNewActivity.instance.finish();
                                }

                                MembersPickerActivity.this.finish();
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                            VolleyLog.e(TAG, "error from createMsgEvent: " + error.getMessage());
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }
                            CMServiceErrorHelper.showNetworkErrorMsg(MembersPickerActivity.this);

                        }
                    });
                } else {
                    // Unlike the update path, this one clears the attached images on success as
                    // well as on failure.
                    createScheduledOrRepeatingMessage(params, false, false, this, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }

                            ImageUtils.curAttachedImgName = "";
                            ImageUtils.curAttachedImg = null;
                            ImageUtils.curAttachedImages.clear();

                            try {
                                JSONObject result = new JSONObject(response);
                                if (result.has("error")) {
                                    CMServiceErrorHelper.showAPIErrorMsg(result.getString("error"), MembersPickerActivity.this);
                                    return; // **DO NOT** send it now.  exit.
                                }
                            } catch (JSONException e) {
                            }

                            if (msgtype == 7 || msgtype == 8 || msgtype == 5 || msgtype == 6 || msgtype == 15 || msgtype == 16 || msgtype == 11 || msgtype == 14 || msgtype == 13 || msgtype == 12) {
                                Intent intent = new Intent(MembersPickerActivity.this, PendingMessageActivity.class);
                                intent.putExtra("msg_type", 0);
                                intent.putExtra("classmember_id", senderid);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                if (msgtype == 7 && ActionVolunteerNewActivity.getInstance() != null) {
                                    ActionVolunteerNewActivity.getInstance().finish();
                                } else if (msgtype == 8 && ActionSurveyNewActivity.getInstance() != null) {
                                    ActionSurveyNewActivity.getInstance().finish();
                                } else if (msgtype == 5 && ActionDonateNewActivity.getInstance() != null) {
                                    ActionDonateNewActivity.getInstance().finish();
                                } else if (msgtype == 6 && ActionMeetNewActivity.getInstance() != null) {
                                    ActionMeetNewActivity.getInstance().finish();
                                } else if (msgtype == 15 && ExActionSurveyNewActivity.getInstance() != null) {
                                    ExActionSurveyNewActivity.getInstance().finish();
                                } else if (msgtype == 16 && ExActionOrderFormNewActivity.getInstance() != null) {
                                    ExActionOrderFormNewActivity.getInstance().finish();
                                } else if (msgtype == 11 && ExActionDonateNewActivity.getInstance() != null) {
                                    ExActionDonateNewActivity.getInstance().finish();
                                } else if (msgtype == 14 && ExActionVolunteerNewActivity.getInstance() != null) {
                                    ExActionVolunteerNewActivity.getInstance().finish();
                                } else if (msgtype == 13 && ExActionMeetGroupNewActivity.getInstance() != null) {
                                    ExActionMeetGroupNewActivity.getInstance().finish();
                                } else if (msgtype == 12 && ExActionMeetIndivNewActivity.getInstance() != null) {
                                    ExActionMeetIndivNewActivity.getInstance().finish();
                                }

                                MembersPickerActivity.this.finish();
                            } else {
                                Intent intent = new Intent(MembersPickerActivity.this, PendingMessageActivity.class);
                                intent.putExtra("msg_type", 0);
                                intent.putExtra("classmember_id", senderid);
                                intent.putExtra("isfromlog", isfromlog);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                if (MessageNewActivity.instance != null) {
                                    MessageNewActivity.instance.finish();
                                }

                                MembersPickerActivity.this.finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                            VolleyLog.e(TAG, "error from createMsgEvent: " + error.getMessage());
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }
                            ImageUtils.curAttachedImgName = "";
                            ImageUtils.curAttachedImg = null;
                            ImageUtils.curAttachedImages.clear();
                            CMServiceErrorHelper.showNetworkErrorMsg(MembersPickerActivity.this);
                        }
                    });
                }
            } else {
                // Resend skips editing and scheduling and posts the params to "sendMessage"
                // directly.
                if (resend) {
                    android.util.Log.d(TAG, "sending params" + params.toString());
                    cmn.callServer("sendMessage", params);
                    return;
                }

                // Editing a message that had settings enabled first deletes its event, then sends
                // again with the original attachments; a copy of the params is taken for the
                // callbacks.
                if (editingMessage && originalMessageSettings != null && originalMessageSettings.settingsEnabled) {
                    params.put("attachments", editingMessageData.attachments);
                    final HashMap<String, String> callbackParams = new HashMap<String, String>(params);

                    HashMap<String, String> deleteParams = new HashMap<String, String>();
                    deleteParams.put("eventid", editingMessageData.eventid);

                    cmn.removeMsgEvent(deleteParams, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Sending goes ahead whether the delete succeeds or fails, so the
                            // edited message is not lost.
                            sendMsgCallback(callbackParams);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // send the edited message even if the delete fails
                            sendMsgCallback(callbackParams);
                        }
                    });

                    return;
                }

                // The plain path: a new message, or an edit without enabled settings.
                sendMsgCallback(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps msgtype to its endpoint. Older types and general messages go through callServer; the
     * 11–16 action types use dedicated create calls whose success goes through
     * handleCreateResponse before the composer and this screen finish.
     */
    private void sendMsgCallback(HashMap<String, String> params) {
        if (cmn == null) {
            cmn = new CMNetworking(this);
        }

        if (msgtype == 7) {//sendvolunteerRequestMessage
            // Unlike the other branches, 7 has no return, but nothing follows the chain, so it
            // ends the same way.
            cmn.callServer("sendVolunteerMessage", params);
        } else if (msgtype == 8) {//sendSurveyRequestMessage
            cmn.callServer("sendSurveyMessage", params);
            return;
        } else if (msgtype == 15) {
            cmn.createSurveyAction(params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // handleCreateResponse returns true unless the server reports an error.
                    if (handleCreateResponse(response)) {
                        // handleCreateResponse has already opened the message list; the survey
                        // composer and this picker are finished so back does not return to them.
                        if (ExActionSurveyNewActivity.getInstance() != null) ExActionSurveyNewActivity.getInstance().finish();
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                    VolleyLog.e(TAG, "error from createSurveyAction: " + error.getMessage());
                    if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                    }
                    CMServiceErrorHelper.showNetworkErrorMsg(MembersPickerActivity.this);
                }
            });

            return;
        } else if (msgtype == 16) {
            cmn.createOrderAction(params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (handleCreateResponse(response)) {
                        if (ExActionOrderFormNewActivity.getInstance() != null) ExActionOrderFormNewActivity.getInstance().finish();
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                    VolleyLog.e(TAG, "error from createOrderAction: " + error.getMessage());
                    if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                    }
                    CMServiceErrorHelper.showNetworkErrorMsg(MembersPickerActivity.this);
                }
            });

            return;
        } else if (msgtype == 11) {
            cmn.createDonateAction(params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (handleCreateResponse(response)) {
                        if (ExActionDonateNewActivity.getInstance() != null) ExActionDonateNewActivity.getInstance().finish();
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                    VolleyLog.e(TAG, "error from createDonateAction: " + error.getMessage());
                    if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                    }
                    CMServiceErrorHelper.showNetworkErrorMsg(MembersPickerActivity.this);
                }
            });

            return;
        } else if (msgtype == 14) {
            cmn.createVolunteerAction(params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (handleCreateResponse(response)) {
                        if (ExActionVolunteerNewActivity.getInstance() != null) ExActionVolunteerNewActivity.getInstance().finish();
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                    VolleyLog.e(TAG, "error from createVolunteerAction: " + error.getMessage());
                    if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                    }
                    CMServiceErrorHelper.showNetworkErrorMsg(MembersPickerActivity.this);
                }
            });

            return;
        } else if (msgtype == 13) {
            cmn.createMWMGroupAction(params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (handleCreateResponse(response)) {
                        if (ExActionMeetGroupNewActivity.getInstance() != null) ExActionMeetGroupNewActivity.getInstance().finish();
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                    VolleyLog.e(TAG, "error from createMWMGroupAction: " + error.getMessage());
                    if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                    }
                    CMServiceErrorHelper.showNetworkErrorMsg(MembersPickerActivity.this);
                }
            });

            return;
        } else if (msgtype == 12) {
            cmn.createMWMIndivAction(params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (handleCreateResponse(response)) {
                        if (ExActionMeetIndivNewActivity.getInstance() != null) ExActionMeetIndivNewActivity.getInstance().finish();
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                    VolleyLog.e(TAG, "error from createMWMIndivAction: " + error.getMessage());
                    if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                    }
                    CMServiceErrorHelper.showNetworkErrorMsg(MembersPickerActivity.this);
                }
            });

            return;
        } else if (msgtype == 5) {
            // Types 5, 6, 9 and 10 each post to their own named call; what happens after that is
            // up to CMNetworking.
            cmn.callServer("sendDonateMessage", params);
            return;
        } else if (msgtype == 6) {
            cmn.callServer("sendMeetMessage", params);
            return;
        } else if (msgtype == 9) {
            cmn.callServer("createREDEvent", params);
            return;
        } else if (msgtype == 10) {
            cmn.callServer("sendGeneralMessage", params);
            return;
        } else {
            // Any type not listed above is sent as a general message.
            cmn.callServer("sendGeneralMessage", params);
        }
    }

    private boolean isMultiClassMessage() {
        // Example: selectedClassIDs starts with one id, so this stays false until the class list
        // returns two or more.
        return showMultiClass && selectedClassIDs.size() > 1;
    }

    /**
     * Clears the category boxes that exist in each layout (SM has only all) and sets no category,
     * without touching selectedMembers.
     */
    public void resetSelection() {
        if (isSM) {
            selectAll.setChecked(false);
            selectedBar = -1;
        } else {
            selectAllStudents.setChecked(false);
            selectAllParents.setChecked(false);
            selectAll.setChecked(false);
            selectedBar = -1;
        }
    }

    private void setClassNameAndPhoto() {
        // Falls back to "Current Class" when no class is set.
        className.setText(ApplicationController.getCurClass() != null ? ApplicationController.getCurClass().classname : "Current Class");

        if (ApplicationController.getCurClass() != null && ApplicationController.getCurClass().classphoto != null && ApplicationController.getCurClass().classphoto.length() > 0) {
            // The photo is read from the app's saved_images folder by name. A missing file or a
            // failed decode leaves the current image as it is; only a class with no photo gets the
            // default icon.
            File localImg = new File("data/data/com.bralara.classmessenger/saved_images/" + ApplicationController.getCurClass().classphoto);
            if (localImg.exists()) {
                String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + ApplicationController.getCurClass().classphoto;
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                if (bitmap != null) {
                    classImage.setImageBitmap(bitmap);
                }
            }
        } else {
            classImage.setImageResource(R.drawable.ic_cmsgr);
        }
    }

    @Override
    public boolean selectedMembersContains(String classmemberid) {
        return selectedMembers.contains(classmemberid);
    }

    @Override
    public void selectMember(String classmemberid, boolean isChecked) {
        if (isTAV) {
            // For a TAV member, a manual pick turns the category boxes off and sets selectedBar to
            // -1, since the selection no longer matches a whole category.
            resetSelection();
        }

        if (!isChecked) {
            selectedMembers.remove(classmemberid);
        } else if (!selectedMembers.contains(classmemberid)) {
            selectedMembers.add(classmemberid);
        }

        // for TAV or SM, if all members in class are selected then the select all toggle will be turned on.
        if (HelpUtils.getAllMembersClassMemberIDS().size() - 1 == selectedMembers.size() && (isTAV || isSM)) {
            // The current member is excluded from selections, hence the minus one. Example: 21
            // member ids and 20 selected turns all on. This method only turns the box on;
            // unchecking a row never turns it off here.
            selectAll.setChecked(true);
        }
    }

    private void showMultiClassList() {
        // Passes the current class selection so the list can preselect it; the reply comes back in
        // onActivityResult under REQUEST_MULTI_CLASS.
        Intent intent = new Intent(MembersPickerActivity.this, MultiClassListActivity.class);
        intent.putExtra("com.bralara.classmessenger.class_ids", selectedClassIDs);
        startActivityForResult(intent, REQUEST_MULTI_CLASS);
        pushView();
    }

    /**
     * Shared success handler for the action create calls. It closes the progress dialog, shows the
     * server's error and returns false if the body has "error", and otherwise opens the message
     * list and returns true. A body that is not JSON counts as success.
     */
    private boolean handleCreateResponse(String response) {
        if (ApplicationController.progress != null) {
            ApplicationController.progress.dismiss();
        }

        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("error")) {
                CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), this);
                return false; // **DO NOT** send it now.  exit.
            }
        } catch (JSONException e) {
        }

        // CLEAR_TOP reuses the existing message list below in the task, so the composer screens
        // above it are cleared away.
        Intent intent = new Intent(MembersPickerActivity.this, MessageActivity.class);
        intent.putExtra("msg_type", 0);
        intent.putExtra("classmember_id", senderid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        return true;
    }

}
