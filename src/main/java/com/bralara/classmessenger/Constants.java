/*
 * Holds the app-wide shared values: key names for passing data between screens as intent extras,
 * integer codes for message, user, status and notification kinds, and lookup tables that turn
 * spinner labels into request codes and back. Nothing here is computed at run time except the
 * ON_TRACK length, and the public maps are final only as references, so a put on them anywhere
 * would change the shared table for every caller. The AWS key accessors forward to
 * ApplicationController, so the keys themselves are not kept in this class. Several tables come in
 * pairs, one per direction, and their comments note where the labels differ.
 */
package com.bralara.classmessenger;

import android.app.Activity;

import com.bralara.classmessenger.io.ApplicationController;

import java.util.HashMap;

public class Constants {
	/**
	 * SimpleDateFormat-style pattern with a 24-hour hour field, so half past one in the afternoon
	 * prints as 13:30:00 after the date part; MM is the month and mm the minutes.
	 */
	public static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Each extra key is the package name plus a suffix, which keeps it apart from extras set by
     * other code on the same Intent; sender and receiver must use the same constant.
     */
    public static final String intentExtraKeySurveyQuestions = "com.bralara.classmessenger.survey_questions";
    public static final String intentExtraKeySelectedRecipientID = "com.bralara.classmessenger.selected_recipient_id";
    public static final String intentExtraKeyAnsweredQuestions = "com.bralara.classmessenger.answered_questions";
    public static final String intentExtraKeyTitle = "com.bralara.classmessenger.title";
    public static final String intentExtraKeySMSOnly = "com.bralara.classmessenger.sms_only";
	public static final String intentExtraKeySelectedMessageID = "com.bralara.classmessenger.selected_message_id";
	public static final String intentExtraKeyMessageType = "com.bralara.classmessenger.message_type";
	public static final String intentExtraKeyNoneSelected = "com.bralara.classmessenger.none_selected";
	public static final String intentExtraKeyEditingMessage = "com.bralara.classmessenger.editing_message";
	public static final String intentExtraKeyEditingSentMessage = "com.bralara.classmessenger.editing_sent_message";
	public static final String intentExtraKeyAutofill = "com.bralara.classmessenger.autofill";
	public static final String intentExtraKeyPublishTo = "com.bralara.classmessenger.publish_to";
	public static final String intentExtraKeyPredeterminedItems = "com.bralara.classmessenger.predetermined_items";
	public static final String intentExtraKeyReturnIntent = "com.bralara.classmessenger.return_intent";
	public static final String intentExtraKeyPosition = "com.bralara.classmessenger.position";
	public static final String intentExtraKeyMessageID = "com.bralara.classmessenger.message_id";
	public static final String intentExtraKeyThreadID = "com.bralara.classmessenger.thread_id";
	public static final String intentExtraKeyMessageThread = "com.bralara.classmessenger.message_thread";
	public static final String intentExtraKeyReadOnlyMode = "com.bralara.classmessenger.read_only_mode";
	public static final String intentExtraKeyMessageContent = "com.bralara.classmessenger.message_content";
	public static final String intentExtraKeyEditingMessageData = "com.bralara.classmessenger.editing_message_data";
	public static final String intentExtraKeyOriginalMessageSettings = "com.bralara.classmessenger.original_message_settings";
	public static final String intentExtraKeySelectedItem = "com.bralara.classmessenger.selected_item";
	public static final String intentExtraKeyMessageSettings = "com.bralara.classmessenger.message_settings";
	public static final String intentExtraKeyMessageSettingsShowRepeat = "com.bralara.classmessenger.message_setting_show_repeat";
	public static final String intentExtraKeyMessageSettingScheduled = "com.bralara.classmessenger.message_setting_scheduled";
	public static final String intentExtraKeyMessageSettingType = "com.bralara.classmessenger.message_setting_type";
	public static final String intentExtraKeyMessageSettingRepeat = "com.bralara.classmessenger.message_setting_repeat";
	public static final String intentExtraKeyMessageSettingRepeatStop = "com.bralara.classmessenger.message_setting_repeat_stop";
	public static final String intentExtraKeyMessageSettingMinimumDate = "com.bralara.classmessenger.message_setting_minimum_date";
	
	/**
	 * Unlike the surrounding keys, these repeat choices are bare words with no package prefix.
	 */
	public static final String messageSettingRepeatDay = "Day";
	public static final String messageSettingRepeatWeek = "Week";
	public static final String messageSettingRepeatNever = "Never";
	
