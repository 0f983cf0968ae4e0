/*
 * Converts between the action models and the JSON text of member responses and class summaries.
 * The getJSON... methods build a response from the model lists. The parseJSON... methods either
 * append to lists the caller passes in or return new objects. Response parsers catch JSONException
 * and keep whatever they had already added. Summary parsers let JSONException reach the caller.
 * Parsed predefined items carry only selection or summary state, so the caller pairs them by index
 * with the item definitions. The file also reads raw resources as text and maps meet-as-a-group
 * choice indexes to their labels.
 */
package com.bralara.classmessenger.util;

import android.content.Context;

import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.io.model.OrderFormItem;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.io.model.VolunteerItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * JSON of the action messages: a member's response ("items" of the response message) and the
 * class summary the server computes from the responses ("summary" / "actionSummary").
 *
 * Responses to donate, volunteer and order form keep one entry per predefined item, in the order
 * of the item definitions: {"q":...} when the item was chosen, {} otherwise. Member-entered items
 * follow under "custom". Summaries use the same positions.
 */
public class JsonUtil {

    /**
     * This order fixes both the count order of parseJSONMeetGroupSummary and the labels that
     * getMeetGroupChoiceFromIndex returns.
     */
    private static final String[] MEET_GROUP_CHOICES = {"Yes", "No", "Maybe"};

