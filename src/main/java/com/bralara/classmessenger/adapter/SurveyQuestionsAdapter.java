/*
 * Flattens survey questions into adapter positions, each question taking one row followed by one
 * row per choice. Every lookup walks the questions from the start, adding 1 plus the choice count
 * per question until the block holding the position is found. Example: questions with 2 and 3
 * choices give 7 rows, where 0 is question 0, 1 to 2 its choices, 3 is question 1 and 4 to 6 its
 * choices. Nothing here assigns inflater or surveyQuestions, yet every lookup reads
 * surveyQuestions, so it must be set before use.
 */
package com.bralara.classmessenger.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralara.classmessenger.io.model.SurveyQuestion;

import java.util.ArrayList;

public class SurveyQuestionsAdapter extends BaseAdapter {

	protected static final int TYPE_UNKNOWN = -1;
	protected static final int TYPE_QUESTION = 0;
	protected static final int TYPE_CHOICE = 1;
	/**
	 * Two view types, question rows and choice rows.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_CHOICE + 1;

    protected LayoutInflater inflater;
    protected ArrayList<SurveyQuestion> surveyQuestions;

   @Override
    public int getItemViewType(int position) {
	   int questionIndex = 0;
	   int questionIndexStart = 0;
	   // A position beyond the last row returns TYPE_UNKNOWN.
	   int type = TYPE_UNKNOWN;
	    	while (questionIndex < surveyQuestions.size()) {
				SurveyQuestion surveyQuestion = surveyQuestions.get(questionIndex);
				if (position == questionIndexStart) {
					type = TYPE_QUESTION;
					break;
				} else if (position < questionIndexStart + surveyQuestion.surveyChoices.size() + 1) {
					type = TYPE_CHOICE;
					break;
				}
				questionIndex++;
				questionIndexStart += (surveyQuestion.surveyChoices.size() + 1);
			}
	    
	    return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }    
	
	@Override
	public int getCount() {
		int count = 0;
		for (int i = 0; i < surveyQuestions.size(); i++) {
			SurveyQuestion surveyQuestion = surveyQuestions.get(i);
			count += (1 + surveyQuestion.surveyChoices.size());
		}
		return count;
	}

	@Override
	public String getItem(int position) {
		// A position beyond the last row returns an empty string.
		String result = "";
		int questionIndex = 0;
		int questionIndexStart = 0;
		while (questionIndex < surveyQuestions.size()) {
			SurveyQuestion surveyQuestion = surveyQuestions.get(questionIndex);
			if (position == questionIndexStart)
			{
				result = surveyQuestion.surveyQuestion;
				break;
			} else if (position < questionIndexStart + surveyQuestion.surveyChoices.size() + 1) {
				// Example above: position 5 is in the block starting at 3, so the choice index is
				// 5 - 3 - 1 = 1.
				int surveyChoiceIndex = position - questionIndexStart - 1;
				result = surveyQuestion.surveyChoices.get(surveyChoiceIndex);
				break;
			}
			questionIndex++;
			questionIndexStart += (surveyQuestion.surveyChoices.size() + 1);
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public ArrayList<SurveyQuestion> getSurveyQuestions() {
		return surveyQuestions;
	}

	/**
	 * Returns the position of the question row heading the block, e.g. 5 gives 3; -1 beyond the
	 * end.
	 */
	protected int convertPositionToAbsoluteQuestionIndex(int position) {
		int questionIndex = 0;
		int questionIndexStart = 0;
		int result = -1;
		while (questionIndex < surveyQuestions.size()) {
			SurveyQuestion surveyQuestion = surveyQuestions.get(questionIndex);
			if (position == questionIndexStart) {
				result = questionIndexStart;
				break;
			} else if (position < questionIndexStart + surveyQuestion.surveyChoices.size() + 1) {
				result = questionIndexStart;
				break;
			}
			questionIndex++;
			questionIndexStart += (surveyQuestion.surveyChoices.size() + 1);
		}
		return result;
	}

	/**
	 * Returns the question's index in the list, e.g. 5 gives 1; -1 beyond the end.
	 */
	protected int convertPositionToQuestionIndex(int position) {
		int questionIndex = 0;
		int questionIndexStart = 0;
		int result = -1;
		while (questionIndex < surveyQuestions.size()) {
			SurveyQuestion surveyQuestion = surveyQuestions.get(questionIndex);
			if (position == questionIndexStart) {
				result = questionIndex;
				break;
			} else if (position < questionIndexStart + surveyQuestion.surveyChoices.size() + 1) {
				result = questionIndex;
				break;
			}
			questionIndex++;
			questionIndexStart += (surveyQuestion.surveyChoices.size() + 1);
		}
		return result;
	}

	/**
	 * Reverses the walk: question 1, choice 2 gives 3 + 3 = 6, and choice -1 gives the question
	 * row itself.
	 */
	protected int getAbsolutePositionFromQuestionAndChoiceIndex(int questionIndex, int choiceIndex) {
		int absoluteIndex = 0;
		for (int i = 0; i < questionIndex; i++) {
			SurveyQuestion surveyQuestion = surveyQuestions.get(i);
			absoluteIndex += (surveyQuestion.surveyChoices.size() + 1);
		}
		absoluteIndex += (choiceIndex + 1);

		return absoluteIndex;
    }
}