	public static final String intentExtraKeyClassSummary = "com.bralara.classmessenger.class_summary";
	public static final String intentExtraKeyIsClassSummary = "com.bralara.classmessenger.is_class_summary";
	public static final String intentExtraKeyShowClassSummary = "com.bralara.classmessenger.show_class_summary";
	public static final String intentExtraKeyIsScheduledOrRepeating = "com.bralara.classmessenger.is_scheduled_or_repeating";
	public static final String intentExtraKeyMembersCanCreate = "com.bralara.classmessenger.members_can_create";
	public static final String intentExtraKeyMemberCreatedItems = "com.bralara.classmessenger.member_created_items";
	public static final String intentExtraKeyShowMessage = "com.bralara.classmessenger.show_message";
	
	public static final String intentExtraKeyDonateDate = "com.bralara.classmessenger.donate_date";
	
	public static final String intentExtraKeyReassign = "com.bralara.classmessenger.reassign";

	public static final String intentExtraKeyisBuild = "com.bralara.classmessenger.is_build";
	
	public static final String intentExtraKeyClassIDs = "com.bralara.classmessenger.class_ids";
	
	public static final String intentExtraKeyRespondedType = "com.bralara.classmessenger.responded_type";
	
	public static final String intentExtraKeyClassMembers = "com.bralara.classmessenger.class_members";
	public static final String intentExtraKeyRecipientIds = "com.bralara.classmessenger.recipient_ids";
	
	/**
	 * Duration code to label; durationMapForSendRequest is its exact inverse, so 3 gives "2 hours"
	 * and "2 hours" gives back 3. Codes outside 1 to 7 have no entry and get returns null.
	 */
	public static final HashMap<Integer, String> durationMap = new HashMap<Integer, String>()
    {{
    	put(1,"30 minutes");
        put(2,"1 hour");
        put(3,"2 hours");
        put(4,"3 hours");
        put(5,"Morning");
        put(6,"Afternoon");
        put(7,"All day");
    }};

	/**
	 * Lookup uses String equality, so a label must match durationMap's value exactly; an unknown
	 * label returns null, which throws if unboxed to int.
	 */
	public static final HashMap<String, Integer> durationMapForSendRequest = new HashMap<String, Integer>()
	{{
		put("30 minutes",1);
		put("1 hour",2);
		put("2 hours",3);
		put("3 hours",4);
		put("Morning",5);
		put("Afternoon",6);
		put("All day",7);
	}};
	
	/**
	 * Action-menu row index to a TPSMessageType code defined below: row 0 is Donate (5), 1
	 * Volunteer (7), 2 Survey (8), 3 Meet (6); rows past 3 return null.
	 */
	public static final HashMap<Integer, Integer> actionMenuPositionToMsgType = new HashMap<Integer, Integer>()
	{{
		put(0,5);
		put(1,7);
		put(2,8);
		put(3,6);
	}};

	/**
	 * Recurrence label to code: 1 for a single send now, 2 to 6 for Monday through Friday.
	 */
	public static final HashMap<String, Integer> getRecurTypeValue = new HashMap<String, Integer>()
	{{
		put("One time only (now)", 1);
		put("Every Monday", 2);
		put("Every Tuesday", 3);
		put("Every Wednesday", 4);
		put("Every Thursday", 5);
		put("Every Friday", 6);
	}};

	/**
	 * Reverses getRecurTypeValue for codes 2 to 6 only; code 1 gives "One time only" without
	 * "(now)", so that label is not a key of getRecurTypeValue.
	 */
	public static final HashMap<Integer, String> getValueByRecurType = new HashMap<Integer, String>()
	{{
		put(1, "One time only");
		put(2, "Every Monday");
		put(3, "Every Tuesday");
		put(4, "Every Wednesday");
		put(5, "Every Thursday");
		put(6, "Every Friday");
	}};

	/**
	 * Stop-after label to a week count from 2 to 10; there is no label here for a count of 1.
	 */
	public static final HashMap<String, Integer> getRepeatValue = new HashMap<String, Integer>()
	{{
		put("Stop after 2 weeks", 2);
		put("Stop after 3 weeks", 3);
		put("Stop after 4 weeks", 4);
		put("Stop after 5 weeks", 5);
		put("Stop after 6 weeks", 6);
		put("Stop after 7 weeks", 7);
		put("Stop after 8 weeks", 8);
		put("Stop after 9 weeks", 9);
		put("Stop after 10 weeks", 10);
	}};