    /**
     * Reads the whole raw resource into memory as UTF-8 text. An IOException reaches the caller,
     * and the finally block closes the stream either way.
     */
    public static String jsonToStringFromRawFolder(Context context, int resId) throws IOException {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded once, after all reads. A multi-byte character split across two
            // 4096-byte reads therefore still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // ---- Survey: [{"q":questionIndex,"a":choiceIndex}] for each answered question

    public static JSONArray getJSONArrayFromSurveyAnswers(ArrayList<SurveyQuestion> surveyQuestions,
                                                          HashMap<String, String> answeredQuestions) {
        JSONArray answersJSON = new JSONArray();
        try {
            // Walks question positions 0 to size-1 and looks each up by its decimal index string,
            // so map keys at or beyond the question count are ignored and unanswered questions are
            // left out. Example: three questions and the map {"0":"2","2":"1"} give
            // [{"q":0,"a":2},{"q":2,"a":1}].
            for (int i = 0; i < surveyQuestions.size(); i++) {
                String answer = answeredQuestions.get(String.valueOf(i));
                if (answer != null) {
                    JSONObject answerJSON = new JSONObject();
                    answerJSON.put("q", i);
                    // A non-numeric answer throws NumberFormatException, which the JSONException
                    // handler below does not catch.
                    answerJSON.put("a", Integer.parseInt(answer));
                    answersJSON.put(answerJSON);
                }
            }
        } catch (JSONException e) {
            // On a JSONException the array built up to that point is returned.
            e.printStackTrace();
        }
        return answersJSON;
    }

    /**
     * Fills answeredQuestions with question index -> choice index, both as strings.
     */
    public static void parseJSONSurveyAnswers(HashMap<String, String> answeredQuestions, String json) {
        // With null input the map is left exactly as it was.
        if (json == null) {
            return;
        }
        try {
            JSONArray answersJSON = new JSONArray(json);
            for (int i = 0; i < answersJSON.length(); i++) {
                JSONObject answerJSON = answersJSON.getJSONObject(i);
                // Entries go in as strings, the reverse of getJSONArrayFromSurveyAnswers. An entry
                // with an index already in the map replaces it. If a later element fails to parse,
                // the entries added before it stay.
                answeredQuestions.put(answerJSON.getString("q"), answerJSON.getString("a"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- Donate

    public static JSONObject getJSONObjectFromDonatedItems(ArrayList<DonateItem> donateItems,
                                                           ArrayList<DonateItem> memberEnteredItems) {
        // The "items" entries follow the order of donateItems, which is what lets the parser and
        // summary match entries by position. Member-entered items go separately under "custom".
        JSONObject donatedJSON = new JSONObject();
        try {
            JSONArray itemsJSON = new JSONArray();
            for (DonateItem donateItem : donateItems) {
                itemsJSON.put(donateItem.toJSONDonated());
            }
            JSONArray customJSON = new JSONArray();
            for (DonateItem donateItem : memberEnteredItems) {
                customJSON.put(donateItem.toJSONMemberEntered());
            }
            // Both keys are written only after both arrays are complete, so after an exception the
            // returned object may lack them.
            donatedJSON.put("items", itemsJSON);
            donatedJSON.put("custom", customJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return donatedJSON;
    }

    /**
     * One DonateItem per predefined item (selected, with itemQuantityDonating, when donated) and
     * one member-created DonateItem per entered item.
     */
    public static void parseJSONDonateItemsDonated(String json, ArrayList<DonateItem> donateItems,
                                                   ArrayList<DonateItem> memberEnteredItems) {
        if (json == null) {
            return;
        }
        try {
            // The lists are appended to, not cleared. A missing "items" or "custom" array adds
            // nothing because each loop tests for null. Text that is not a JSON object is caught
            // and adds nothing.
            JSONObject donatedJSON = new JSONObject(json);
            JSONArray itemsJSON = donatedJSON.optJSONArray("items");
            for (int i = 0; itemsJSON != null && i < itemsJSON.length(); i++) {
                JSONObject itemJSON = itemsJSON.getJSONObject(i);
                DonateItem donateItem = new DonateItem();
                // Only the presence of "q" marks the item as chosen. An entry without it gives a
                // default DonateItem, so every position still gets an item.
                if (itemJSON.has("q")) {
                    donateItem.itemSelected = true;
                    donateItem.itemQuantityDonating = itemJSON.getString("q");
                }
                donateItems.add(donateItem);
            }
            JSONArray customJSON = donatedJSON.optJSONArray("custom");
            for (int i = 0; customJSON != null && i < customJSON.length(); i++) {
                memberEnteredItems.add(new DonateItem(customJSON.getJSONObject(i), true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One DonateItem per predefined item whose itemSummary is the quantity donated so far, then
     * the member-entered items of all responses.
     */
    public static void parseJSONDonateSummary(String json, ArrayList<DonateItem> donateSummary) throws JSONException {
        // Null or empty text adds nothing. Malformed text throws to the caller.
        if (json == null || json.length() == 0) {
            return;
        }
        JSONObject summaryJSON = new JSONObject(json);
        JSONArray itemsJSON = summaryJSON.optJSONArray("items");
        for (int i = 0; itemsJSON != null && i < itemsJSON.length(); i++) {
            DonateItem donateItem = new DonateItem();
            // A position with no "q" counts as "0". Example: items [{"q":3},{}] give itemSummary
            // "3" then "0".
            donateItem.itemSummary = String.valueOf(itemsJSON.getJSONObject(i).optInt("q", 0));
            donateSummary.add(donateItem);
        }
        // Custom items are appended after the predefined ones, so positions from the item count
        // onward hold member-entered items.
        JSONArray customJSON = summaryJSON.optJSONArray("custom");
        for (int i = 0; customJSON != null && i < customJSON.length(); i++) {
            donateSummary.add(new DonateItem(customJSON.getJSONObject(i), true));
        }
    }

    // ---- Order form

    public static JSONObject getJSONObjectFromOrderedItems(ArrayList<OrderFormItem> orderFormItems,
                                                           ArrayList<OrderFormItem> memberEnteredItems) {
        // Built the same way as the donate response: "items" follows the order of orderFormItems,
        // and member-entered items go under "custom".
        JSONObject orderedJSON = new JSONObject();
        try {
            JSONArray itemsJSON = new JSONArray();
            for (OrderFormItem orderFormItem : orderFormItems) {
                itemsJSON.put(orderFormItem.toJSONOrdered());
            }
            JSONArray customJSON = new JSONArray();
            for (OrderFormItem orderFormItem : memberEnteredItems) {
                customJSON.put(orderFormItem.toJSONMemberEntered());
            }
            orderedJSON.put("items", itemsJSON);
            orderedJSON.put("custom", customJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderedJSON;
    }

    public static void parseJSONOrderFormItemsOrdered(String json, ArrayList<OrderFormItem> orderFormItems,
                                                      ArrayList<OrderFormItem> memberEnteredItems) {
        if (json == null) {
            return;
        }
        try {
            JSONObject orderedJSON = new JSONObject(json);
            JSONArray itemsJSON = orderedJSON.optJSONArray("items");
            for (int i = 0; itemsJSON != null && i < itemsJSON.length(); i++) {
                JSONObject itemJSON = itemsJSON.getJSONObject(i);
                OrderFormItem orderFormItem = new OrderFormItem();
                // The details come from "d" and default to "". Both are read only for chosen
                // items, so unchosen items keep the OrderFormItem defaults.
                if (itemJSON.has("q")) {
                    orderFormItem.itemSelected = true;
                    orderFormItem.itemQuantity = itemJSON.getString("q");
                    orderFormItem.itemDetails = itemJSON.optString("d", "");
                }
                orderFormItems.add(orderFormItem);
            }
            JSONArray customJSON = orderedJSON.optJSONArray("custom");
            for (int i = 0; customJSON != null && i < customJSON.length(); i++) {
                memberEnteredItems.add(new OrderFormItem(customJSON.getJSONObject(i), true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- Volunteer

    public static JSONObject getJSONObjectFromVolunteerPositionsSelected(ArrayList<VolunteerItem> volunteerItems) {
        // Volunteer responses have no "custom" array. Only the per-position entries are written.
        JSONObject volunteeredJSON = new JSONObject();
        try {
            JSONArray itemsJSON = new JSONArray();
            for (VolunteerItem volunteerItem : volunteerItems) {
                itemsJSON.put(volunteerItem.toJSONVolunteered());
            }
            volunteeredJSON.put("items", itemsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return volunteeredJSON;
    }

    /**
     * One VolunteerItem per position, selected when the member volunteers for it.
     */
    public static void parseJSONVolunteerPositionsSelected(String json, ArrayList<VolunteerItem> volunteerItems) {
        if (json == null) {
            return;
        }
        try {
            JSONArray itemsJSON = new JSONObject(json).optJSONArray("items");
            for (int i = 0; itemsJSON != null && i < itemsJSON.length(); i++) {
                VolunteerItem volunteerItem = new VolunteerItem();
                // Selection depends only on whether "q" is present. Its value is never read.
                volunteerItem.itemSelected = itemsJSON.getJSONObject(i).has("q");
                volunteerItems.add(volunteerItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One VolunteerItem per position whose itemSummary is the number of volunteers so far.
     */
    public static void parseJSONVolunteerSummary(String json, ArrayList<VolunteerItem> volunteerSummary) throws JSONException {
        // Null or empty text adds nothing. Malformed text throws to the caller.
        if (json == null || json.length() == 0) {
            return;
        }
        JSONArray itemsJSON = new JSONObject(json).optJSONArray("items");
        for (int i = 0; itemsJSON != null && i < itemsJSON.length(); i++) {
            VolunteerItem volunteerItem = new VolunteerItem();
            // A position with no "q" counts as zero volunteers.
            volunteerItem.itemSummary = String.valueOf(itemsJSON.getJSONObject(i).optInt("q", 0));
            volunteerSummary.add(volunteerItem);
        }
    }

    // ---- Meet as a group: {"a":"Yes"|"No"|"Maybe"}

    public static JSONObject getJSONObjectFromMeetGroupAnswer(String meetGroupAnswer) {
        JSONObject answerJSON = new JSONObject();
        try {
            // The answer string is stored as given. It is not checked against MEET_GROUP_CHOICES.
            answerJSON.put("a", meetGroupAnswer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answerJSON;
    }

    /**
     * The member's answer, or "" when there is none.
     */
    public static String parseJSONMeetGroupAnswer(String json) {
        // Null text, a missing "a" and malformed text all give "". Malformed text also prints a
        // stack trace.
        if (json == null) {
            return "";
        }
        try {
            return new JSONObject(json).optString("a", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Adds the Yes, No and Maybe counts, in that order, from {"items":[{"a":"Yes","c":n},...]}.
     */
    public static void parseJSONMeetGroupSummary(String json, ArrayList<Integer> meetGroupSummary) throws JSONException {
        JSONArray itemsJSON = null;
        // Null or empty text leaves itemsJSON null, so the loop below adds three zeros instead of
        // returning early.
        if (json != null && json.length() > 0) {
            itemsJSON = new JSONObject(json).optJSONArray("items");
        }
        // Adds exactly MEET_GROUP_CHOICES.length counts. Counts are taken by position and the "a"
        // label is never read, so the summary's entries must already be in Yes, No, Maybe order.
        // Example: items [{"a":"Yes","c":4}] give [4, 0, 0]. Entries beyond the third are ignored.
        for (int i = 0; i < MEET_GROUP_CHOICES.length; i++) {
            int count = 0;
            if (itemsJSON != null && i < itemsJSON.length()) {
                count = itemsJSON.getJSONObject(i).optInt("c", 0);
            }
            meetGroupSummary.add(count);
        }
    }

    public static String getMeetGroupChoiceFromIndex(int index) {
        // Any index outside 0 to 2 gives "".
        if (index >= 0 && index < MEET_GROUP_CHOICES.length) {
            return MEET_GROUP_CHOICES[index];
        }
        return "";
    }

    // ---- Meet individually (timeslots)

    /**
     * {"type":"timeslot","classmemberid":..., plus the slot} for a chosen timeslot, or
     * {"type":"nonework"|"nomeet","classmemberid":...}.
     */
    public static JSONObject getJSONObjectFromMeetIndivItemSelected(MeetIndivItem meetIndivItem, String classMemberID) {
        JSONObject selectedJSON = new JSONObject();
        try {
            // If both flags are set, noneWork takes precedence over dontNeedToMeet. Only when
            // neither is set is the slot itself written.
            if (meetIndivItem.noneWork) {
                selectedJSON.put("type", "nonework");
            } else if (meetIndivItem.dontNeedToMeet) {
                selectedJSON.put("type", "nomeet");
            } else {
                // The empty object created above is replaced by the slot's own JSON. The type and
                // member ID are then added to that object.
                selectedJSON = meetIndivItem.toJSON();
                selectedJSON.put("type", "timeslot");
            }
            // The member ID is added in all three branches.
            selectedJSON.put("classmemberid", classMemberID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return selectedJSON;
    }

    /**
     * Never null: an unreadable response gives an empty item.
     */
    public static MeetIndivItem parseJSONMeetIndivItemSelected(String json) {
        MeetIndivItem meetIndivItem = new MeetIndivItem();
        if (json == null) {
            return meetIndivItem;
        }
        try {
            JSONObject selectedJSON = new JSONObject(json);
            // A missing "type" counts as "timeslot", so an object holding only slot fields is read
            // as a chosen slot.
            String type = selectedJSON.optString("type", "timeslot");
            if (type.equals("nonework")) {
                meetIndivItem.noneWork = true;
            } else if (type.equals("nomeet")) {
                meetIndivItem.dontNeedToMeet = true;
            } else {
                // Only this branch replaces the item. If the constructor throws, the empty item
                // created above is returned.
                meetIndivItem = new MeetIndivItem(selectedJSON);
                meetIndivItem.itemSelected = true;
            }
            // The member ID is set after the branch, so it also lands on the replacement item.
            meetIndivItem.classMemberID = selectedJSON.optString("classmemberid", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meetIndivItem;
    }

    /**
     * The offered timeslots of {"meetings":[...]}.
     */
    public static ArrayList<MeetIndivItem> parseJSONMeetIndivItems(String json) {
        // A new list is always returned. It is empty for null text or a missing "meetings" array.
        // On a parse error it holds the slots read before the failure.
        ArrayList<MeetIndivItem> meetIndivItems = new ArrayList<MeetIndivItem>();
        if (json == null) {
            return meetIndivItems;
        }
        try {
            JSONArray meetingsJSON = new JSONObject(json).optJSONArray("meetings");
            for (int i = 0; meetingsJSON != null && i < meetingsJSON.length(); i++) {
                meetIndivItems.add(new MeetIndivItem(meetingsJSON.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meetIndivItems;
    }

    /**
     * One item per timeslot of the summary, selected with the member and the response message
     * when taken, then one "none work" and one "don't need to meet" item holding the members who
     * chose them.
     */
    public static void parseJSONMeetIndivSummary(String json, ArrayList<MeetIndivItem> meetIndivSummary) throws JSONException {
        if (json == null || json.length() == 0) {
            return;
        }
        JSONObject summaryJSON = new JSONObject(json);
        JSONArray meetingsJSON = summaryJSON.optJSONArray("meetings");
        for (int i = 0; meetingsJSON != null && i < meetingsJSON.length(); i++) {
            JSONObject meetingJSON = meetingsJSON.getJSONObject(i);
            MeetIndivItem meetIndivItem = new MeetIndivItem(meetingJSON);
            meetIndivItem.classMemberID = meetingJSON.optString("classmemberid", "");
            meetIndivItem.messageID = meetingJSON.optString("msgid", "");
            // A slot counts as taken exactly when the summary names a member for it.
            meetIndivItem.itemSelected = meetIndivItem.classMemberID.length() > 0;
            meetIndivSummary.add(meetIndivItem);
        }
        // When the text is non-empty, these two items are always appended after the slots, even if
        // their arrays are missing. The list therefore holds the slot count plus 2 items. Example:
        // three meetings give five items, and the last two are the none-work and no-meet items.
        MeetIndivItem noneWork = new MeetIndivItem();
        noneWork.noneWork = true;
        addClassMemberIDs(summaryJSON.optJSONArray("nonework"), noneWork.classMemberIDs);
        meetIndivSummary.add(noneWork);

        MeetIndivItem noMeet = new MeetIndivItem();
        noMeet.dontNeedToMeet = true;
        addClassMemberIDs(summaryJSON.optJSONArray("nomeet"), noMeet.classMemberIDs);
        meetIndivSummary.add(noMeet);
    }

    /**
     * A null array adds nothing. Each element is read as a string and appended in array order.
     */
    private static void addClassMemberIDs(JSONArray idsJSON, ArrayList<String> classMemberIDs) throws JSONException {
        for (int i = 0; idsJSON != null && i < idsJSON.length(); i++) {
            classMemberIDs.add(idsJSON.getString(i));
        }
    }
}
