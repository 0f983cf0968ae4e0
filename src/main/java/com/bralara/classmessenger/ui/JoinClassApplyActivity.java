/*
 * Shows the join-class application screen with the normal custom action bar. onRadioButtonClicked
 * takes the clicked radio button view, reads its checked state and sends every view id to the
 * empty default branch, so a click changes no state.
 */
package com.bralara.classmessenger.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;

public class JoinClassApplyActivity extends BaseActivity {
	private static final String TAG = "JoinClassApplyActivity";

	@Override
	  public void onCreate(Bundle savedInstanceState) {
	      
	      super.onCreate(savedInstanceState);
	      Crashlytics.log(Log.DEBUG, TAG, "onCreate of " +TAG);
	      
	      setContentView(R.layout.activity_joinclass_apply);
	      
	      this.customActionBar(R.layout.abs_normal);
	      
	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	      super.onCreateOptionsMenu(menu);
	      
	      return true;
	 }

	 /**
	  * The view is cast to RadioButton, so this must only be given radio buttons; any other view
	  * type throws ClassCastException.
	  */
	 public void onRadioButtonClicked(View view) {
	   ((RadioButton) view).isChecked();
	   
	   switch(view.getId()) {
	       default:
	           break;
	   }
	}

}