	/**
	 * Week count to a short label; these are not getRepeatValue's keys (5 gives "5 weeks", not
	 * "Stop after 5 weeks"), and 1 appears only here, as "1 Time".
	 */
	public static final HashMap<Integer, String> getValueByRepeatValue = new HashMap<Integer, String>()
	{{
		put(1, "1 Time");
		put(2, "2 weeks");
		put(3, "3 weeks");
		put(4, "4 weeks");
		put(5, "5 weeks");
		put(6, "6 weeks");
		put(7, "7 weeks");
		put(8, "8 weeks");
		put(9, "9 weeks");
        put(10, "10 weeks");
    }};

	/**
	 * Count to label for 1 to 13, where 13 reads "13+ people"; a larger count has no entry and
	 * returns null, so it has to be capped at 13 before lookup.
	 */
	public static final HashMap<Integer, String> getNumberofPeople = new HashMap<Integer, String>()
	{{
		put(1, "1 Person");
		put(2, "2 people");
		put(3, "3 people");
		put(4, "4 people");
		put(5, "5 people");
		put(6, "6 people");
		put(7, "7 people");
		put(8, "8 people");
		put(9, "9 people");
		put(10, "10 people");
		put(11, "11 people");
		put(12, "12 people");
		put(13, "13+ people");
	}};
	

	/* Message Constants */
	public static final int TPSRecipientTypeStandard = 0;
	public static final int TPSRecipientTypePublish = 1;
	/**
	 * Categories are single bits (1, 2, 4) and All is their union, 1|2|4 = 7, so a bitwise AND
	 * with a category tests whether it is included.
	 */
	public static final int TPSRecipientCategoryTeachers = 1;
	public static final int TPSRecipientCategoryParents = 2;
	public static final int TPSRecipientCategoryAll = 7;
	public static final int TPSRecipientCategoryStudents = 4;

	/**
	 * Same numbers as the TPSStatus set below (Active 0, Deleted 1, Inactive 2, Pending 3,
	 * Declined 4), so a value written with one set reads the same with the other.
	 */
	public static final int TPSMessageStatusActive = 0;
	public static final int TPSMessageStatusDeleted = 1;
	public static final int TPSMessageStatusInactive = 2;
	public static final int TPSMessageStatusPending = 3;
	public static final int TPSMessageStatusDeclined = 4;

	public static final int TPSStatusActive = 0;
	public static final int TPSStatusDeclined = 4;
	public static final int TPSStatusDeleted = 1;
	public static final int TPSStatusInactive = 2;
	public static final int TPSStatusPending = 3;

	/**
	 * Sub-type codes skip 2 and 3; getSpinnerPositionByMemberSubType and its ForSM twin below use
	 * these three codes as keys.
	 */
	public static final int TPSUserSubTypeTeacher = 1;
	public static final int TPSUserSubTypeAdministrator = 4;
	public static final int TPSUserSubTypeVolunteer = 5;

	public static final int TPSMessageSubTypeAction = 1;
	public static final int TPSMessageSubTypeResponse = 2;
	public static final int TPSMessageSubTypeAutoreminder = 3;
	public static final int TPSMessageSubTypeGeneral = 4;
	public static final int TPSMessageSubTypeProxyResponse = 5;

	/**
	 * The concrete types use every value from 1 to 16 exactly once; 0 is kept for all types.
	 */
	public static final int TPSMessageTypeAll = 0;
	public static final int TPSMessageTypeDonate = 5;
	public static final int TPSMessageTypeDonateEx = 11;
	public static final int TPSMessageTypeGeneral = 1;
	public static final int TPSMessageTypeHomework = 3;
	public static final int TPSMessageTypeMeet = 6;
	public static final int TPSMessageTypeOrderForm = 16;
	public static final int TPSMessageTypeReminder = 4;
	public static final int TPSMessageTypeSurvey = 8;
	public static final int TPSMessageTypeSurveyEx = 15;
	public static final int TPSMessageTypeVolunteer = 7;
	public static final int TPSMessageTypeVolunteerEx = 14;
	public static final int TPSMessageTypeWDWDT = 2;
	public static final int TPSMessageTypeRED = 9;
	public static final int TPSMessageTypeResource = 10;
	public static final int TPSMessageTypeMWMIndiv = 12;
	public static final int TPSMessageTypeMWMGroup = 13;

