/*
 * The user picks one of three search modes, and each mode reveals its own input panel. The panel's
 * search button or the keyboard's Done key then calls the matching search method. Each search
 * validates the text, builds a parameter map, queues a ServerRequestStr on the application's
 * shared RequestQueue and shows a progress dialog held in the static
 * ApplicationController.progress. Both listeners dismiss that dialog. A non-empty JSON array goes
 * on to JoinClassResultActivity, and an empty one shows an inline message. The "joinsm" extra
 * switches the labels and the class type to staffroom mode.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.ServerRequestStr;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Searches for a class (or staffroom) by code, name or teacher name.
 */
public class JoinClassActivity extends BaseActivity {

	private static final String TAG = "JoinClassActivity";

	protected EditText classcode;
	protected EditText class_name;
	protected EditText teacher_name;
	protected TextView errormsg;
	/**
	 * Servlet name of the latest search, passed to the result screen alongside the list.
	 */
	protected String searchMethod;
	/**
	 * Rebuilt by every search before its request is created.
	 */
	HashMap<String, String> params;
	RequestQueue requestQueue;
	/**
	 * Set from the "joinsm" extra in onCreate. It selects the staffroom wording and makes searches
	 * send classtype 2 instead of 1.
	 */
	boolean isJoinSM = false;
	/**
	 * In staffroom mode the first search switches this to the staffroom title, and nothing sets it
	 * back.
	 */
	String progressDiagTitle = "Join the Class";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_joinclass);
        customActionBar(R.layout.abs_addclass);

        classcode = (EditText) findViewById(R.id.clsscodeField);
        class_name = (EditText) findViewById(R.id.class_name);
        teacher_name = (EditText) findViewById(R.id.teacher_name);

        errormsg = (TextView) findViewById(R.id.errormsg);
        // An empty text with zero height keeps the error area from taking space until a search
        // finds nothing.
        errormsg.setText("");
        errormsg.setHeight(0);

        final Button btn1 = (Button) findViewById(R.id.btn1);
        final Button btn2 = (Button) findViewById(R.id.btn2);
        final Button btn3 = (Button) findViewById(R.id.btn3);

        // hide formfield for btn1, btn2 and btn3
        View panel1 = findViewById(R.id.panel1);
        // All three panels start hidden, so no input field shows until a mode button is tapped.
        panel1.setVisibility(View.GONE);
        View panel2 = findViewById(R.id.panel2);
        panel2.setVisibility(View.GONE);
        View panel3 = findViewById(R.id.panel3);
        panel3.setVisibility(View.GONE);

        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	// Each mode button lights its own search icon, dims the other two and shows only
            	// its own panel, so exactly one mode looks active.
            	btn1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_on, 0, 0, 0);
            	btn2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_off, 0, 0, 0);
            	btn3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_off, 0, 0, 0);
            	
                final View panel1 =  findViewById(R.id.panel1);
                panel1.setVisibility(View.VISIBLE);
                View panel2 =  findViewById(R.id.panel2);
                panel2.setVisibility(View.GONE);
                View panel3 =  findViewById(R.id.panel3);
                panel3.setVisibility(View.GONE);
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	btn1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_off, 0, 0, 0);
            	btn2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_on, 0, 0, 0);
            	btn3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_off, 0, 0, 0);
            	
                View panel1 =  findViewById(R.id.panel1);
                panel1.setVisibility(View.GONE);
                final View panel2 =  findViewById(R.id.panel2);
                panel2.setVisibility(View.VISIBLE);
                View panel3 =  findViewById(R.id.panel3);
                panel3.setVisibility(View.GONE);
            }

        });

        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	btn1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_off, 0, 0, 0);
            	btn2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_off, 0, 0, 0);
            	btn3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_on, 0, 0, 0);
            	
                View panel1 =  findViewById(R.id.panel1);
                panel1.setVisibility(View.GONE);
                View panel2 =  findViewById(R.id.panel2);
                panel2.setVisibility(View.GONE);
                final View panel3 =  findViewById(R.id.panel3);
                panel3.setVisibility(View.VISIBLE);
            }

        });

        findViewById(R.id.search1Button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				searchByClasscode();
			}
		});

        findViewById(R.id.search2Button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				searchByClassName();
			}
		});

        findViewById(R.id.search3Button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				searchByTeacherName();
			}
		});

        // handle keyboard search after typing EditText
        classcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action starts a search. Returning false leaves the event
				// unconsumed, so the keyboard's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchByClasscode();
				}
				return false;
			}
		});
        class_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchByClassName();
				}
				return false;
			}
		});
        teacher_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchByTeacherName();
				}
				return false;
			}
		});
        
        // Here staffroom mode only rewrites visible texts; each search checks isJoinSM again for
        // its class type and messages.
        isJoinSM = getIntent().getBooleanExtra("joinsm", false);
        if (isJoinSM) {
        	((TextView)findViewById(R.id.textViewTitle)).setText("Join a Staffroom");
        	((TextView)findViewById(R.id.textViewDesc)).setText("If someone has already built a Staffroom, you can search for it");
        	((Button)findViewById(R.id.btn1)).setText("Staffroom Code");
        	((Button)findViewById(R.id.btn2)).setText("Staffroom Name");
        	((Button)findViewById(R.id.btn3)).setText("Name of person who runs it");
        	teacher_name.setHint("Name");
        	classcode.setHint("Staffroom Code");
        	((EditText)findViewById(R.id.class_name)).setHint("Staffroom Name");
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Home and back both just close this screen; their listeners are attached once the options
		// menu is created.
		findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		return true;
	}

	/**
	 * A fresh listener is built per request. It reads searchMethod and isJoinSM from the activity
	 * when the response arrives.
	 */
	private Response.Listener<String> createSuccessListener() {
        
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
            	// The dialog is a shared static, and this check covers a response that arrives
            	// when none was stored.
            	if (ApplicationController.progress != null) {
            		ApplicationController.progress.dismiss();
            	}
            	try{
	            	// Parse the JSON response array
	            	JsonParser parser = new JsonParser();
		            // A body that is not a JSON array makes getAsJsonArray throw, which ends in
		            // the "Server error" toast below.
		            JsonElement elem = parser.parse(response.toString());
		            JsonArray array = elem.getAsJsonArray(); // this is how you turn a string into an array for iteration
		            // For example, "[]" has size 0 and shows the not-found text, while an array
		            // holding one class opens the result screen.
		            if (array.size() > 0 && response != null){ // there is at least one match
		            	errormsg.setText("");
		            	errormsg.setHeight(0);
		            	Intent intent = new Intent(getBaseContext(), JoinClassResultActivity.class);
		            	// The result screen receives the JSON as text in a string extra, not as
		            	// the parsed array.
		            	intent.putExtra("classList", response.toString());
		            	intent.putExtra("searchMethod", searchMethod);
		            	startActivity(intent);
		            }else{
		            	if (isJoinSM) {
		            		errormsg.setText("Sorry. We can't find any Staffroom that match your search. Please try again.");
		            	} else {
		            		errormsg.setText("Sorry. We can't find any Classes that match your search. Please try again.");
		            	}
		            	errormsg.invalidate();
		            	// Height is sized to the text plus 10 pixels of padding, so two lines of
		            	// 20 pixels give 50.
		            	errormsg.setHeight(errormsg.getLineCount() * errormsg.getLineHeight() + 10);
		            }
            	}catch (Exception e){
            		e.printStackTrace();
					HelpUtils.showToast("Server error", JoinClassActivity.this);
					return;
            	}
            }
        };
    }

	private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }
                VolleyLog.e(TAG, "error:" + error.getMessage());
                Log.d(TAG, "error:" + error.getMessage());
                
                // connection failed
            	CMServiceErrorHelper.checkNetworkAvailability(JoinClassActivity.this);
            }
        };
    }

	protected void showResults(JSONArray results, String method, HashMap<String, String> params) {
	}

	/**
	 * A code search only needs non-blank text and, unlike the two name searches, has no minimum
	 * length.
	 */
	protected void searchByClasscode() {

		String str = classcode.getText().toString();
		if (str == null || str.trim().isEmpty()) {
			if (isJoinSM) {
				HelpUtils.showToast("Please provide a Staffroom Code to search for.",  JoinClassActivity.this);
			} else {
				HelpUtils.showToast("Please provide a Class Code to search for.",  JoinClassActivity.this);
			}
			return;
		}

		params = new HashMap<String, String>();
		// The untrimmed field text is sent, so surrounding spaces reach the server; only the
		// checks use the trimmed form.
		params.put("classcode" , str);
		// Every search sends the same flags: both include flags "0", and a first page that starts
		// at index 0 and asks for up to 50 entries.
		params.put("includedeleted", "0");
		params.put("includeclosedregistration", "0");
		params.put("startindex", "0");
		params.put("classcount", String.valueOf(50));
		// Staffroom mode sends classtype 2, class mode sends 1.
		if (isJoinSM) {
			params.put("classtype", String.valueOf(2));
		} else {
			params.put("classtype", String.valueOf(1));
		}

		String url = "getAllClassesForClassCode"; // the servlet name

        // Each request gets its own listener objects, but they all share the one static progress
        // dialog.
        final ServerRequestStr request = new ServerRequestStr(url, params,
                createSuccessListener(), createErrorListener());
        requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
        // The success listener reads this when it forwards results.
        searchMethod = "getAllClassesForClassCode";
        if (isJoinSM) {
			progressDiagTitle = "Join the Staffroom";
		}
		
        // The dialog is indeterminate and stored statically so the separately built listeners can
        // dismiss it.
        ApplicationController.progress = ProgressDialog.show(JoinClassActivity.this, progressDiagTitle, "searching...", true);
	}
	
	/**
	 * Rejects blank text, then anything under 3 characters once trimmed, so "ab " with a trailing
	 * space fails with a length of 2.
	 */
	protected void searchByClassName() {

		String str = class_name.getText().toString();
		if (str == null || str.trim().isEmpty()) {
			if (isJoinSM) {
				HelpUtils.showToast("Please provide a Staffroom Name to search for.",  JoinClassActivity.this);
			} else {
				HelpUtils.showToast("Please provide a Class Name to search for.",  JoinClassActivity.this);
			}
			return;
		}

		if (str.trim().length() < 3) {
			HelpUtils.showToast("Please provide at least 3 characters to search for.",  JoinClassActivity.this);
			return;
		}
		
		params = new HashMap<String, String>();
		params.put("classname" , str);
		params.put("includedeleted", "0");
		params.put("includeclosedregistration", "0");
		params.put("startindex", "0");
		params.put("classcount", String.valueOf(50));
		if (isJoinSM) {
			params.put("classtype", String.valueOf(2));
		} else {
			params.put("classtype", String.valueOf(1));
		}


		String url = "getAllClassesForClassName"; // the servlet name

        final ServerRequestStr request = new ServerRequestStr(url, params,
                createSuccessListener(), createErrorListener());
        requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
        if (isJoinSM) {
			progressDiagTitle = "Join the Staffroom";
		}
        ApplicationController.progress = ProgressDialog.show(JoinClassActivity.this, progressDiagTitle, "searching...", true);

        // Here searchMethod is assigned after the dialog opens, whereas the code search sets it
        // before.
        searchMethod = "getAllClassesForClassName";
	}
	
	/**
	 * Same checks and parameters as the class-name search, but the text goes under "teachername"
	 * to the teacher-name servlet.
	 */
	protected void searchByTeacherName() {

		String str = teacher_name.getText().toString();
		if (str == null || str.trim().isEmpty()) {
			if (isJoinSM) {
				HelpUtils.showToast("Please provide a Name to search for.",  JoinClassActivity.this);
			} else {
				HelpUtils.showToast("Please provide a Teacher Name search for.",  JoinClassActivity.this);
			}
			
			return;
		}
		
		if (str.trim().length() < 3) {
			HelpUtils.showToast("Please provide at least 3 characters to search for.",  JoinClassActivity.this);
			return;
		}

		params = new HashMap<String, String>();
		params.put("teachername" , str);
		params.put("includedeleted", "0");
		params.put("includeclosedregistration", "0");
		params.put("startindex", "0");
		params.put("classcount", String.valueOf(50));
		if (isJoinSM) {
			params.put("classtype", String.valueOf(2));
		} else {
			params.put("classtype", String.valueOf(1));
		}

		String url = "getAllClassesForTeacherName"; // the servlet name

        final ServerRequestStr request = new ServerRequestStr(url, params,
                createSuccessListener(), createErrorListener());
        requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
        if (isJoinSM) {
			progressDiagTitle = "Join the Staffroom";
		}
        ApplicationController.progress = ProgressDialog.show(JoinClassActivity.this, progressDiagTitle, "searching...", true);

        searchMethod = "getAllClassesForTeacherName";
	}

}
