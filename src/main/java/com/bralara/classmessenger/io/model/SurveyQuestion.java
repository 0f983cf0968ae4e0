package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO (Plain Old Java Object) for storing survey questions
 * Implements Parcelable for sending via bundles
 */
public class SurveyQuestion implements Parcelable {

    public String surveyQuestion;                   // question
    public ArrayList<String> surveyChoices;         // choices for the question
    /**
     * Tallies are kept as strings exactly as received. Each is meant to sit at the same index as
     * its choice in surveyChoices.
     */
    public ArrayList<String> surveyChoicesAnswers;  // answer tally for each choice

    /**
     * Default constructor
     */
    public SurveyQuestion() {
        surveyChoices = new ArrayList<String>();
        surveyChoicesAnswers = new ArrayList<String>();
    }

    /**
     * Constructor from JSON
     * @param surveyQuestionJSON JSON representation of a survey question
     * @param isSummary whether question is for an announcement detail or summary view
     */
    public SurveyQuestion(JSONObject surveyQuestionJSON, boolean isSummary) {

        try {

            // Add question
            if (surveyQuestionJSON.has("q")) {
                surveyQuestion = surveyQuestionJSON.getString("q");
            }

            // create survey choice and survey answer arrays
            surveyChoices = new ArrayList<String>();
            // The lists are created here so a question with no "a" key still has empty, non-null
            // lists.
            surveyChoicesAnswers = new ArrayList<String>();

            // Add choices to array
            if (surveyQuestionJSON.has("a")) {
                JSONArray surveyChoicesJSON = surveyQuestionJSON.getJSONArray("a");

                for (int i = 0; i < surveyChoicesJSON.length(); i++) {

                    // add choices and answers for the summary view
                    if (isSummary) {
                        // In summary form each choice is an object with "a" (text) and "s"
                        // (tally); in other forms it is a plain string. Keys are checked
                        // separately, so a choice missing one of them shifts the two lists out of
                        // step.
                        JSONObject surveyChoiceJSON = surveyChoicesJSON.getJSONObject(i);

                        if (surveyChoiceJSON.has("a")) {
                            surveyChoices.add(surveyChoiceJSON.getString("a"));
                        }

                        if (surveyChoiceJSON.has("s")) {
                            surveyChoicesAnswers.add(surveyChoiceJSON.getString("s"));
                        }
                    }

                    // add choices for other views
                    else {
                        String choiceValue = surveyChoicesJSON.getString(i);
                        surveyChoices.add(choiceValue);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns JSON representation of the question as required by API
     * @return JSON representation of the question as required by API
     */
    public JSONObject toJSON() {

        // Returns null, not a partial object, if building fails; callers must check. Tallies are
        // never sent back, only question and choices.
        JSONObject jsonObject = null;

        try {

            // create array of choices
            JSONArray surveyChoicesJSON = new JSONArray();

            for (String surveyValue : surveyChoices) {
                surveyChoicesJSON.put(surveyValue);
            }

            // add question
            jsonObject = new JSONObject();
            jsonObject.put("q", surveyQuestion);

            // add choices
            jsonObject.put("a", surveyChoicesJSON);

        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Constructor used by CREATOR
     * @param in Parcel object
     */
    private SurveyQuestion(Parcel in) {
        surveyQuestion = in.readString();
        // The lists travel as Serializable ArrayLists, so the cast assumes writeToParcel wrote
        // exactly that type.
        surveyChoices = (ArrayList<String>) in.readSerializable();
        surveyChoicesAnswers = (ArrayList<String>) in.readSerializable();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Places SurveyQuestion properties into Parcel object
     * @param out Parcel object
     * @param flags flags
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(surveyQuestion);
        out.writeSerializable(surveyChoices);
        out.writeSerializable(surveyChoicesAnswers);
    }

    /**
     * Generator method required by Parcelable interface
     */
    public static final Parcelable.Creator<SurveyQuestion> CREATOR = new Parcelable.Creator<SurveyQuestion>() {
        public SurveyQuestion createFromParcel(Parcel in) {
            return new SurveyQuestion(in);
        }

        public SurveyQuestion[] newArray(int size) {
            return new SurveyQuestion[size];
        }
    };

}