	public static final String RED_DEMO_URL_TEACHER = "http://www.app.example/readeverydayt";
	public static final String RED_DEMO_URL_TEACHER_VIDEOID = "uQ4pVvvUpxQ";
	
	public static final String RED_DEMO_URL_STUDENT = "http://www-dev.app.example/readeverydayc";
	public static final String RED_DEMO_URL_STUDENT_VIDEOID = "uQ4pVvvUpxQ";

	/* On-Track constants */
	public static final int TPSMeetResponseAccept = 1;
	public static final int TPSMeetResponseDecline = 2;
	public static final int TPSMeetResponseCounter = 3;
	public static final int TPSMeetResponseCancel = 4;
	public static final int TPSMeetResponseAcceptCancel = 5;

	/**
	 * Role numbering differs from TPSUserType: teacher is 4 here but 1 there, so the two sets are
	 * not interchangeable.
	 */
	public static final int TPSOnTrackMemberRoleParent = 1;
	public static final int TPSOnTrackMemberRoleOther = 2;
	public static final int TPSOnTrackMemberRoleStudent = 3;
	public static final int TPSOnTrackMemberRoleTeacher = 4;
	
	public static final int TPSActionParticipationTypeResponded = 1;
	public static final int TPSActionParticipationTypeNotResponded = 2;
	public static final int TPSActionParticipationTypeNeverSent = 3;

    /**
     * 255 sets all eight low bits, so as a mask it contains both the regular (1) and staff (2)
     * bits.
     */
    public static final int CLASSTYPE_ALL = 255;
    public static final int CLASSTYPE_REGULAR = 1;
    public static final int CLASSTYPE_STAFF = 2;

	/**
	 * Each value is a distinct power of two, so several can be OR-ed into one int, e.g. Email|SMS
	 * = 1|4 = 5; None is 0, the empty set, and P2POff takes the next bit, 16.
	 */
	public static final int TPSNotifyTypeNone = 0;
	public static final int TPSNotifyTypeEmail = 1;
	public static final int TPSNotifyTypePush = 2;
	public static final int TPSNotifyTypeSMS = 4;
	public static final int TPSNotifyTypePRIVATE = 8;
	public static final int TPSNotifyP2POff = 16;

	public static final int TPSPermissionClassAdmin = 1;
	
	/**
	 * The keys of getSpinnerPositionByMemberType below are drawn from these user type codes.
	 */
	public static final int TPSUserTypeTeacher = 1;
	public static final int TPSUserTypeStudent = 2;
	public static final int TPSUserTypeParentContact = 3;
	public static final int TPSUserTypeStudentContact = 4;
	public static final int TPSUserTypeNone = 0;

	public static final int ClassParentToParentEnabled = 1;

	public static final int RegistrationModeClosed = 0;
	public static final int RegistrationModeApprove = 1;
	public static final int RegistrationModeOpen = 2;

	public static final String PICTURE_BUCKET = "images.media.example";
	
	public static final int STUDENTGROUP_PENDING = 1;
	public static final int STUDENTGROUP_ACCEPTED = 2;
	public static final int STUDENTGROUP_NOTACCEPTED = 3;

	public static final String intentExtraKeyDemoComplete = "com.bralara.classmessenger.demo_complete";
	public static final String intentExtraKeyDemoTeacherName = "com.bralara.classmessenger.demo_teacher_name";
	public static final String intentExtraKeyDemoClassName = "com.bralara.classmessenger.demo_class_name";
	/**
	 * Unlike the neighbouring extra keys this one has no package prefix, so it and
	 * intentExtraKeyDemoInProgress are different strings.
	 */
	public static final String sharedPrefKeyDemoInProgress = "demo_in_progress";
	public static final String intentExtraKeyDemoInProgress = "com.bralara.classmessenger.demo_in_progress";
	
