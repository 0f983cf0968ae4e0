/*
 * Collects a demo class name and a teacher name and hands them back to the activity that started
 * this one. Create checks the class name first and then the teacher name, and for the first blank
 * one it shows a toast and keeps the screen open. When both are filled it returns them trimmed
 * under two namespaced extras with RESULT_OK. Cancel returns RESULT_CANCELED with no data.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.util.HelpUtils;

public class DemoClassInputActivity extends BaseActivity {

	private final String TAG = "DemoClassInput";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_demo_class_input);
        customActionBar(R.layout.abs_default);
        
        final EditText teacherName = (EditText)findViewById(R.id.editTextTeacherName);
        final EditText className = (EditText)findViewById(R.id.editTextClassName);
        
        Button createButton = (Button)findViewById(R.id.buttonCreate);
        Button cancelButton = (Button)findViewById(R.id.buttonCancel);
        
        createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Trimming before the length checks makes input of only spaces count as empty, and
				// the trimmed text is also what gets returned.
				String teacherNameTrimmed = teacherName.getText().toString().trim();
				String classNameTrimmed = className.getText().toString().trim();
				
				if (classNameTrimmed.length() == 0) {
					HelpUtils.showToast("Please enter a Demo Class name.", DemoClassInputActivity.this);
					return;
				}
				
				if (teacherNameTrimmed.length() == 0) {
					HelpUtils.showToast("Please enter the Teacher's name.", DemoClassInputActivity.this);
					return;
				}
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("com.bralara.classmessenger.demo_class_name",
						classNameTrimmed);
				returnIntent.putExtra("com.bralara.classmessenger.demo_teacher_name",
						teacherNameTrimmed);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No intent is set here, so the caller receives null data for a cancel.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        
	}
	
}