	/**
	 * Both setters and getters forward to ApplicationController; Constants keeps no copy, so the
	 * getters return whatever ApplicationController returns.
	 */
	public static void setAWS_ACCESS_KEY_ID(String keyid)
	{
		ApplicationController.setAWS_ACCESS_KEY_ID(keyid);
	}
	public static void setAWS_SECRET_KEY(String key)
	{
		ApplicationController.setAWS_SECRET_KEY(key);
	}
	public static final String getAWS_ACCESS_KEY_ID(Activity callActivity)
	{
		return ApplicationController.getAWS_ACCESS_KEY_ID();
	}
	public static final String getAWS_SECRET_KEY(Activity act)
	{
		return ApplicationController.getAWS_SECRET_KEY();
	}
	/**
	 * Returns the fixed PICTURE_BUCKET name directly, without going through ApplicationController
	 * as the AWS keys do.
	 */
	public static final String getPictureBucket()
	{
		return Constants.PICTURE_BUCKET;
	}
	
	public static final String intentExtraKeyActionMessageItem = "com.bralara.classmessenger.action_message_item";
	public static final String intentExtraKeyCancelActionMessage = "com.bralara.classmessenger.cancel_action_message";
	public static final String intentExtraKeyActionMessageItems = "com.bralara.classmessenger.action_message_items";
	
	public static final String intentExtraKeyisActionMessageResponse = "com.bralara.classmessenger.is_action_message_response";
	public static final String intentExtraKeyMeetGroupDate = "com.bralara.classmessenger.meet_group_date";
	public static final String intentExtraKeyMeetGroupDuration = "com.bralara.classmessenger.meet_group_duration";
	public static final String intentExtraKeyMeetGroupAnswer = "com.bralara.classmessenger.meet_group_answer";
	public static final String intentExtraKeyMemberType = "com.bralara.classmessenger.member_type";
	
	public static final int MESSAGE_SETTING_SCHEDULED_DATE = 1;
	public static final int MESSAGE_SETTING_REPEAT = 2;
	public static final int MESSAGE_SETTING_REPEAT_STOP = 3;
	public static final int MAX_CLASS_SEARCH_BATCH = 50;


	/**
	 * Declaration order sets ordinal(): REPLY is 0 and DISABLED 4, so reordering changes any
	 * ordinal that is stored or compared.
	 */
	public enum DropButtonAction { REPLY, REPLY_ALL, BLOCK_THREAD, BLOCK_MEMBER, DISABLED };

	/**
	 * Keyed by TPSUserType codes: student contact (4) and student (2) both select row 0, parent
	 * contact (3) row 1; teacher (1) and none (0) have no entry and return null.
	 */
	public static final HashMap<Integer, Integer> getSpinnerPositionByMemberType = new HashMap<Integer, Integer>()
	{{
		put(4, 0);
		put(3, 1);
		put(2, 0);
	}};
	
	/**
	 * Keyed by TPSUserSubType codes: teacher 1 to row 2, administrator 4 to row 3, volunteer 5 to
	 * row 4, the rows after the two used by member types.
	 */
	public static final HashMap<Integer, Integer> getSpinnerPositionByMemberSubType = new HashMap<Integer, Integer>()
	{{
		put(1, 2);
		put(4, 3);
		put(5, 4);
	}};
	
	/**
	 * Same sub-types as the previous map with each row two lower (teacher 0, administrator 1,
	 * volunteer 2), as if the first two rows were absent.
	 */
	public static final HashMap<Integer, Integer> getSpinnerPositionByMemberSubTypeForSM = new HashMap<Integer, Integer>()
	{{
		put(1, 0);
		put(4, 1);
		put(5, 2);
	}};	
	
	public static final String intentExtraKeyRSVPSettings = "com.bralara.classmessenger.rsvp_settings";
	public static final String intentExtraKeyRSVPReminderType = "com.bralara.classmessenger.rsvp_reminder_type";
	
	public static final int RSVP_REMINDER_TIME = 1;
	public static final int RSVP_REMINDER_DAY = 2;
	 
	public static final String kWebsiteURL = "http://www.app.example/";
	/**
	 * 60·60·24·365 = 31,536,000, the seconds in a 365-day year; the (long) cast makes the whole
	 * product run in long arithmetic.
	 */
	public static final long ON_TRACK_SUBSCRIPTION_LENGTH = (long)60*60*24*365;
	 
	/**
	 * One code per push channel, 10 to 13: iOS, C2DM, ADM and GCM.
	 */
	public static final int DEVICETYPE_IOS = 10;
	public static final int DEVICETYPE_C2DM = 11;
	public static final int DEVICETYPE_ADM = 12;
	public static final int DEVICETYPE_GCM = 13;
}
