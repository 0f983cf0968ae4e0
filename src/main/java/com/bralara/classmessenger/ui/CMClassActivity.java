/*
 * Shows the signed-in user's classes and staffrooms in a list, with on-track rows or a single
 * call-to-action row placed ahead of the class rows. Each onResume runs reloadClass, which fires
 * an on-track request and a class request together and lets one callback object wait for both
 * answers. That object then either opens an add-class screen or calls showUI, which builds the
 * adapter and the tap and swipe handlers; both handlers subtract the leading rows to find the
 * class index. showWarningDialog picks a leave or delete dialog, and removeItemAt sends the
 * matching server call and reloads. Shared state lives in static fields of ApplicationController,
 * and onStop saves the list to preferences so a failed class request can fall back to it.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ClassListArrayAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.OnTrack;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.DeviceUtils;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;
import com.bralara.classmessenger.util.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the class list screen; the list content is rebuilt from the network on every
 * resume rather than in onCreate, so returning to the screen always refetches.
 */
public class CMClassActivity extends BaseActivity {

    private static final String TAG = "CMClassActivity";
    /**
     * Batch size passed to getAllClassesForUser together with classStartIndex, and the step
     * loadMoreAction adds to the start index; it is static and not final, so it is shared by all
     * instances.
     */
    private static int NUMBER_OF_CLASSES_IN_BATCH = 70;
    private static int NUMBER_OF_MESSAGES_PER_CLASS = 20;

    public ListView myListView;
    /**
     * Replaced rather than mutated when new data arrives (ClassRequestComplete and showUI assign a
     * new list), so code that holds an older reference does not see later loads; removal callbacks
     * delete from whichever list this field holds at that moment.
     */
    public List<CMClass> myList; // list of classes
    CMNetworking cmn;
    SharedPreferenceManager sharePref;
    /**
     * Class index (leading on-track or call-to-action rows already subtracted) recorded by
     * showWarningDialog; the removal callbacks in removeItemAt run later and use it to drop the
     * row from myList.
     */
    public int swipedIndex;

    /**
     * Start offset of the class batch sent with the class request; reloadClass sets it to 0 before
     * each request and loadMoreAction advances it.
     */
    private int classStartIndex;
    /**
     * Footer view created once by loadMoreButton; it is kept in a field so the null check there
     * prevents adding a second footer on later reloads.
     */
    TextView txtLoadMore;

    /**
     * Rebuilt by every showUI call, so each reload starts with a fresh adapter and any swipe
     * selection from the previous one is gone.
     */
    public ClassListArrayAdapter customAdapter;

    /**
     * A field rather than a local because showWarningDialog assigns it twice, and a local assigned
     * twice could not be read from the member-list network callback that runs after the method
     * returns.
     */
    boolean
            isSM =
            false; // is it a staff room, if yes, then isSM is true, otherwise(it is a class) it is false

    /**
     * Only prepares the layout, action bar, an empty list, the preference helper and the list
     * view; no data is requested here because onResume does the loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, "CMClassActivity", "onCreate of CMClassActivity");
        setContentView(R.layout.activity_cmclass);
        customActionBar(R.layout.abs_class);
        myList = new ArrayList<CMClass>();
        classStartIndex = 0;
        sharePref = new SharedPreferenceManager(this);
        myListView = (ListView) findViewById(R.id.listView);

    }

    @Override
    public void onResume(){
        super.onResume();
            // A new networking helper is created on each resume, and reloadClass and removeItemAt
            // issue their requests through this field.
            cmn = new CMNetworking(this);
            reloadClass();
    }
    /**
     * Persists the current class list and current class under keys built from the user id;
     * ClassRequestError reads the class list back when the server cannot be reached. Old entries
     * are removed before the new ones are written.
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, "CMClassActivity is stopped");
        sharePref.removePref("classes-" + CMUser.currentUser().userid);
        sharePref.removePref("curClass");
        // The cast requires myList to be an ArrayList at this point; the lists assigned in
        // ClassRequestComplete are ArrayLists.
        sharePref.putArrayListrPref("classes-" + CMUser.currentUser().userid, (ArrayList<CMClass>) myList);
        sharePref.putClassPref("curClass", ApplicationController.getCurClass());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);


        // The add button comes from the activity's layout, not from the menu; tapping it sends
        // minors to the join screen and everyone else to the pre-add screen.
        findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CMUser.currentUser().isMinor(CMClassActivity.this)) {
                    Intent intent = new Intent(CMClassActivity.this, JoinClassActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(CMClassActivity.this, PreAddClassActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Returning true lets the options menu be displayed.
        return true;
    }


    /**
     * Two callbacks per request (success and error) so one object can record the outcome of both
     * requests and decide what to show only after both have answered.
     */
    private interface OnTrackClassRequestComplete {
        void OnTrackRequestComplete(String response);

        void OnTrackRequestError(VolleyError error);

        void ClassRequestComplete(Object[] response);

        void ClassRequestError(VolleyError error);
    }

    /**
     * Clears the user's cached classes, messages and members, resets the batch offset, shows a
     * blocking progress dialog and starts both requests back to back; the answers may arrive in
     * either order and are joined by the anonymous OnTrackClassRequestComplete below.
     */
    private void reloadClass() {
        Crashlytics.log(Log.DEBUG, TAG, "reload all classes");
        if (sharePref == null) {
            sharePref = new SharedPreferenceManager(CMClassActivity.this);
        }
        // Dropping these caches before refetching keeps per-class messages and members from an
        // earlier load from being reused with the new list.
        CMUser.currentUser().classList = null;
        CMUser.currentUser().classMessages = new HashMap<>();
        CMUser.currentUser().classMembers = new HashMap<>();
        classStartIndex = 0;
        myListView.setFastScrollEnabled(true);
        // Makes sure the footer exists; the guard inside loadMoreButton makes repeated calls
        // harmless.
        loadMoreButton();

        // Stored in a static field so the request callbacks, showUI and removeItemAt can all
        // dismiss the same dialog; it is not cancelable, so it stays until onComplete or showUI
        // dismisses it.
        ApplicationController.progress = new ProgressDialog(CMClassActivity.this);
        ApplicationController.progress.setMessage("Loading classes...");
        ApplicationController.progress.setCancelable(false);

        ApplicationController.progress.show();

        // both requests must finish before the UI is shown
        OnTrackClassRequestComplete onTrackClassRequestComplete = new OnTrackClassRequestComplete() {
            // Each flag is set by both the success and the error path of its request, so
            // onComplete proceeds once both requests have answered, whatever the outcome.
            private boolean onTrackRequestComplete = false;
            private boolean classRequestComplete = false;
            private String onTrackResponse;
            // Stays null when the class request fails; onComplete then treats the result as "no
            // classes".
            private Object[] classRequestResponse;

            // Parses the on-track reply: an "ontracks" array becomes OnTrack objects stored in
            // ApplicationController, and "ontracks_remaining" is passed to the user. When
            // "ontracks" is absent, the previously stored on-tracks stay as they were.
            public void OnTrackRequestComplete(final String response) {
                // Set before parsing, so a JSONException below still counts this request as
                // finished and the progress dialog is still dismissed.
                onTrackRequestComplete = true;
                onTrackResponse = response;
                try {
                    JSONObject onTrackData = new JSONObject(response);
                    if (onTrackData.has("ontracks")) {
                        ArrayList<OnTrack> onTracks = new ArrayList<OnTrack>();
                        JSONArray onTracksJSON = onTrackData.getJSONArray("ontracks");
                        for (int i = 0; i < onTracksJSON.length(); i++) {
                            JSONObject onTrackJSON = onTracksJSON.getJSONObject(i);
                            OnTrack onTrack = new OnTrack(onTrackJSON);
                            onTracks.add(onTrack);
                        }

                        ApplicationController.setAllOnTracks(onTracks);
                    }
                    if (onTrackData.has("ontracks_remaining")) {
                        int onTracksRemaining = onTrackData.getInt("ontracks_remaining");
                        CMUser.currentUser().setOnTracksRemaining(onTracksRemaining, CMClassActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                onComplete();
            }

            // Counts the request as finished and only logs; on-tracks stored by an earlier load
            // are left in place and still affect routing and row offsets.
            public void OnTrackRequestError(VolleyError error) {
                onTrackRequestComplete = true;
                Log.d(TAG, "error from getOntracksForUser: " + error.getMessage());
                Crashlytics.log(Log.DEBUG, TAG, "error response from getOntracksForUser: " + error.getMessage());
                onComplete();
            }

            // A reply arriving means the server was reached, so offline is cleared. Null shows a
            // toast and leaves the stored class list unchanged, a non-empty array becomes a new
            // ArrayList stored globally, and an empty array stores an empty list.
            public void ClassRequestComplete(Object[] rawResponse) {
                classRequestComplete = true;
                // The listener delivers a generic array, so the reply must really be a CMClass
                // array or this cast throws.
                CMClass[] response = (CMClass[]) rawResponse;
                classRequestResponse = response;
                ApplicationController.offline = false;
                if (response == null) {
                    Toast.makeText(CMClassActivity.this, "You don't have any registered Class or Staffroom for now, please add new a Class or Staffroom", Toast.LENGTH_LONG).show();
                    Crashlytics.log(Log.DEBUG, TAG, "error when get all classes for user" + response);
                } else if (response != null && response.length != 0) {
                    myList.clear();
                    myList = new ArrayList<CMClass>(Arrays.asList(response));
                    ApplicationController.setAllClasses(myList);
                } else {
                    CMUser.currentUser().classList = null;
                    ApplicationController.setAllClasses(new ArrayList<CMClass>());
                }

                onComplete();
            }

            // Marks the app offline and, only when no class list is held in memory, tries the list
            // onStop saved for this user. Any failure there, such as a wrong stored type, is
            // printed and ignored.
            public void ClassRequestError(VolleyError error) {
                classRequestComplete = true;
                Log.d(TAG, "error from getAllClassesForUser: " + error.getMessage());
                Crashlytics.log(Log.DEBUG, TAG, "error response from getAllClassesForUser: " + error.getMessage());
                ApplicationController.offline = true;
                if (ApplicationController.getAllClasses() == null) {
                    try {
                        ArrayList<CMClass>
                                allclasses =
                                (ArrayList<CMClass>) sharePref
                                        .getArrayListPref("classes-" + CMUser.currentUser().getUserID(CMClassActivity.this));
                        if (allclasses != null) {
                            Log.d(TAG, "loaded from sharedpreference:" + allclasses.toString());
                            ApplicationController.setAllClasses(allclasses);
                            Crashlytics.log(Log.DEBUG, TAG, "recover all classes from local sharePref");

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // classRequestResponse stays null on this path, so onComplete opens the add screen
                // when there are no on-tracks either; otherwise showUI shows whatever
                // getAllClasses holds, including a list restored above.
                onComplete();
            }

            // Does nothing until both flags are set, so only the second answer to arrive acts.
            // Routing follows the raw class reply, not the stored list: with no classes and no
            // on-tracks a minor goes to AddClassActivity and others to PreAddClassActivity, both
            // with "noclass"; otherwise showUI runs.
            public void onComplete() {
                if (onTrackRequestComplete && classRequestComplete) {
                    if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                    }
                    if (classRequestResponse == null || classRequestResponse.length == 0) {
                        if (ApplicationController.getAllOnTracks() == null || ApplicationController
                                .getAllOnTracks().size() == 0) {
                            if (CMUser.currentUser().isMinor(CMClassActivity.this)) {
                                Intent intent = new Intent(CMClassActivity.this, AddClassActivity.class);
                                intent.putExtra("noclass", true);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(CMClassActivity.this, PreAddClassActivity.class);
                                intent.putExtra("noclass", true);
                                startActivity(intent);
                            }
                        } else {
                            showUI();
                        }
                    } else {
                        showUI();
                    }
                }
            }
        };

        // The on-track request identifies the user through getUserID, while the class request
        // below uses ApplicationController.login_userid.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", String.valueOf(CMUser.currentUser().getUserID(this)));
        cmn.getOntracksForUser(params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        onTrackClassRequestComplete.OnTrackRequestComplete(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onTrackClassRequestComplete.OnTrackRequestError(error);
                    }
                }
        );

        // Asks for the batch starting at classStartIndex with NUMBER_OF_CLASSES_IN_BATCH entries;
        // both listeners only forward to the shared callback object.
        cmn.getAllClassesForUser(255, String.valueOf(ApplicationController.login_userid), classStartIndex, NUMBER_OF_CLASSES_IN_BATCH,
                new Response.Listener<Object[]>() {
                    @Override
                    public void onResponse(final Object[] rawResponse) {
                        onTrackClassRequestComplete.ClassRequestComplete(rawResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onTrackClassRequestComplete.ClassRequestError(error);

                    }
                }
        );
    }

    /**
     * Builds the list from the stored classes and on-tracks, then wires tap and swipe handling
     * and, once, the demo popup. Row layout: row 0 is the call-to-action when it is shown,
     * otherwise the first N rows are the N on-tracks, and class rows follow.
     */
    private void showUI() {
        if (ApplicationController.progress != null) {
            ApplicationController.progress.dismiss();
        }
        // When the stored list is null, myList keeps its current content.
        if (ApplicationController.getAllClasses() != null) {
            myList = ApplicationController.getAllClasses();
        }

        customAdapter = new ClassListArrayAdapter(CMClassActivity.this, R.layout.listrow_items, myList);
        if (ApplicationController.getAllOnTracks() != null) {
            customAdapter.onTrackItems = ApplicationController.getAllOnTracks();
        }

        // The call-to-action appears only when the adapter has no on-tracks and the user has not
        // purchased them, is not a minor and has not dismissed it. Because it requires zero
        // on-track rows, the call-to-action and on-track rows never appear together.
        if ((customAdapter.onTrackItems == null || customAdapter.onTrackItems.size() == 0) && !CMUser.currentUser().onTrackPurchased(CMClassActivity.this) && !CMUser.currentUser().isMinor(CMClassActivity.this) && !CMUser.currentUser().onTrackCTARemoved) {
            customAdapter.showOntrackCTA = true;
        }

        myListView.setAdapter(customAdapter);
        loadMoreButton();

        // Converts the tapped row to a class index by removing the leading rows. For example, with
        // 2 on-tracks, a tap on position 3 opens class 1; with the call-to-action shown, a tap on
        // position 2 opens class 1.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (customAdapter.showOntrackCTA) {
                    if (position == 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.ontrack.live/ontrackliveapp"));
                        startActivity(intent);
                        return;
                    } else {
                        position--;
                    }
                } else {
                    if (ApplicationController.getAllOnTracks() != null && ApplicationController.getAllOnTracks().size() > 0) {
                        if (position < ApplicationController.getAllOnTracks().size()) {
                            // Launches the installed on-track app when the package manager finds
                            // it, and falls back to opening the web page in a browser when it
                            // returns null.
                            Intent intent = getPackageManager().getLaunchIntentForPackage("com.bralara.ontrack");
                            if (intent == null) {
                                // ontrack is not installed
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://www.ontrack.live/ontrackliveapp"));

                            }

                            startActivity(intent);
                            return;
                        } else {
                            position -= ApplicationController.getAllOnTracks().size();
                        }
                    }
                }
                // The tapped class becomes the current class before any screen opens, so the
                // opened screen reads it from ApplicationController.
                ApplicationController.setCurClass(myList.get(position));
                // status must be a numeric string or Integer.valueOf throws; 3, 4 and 0 each open
                // a different screen, and any other value only sets the current class.
                int classstatus = Integer.valueOf(ApplicationController.getCurClass().status);

                if (classstatus == 3) {
                    Intent
                            intent =
                            new Intent(CMClassActivity.this.getApplicationContext(),
                                    JoinClassReminderActivity
                                            .class);
                    startActivity(intent);
                    pushView();
                } else if (classstatus == 4) {
                    Intent intent = new Intent(CMClassActivity.this.getApplicationContext(), JoinClassDeclinedActivity.class);
                    startActivity(intent);
                    pushView();
                } else if (classstatus == 0) {
                    Intent intent = new Intent(CMClassActivity.this.getApplicationContext(), MessageActivity.class);
                    // msg_type 0 and isfromlog are the same extras the demo OK button sends when
                    // it opens MessageActivity.
                    intent.putExtra("msg_type", 0);
                    intent.putExtra("isfromlog", true);
                    startActivity(intent);
                    pushView();

                }
            }
        });

        // Swiping does not remove rows; it only marks a row in the adapter. The call-to-action row
        // and class rows can be swiped, while on-track rows cannot.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        myListView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {

                            @Override
                            public boolean canDismiss(int position) {
                                // When the call-to-action is shown there are no on-track rows, so
                                // every other position reaches the last branch and may be swiped.
                                if (customAdapter.showOntrackCTA && position == 0) {
                                    return true;
                                } else {
                                    if (ApplicationController.getAllOnTracks() != null && ApplicationController.getAllOnTracks().size() > 0) {
                                        if (position < ApplicationController.getAllOnTracks().size()) {
                                            return false;
                                        } else {
                                            return true;
                                        }
                                    } else {
                                        return true;
                                    }
                                }
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Toggles the adapter's selectedIndex between the swiped position
                                // and -1, then redraws. Positions are raw list positions,
                                // including leading rows; with several positions, the last one
                                // processed wins.
                                for (int position : reverseSortedPositions) {
                                    if (customAdapter.selectedIndex == position) {
                                        customAdapter.selectedIndex = -1;
                                    } else {
                                        customAdapter.selectedIndex = position;
                                    }
                                    customAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onDismissSingle(ListView listView, View dismissView, int position) {

                            }
                        }
                );
        myListView
                .setOnTouchListener(
                        touchListener);
        myListView.setOnScrollListener(touchListener.makeScrollListener());


        SharedPreferenceManager spManager = new SharedPreferenceManager(this);
        // The flag is cleared before the popup is built, so a later showUI call, for example after
        // the next resume, does not show it again.
        if (spManager.getBooleanPref("demo_in_progress")) {
            spManager.putBooleanPref("demo_in_progress", false);
            View
                    demoClassPopupView =
                    getLayoutInflater().inflate(R.layout.popup_demo_class, null);
            // Only the first demo step is shown on this screen.
            demoClassPopupView.findViewById(R.id.textViewDemoStep2).setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(demoClassPopupView);

            final AlertDialog dialog = builder.create();
            // Requested before show, since a window feature cannot be requested once the dialog
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();

            // Places the popup near the top, centred horizontally, using offsets of 180 (200 on
            // tablets) and a width of 350 passed through HelpUtils.convertDevicePixesToPixels; the
            // changed attributes only take effect once setAttributes is called below.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.setCanceledOnTouchOutside(true);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.y = HelpUtils.convertDevicePixesToPixels(this, 180);
            params.width = HelpUtils.convertDevicePixesToPixels(this, 350);
            if (DeviceUtils.isTablet(this)) {
                params.y = HelpUtils.convertDevicePixesToPixels(this, 200);
            }
            params.dimAmount = 0.5f;

            dialog.getWindow().setAttributes(params);

            Button okButton = (Button) demoClassPopupView.findViewById(R.id.buttonOk);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // Looks for the first class whose membertype is 1. If no class matches, the
                    // loop ends with index at the last position, so with 3 classes index is 2 and
                    // the third class opens; with an empty list index stays -1 and nothing opens.
                    // A non-numeric membertype makes parseInt throw.
                    int index = -1;
                    for (CMClass cmClass : myList) {
                        index++;
                        if (Integer.parseInt(cmClass.membertype) == 1) {
                            // <membertype> = 1 (i.e. I'm the owner)
                            break;
                        }
                    }
                    if (index > -1 && index < myList.size()) {
                        ApplicationController.setCurClass(myList.get(index));
                        Intent
                                intent =
                                new Intent(CMClassActivity.this.getApplicationContext(), MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("isfromlog", true);
                        // Tells MessageActivity that the demo is still running.
                        intent.putExtra("com.bralara.classmessenger.demo_in_progress", true);
                        startActivity(intent);
                        pushView();
                    }
                }
            });

        }
    }

    public void showWarningDialog(ClassListArrayAdapter customAdapter, List<CMClass> items, int position) {
        // The call-to-action or on-track rows come first, so their offset is taken off here, as in
        // the click handler. Dismissing the call-to-action is saved on the user, so showUI will
        // not show it again, and no class is touched.
        if (customAdapter.showOntrackCTA) {
            if (position == 0) {
                CMUser.currentUser().setOnTrackCTARemoved(true, this);
                customAdapter.showOntrackCTA = false;
                customAdapter.selectedIndex = -1;
                customAdapter.notifyDataSetChanged();
                return;
            } else {
                position--;
            }
        } else {
            // With the call-to-action hidden, the adapter's on-track count is subtracted, e.g. 2
            // on-tracks and position 4 give class index 2; this needs onTrackItems to be non-null.
            position -= customAdapter.onTrackItems.size();
        }
        // Kept in a field because removeItemAt's callbacks, which may run after further dialogs,
        // remove this index from myList.
        swipedIndex = position;

        final CMClass classRec = items.get(position);
        int classstatus = Integer.parseInt(classRec.status);

        // Status 4 is removed without asking, through removeItemAt's status 3 or 4 branch.
        if (classstatus == 4) {
            removeItemAt(classstatus, classRec, false);
        } else {
            // if user is owner && permission is full authority, then ask if only remove me or whole class
            // if user is owner && permission not full authority, then remove me only
            // if user is not owner, then remove me only
            boolean
                    deleteEntireClass =
                    classRec != null & Integer.valueOf(classRec.membertype) == 1 && (Integer.valueOf(classRec.permissions) & 1) == 1;
            Log.d(TAG, "delete entire class:" + deleteEntireClass);
            isSM = false;
            // classtype 2 switches all dialog wording to "Staffroom".
            if (classRec != null && Integer.valueOf(classRec.classtype) == 2) {
                isSM = true;
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            String alertTitle = "";
            String alertMessage = "";

            boolean finalDeleteEntireClass = deleteEntireClass;
            // Only a full-authority owner of a status 0 class gets the three-button dialog: Cancel
            // reloads, the positive button deletes the whole class, and the neutral button removes
            // only this member after checking who else has full authority.
            if (deleteEntireClass && classstatus == 0) {
                String textForYesBtn = "";
                if (isSM) {
                    alertTitle = "Delete Staffroom";
                    alertMessage =
                            "This will delete the entire Staffroom and all members will be removed. To simply remove yourself, please use the Members tab.";
                    textForYesBtn = "Delete";
                } else {
                    alertTitle = "Delete Class";
                    alertMessage =
                            "This will delete the entire Class and remove all Members. To simply remove yourself, please use the Members tab.";
                    textForYesBtn = "Delete Class";
                }

                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloading rebuilds the adapter in showUI, which also clears the swiped
                        // row's selection.
                        dialog.cancel();
                        reloadClass();
                    }
                });

                alertDialog.setPositiveButton(textForYesBtn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeItemAt(classstatus, classRec, finalDeleteEntireClass);
                    }
                });

                // Fetches the class members and counts those with membertype 1 and permissions
                // exactly 1. A member with permissions 3 passes the bit test above but is not
                // counted here.
                alertDialog.setNeutralButton("Just remove myself", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ApplicationController.progress = new ProgressDialog(CMClassActivity.this);
                        ApplicationController.progress.setMessage("Loading Class...");
                        ApplicationController.progress.show();
                        // This local helper is used only for the member request; removeItemAt uses
                        // the field or its own instance.
                        CMNetworking cmn = new CMNetworking(CMClassActivity.this);
                        cmn
                                .getAllMembersForClass(classRec.classid, classRec.classmemberid, true,
                                        new Response.Listener<Object[]>() {
                                            @Override
                                            public void onResponse(final Object[] rawResponse) {
                                                if (ApplicationController.progress != null) {
                                                    ApplicationController.progress.dismiss();
                                                }
                                                ClassMember[] response = (ClassMember[]) rawResponse;
                                                int count = 0;
                                                for (ClassMember classMember : response) {
                                                    if (Integer.valueOf(classMember.membertype) == 1 && Integer
                                                            .valueOf(classMember.permissions) == 1) {
                                                        count++;
                                                    }
                                                }
                                                // With at most one such member the user sees a
                                                // warning first, whose positive button still calls
                                                // removeItemAt with deleteEntireClass false, so the
                                                // removeMember call is sent, not removeClass; with
                                                // more members the removal is sent at once.
                                                if (count <= 1) {
                                                    String alertTitle = "";
                                                    String alertMessage = "";
                                                    String textForYesBtn = "";
                                                    if (isSM) {
                                                        alertTitle = "Delete Staffroom";
                                                        alertMessage =
                                                                "Warning: Since you are the last person with Full Authority, this will delete the entire Staffroom and all members will be removed.";
                                                        textForYesBtn = "Delete this Staffroom";
                                                    } else {
                                                        alertTitle = "Delete Class";
                                                        alertMessage =
                                                                "Warning: Since you are the last person with Full Authority, this will delete the entire Class and all members will be removed.";
                                                        textForYesBtn = "Delete this Class";
                                                    }
                                                    AlertDialog.Builder finalAlertDialog =
                                                            new AlertDialog.Builder(CMClassActivity.this);
                                                    finalAlertDialog
                                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    dialog.cancel();
                                                                    reloadClass();
                                                                }
                                                            });

                                                    finalAlertDialog
                                                            .setPositiveButton(textForYesBtn, new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    removeItemAt(classstatus, classRec, false);
                                                                }
                                                            });

                                                    finalAlertDialog.setTitle(alertTitle);
                                                    finalAlertDialog.setMessage(alertMessage);

                                                    finalAlertDialog.show();

                                                } else {
                                                    removeItemAt(classstatus, classRec, false);

                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // The member list could not be loaded, so nothing is
                                                // removed and the swiped row stays marked.
                                                if (ApplicationController.progress != null) {
                                                    ApplicationController.progress.dismiss();
                                                }
                                                HelpUtils
                                                        .showToast("We cannot remove the member at this time. Please try again later or check your connection settings.", CMClassActivity.this);
                                            }
                                        }
                                );

                    }
                });
            } else {

                // Reached by members who are not full-authority owners, and by full-authority
                // owners of a class whose status is not 0. Statuses other than 0, 3 and 4 leave
                // the message empty.
                if (isSM) {
                    alertTitle = "Leave Staffroom";

                    if (classstatus == 0) {
                        alertMessage = "Are you sure you want to remove yourself from this Staffroom?";
                    } else if (classstatus == 3) {
                        alertMessage = "Are you sure you want to remove your request to join this Staffroom?";
                    } else if (classstatus == 4) {
                        alertMessage = "Are you sure you want to remove yourself from this Staff Staffroom?";
                    }
                } else {
                    alertTitle = "Leave Class";

                    if (classstatus == 0) {
                        alertMessage = "Are you sure you want to remove yourself from this class?";
                    } else if (classstatus == 3) {
                        alertMessage = "Are you sure you want to remove your request to join this class?";
                    } else if (classstatus == 4) {
                        alertMessage = "Are you sure you want to remove yourself from this class?";
                    }
                }

                alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        reloadClass();
                    }
                });

                // finalDeleteEntireClass can be true here: a full-authority owner of a status 3
                // class passes true, so YES deletes the whole class through removeClass.
                alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeItemAt(classstatus, classRec, finalDeleteEntireClass);
                    }
                });

            }

            // Title and message come from whichever branch built them above; the same builder
            // holds the buttons set in that branch.
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);
            alertDialog.show();

        }
    }

    /**
     * Chooses the server call. deleteEntireClass sends removeClass with the classid; otherwise
     * status 0 sends removeMember and statuses 3 and 4 send removeMemberPermanently, both with the
     * classmemberid, and any other status sends nothing. On success each path drops swipedIndex
     * from myList, clears the selection and reloads.
     */
    private void removeItemAt(int classstatus, CMClass classRec, boolean deleteEntireClass) {

        if (deleteEntireClass) {
            ApplicationController.progress = ProgressDialog.show(CMClassActivity.this,
                "Remove Class",
                "deleting class",
                true);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("classid", classRec.classid);

            cmn.callServerForObjectWithCallback("removeClass",
                    params,
                    new Response.Listener<Object>() {

                        @Override
                        public void onResponse(Object response) {
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }
                            // Unlike the member paths below, a null reply here only shows the
                            // toast and still removes the row locally and reloads.
                            if (response == null) {
                                HelpUtils.showToast("Sorry, please try again later", CMClassActivity.this);
                            }
                            // If the removal throws, for example because swipedIndex no longer
                            // fits the list, the exception is printed and the reload after it is
                            // skipped.
                            try {
                                myList.remove(swipedIndex);
                                customAdapter.selectedIndex = -1;
                                customAdapter.notifyDataSetChanged();
                                reloadClass();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError errorObj) {
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }
                            // The swiped row keeps its selection on this path, because
                            // selectedIndex is not reset.
                            HelpUtils.showToast("Cannot remove class, please try later.", CMClassActivity.this);
                        }
                    },
                    Object.class
            );
        } else {
            if (classstatus == 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("classmemberid", classRec.classmemberid);
                // Local helper built with the no-argument constructor; the status 3 or 4 branch
                // uses the cmn field instead.
                CMNetworking cmn = new CMNetworking();
                ApplicationController.progress = ProgressDialog.show(CMClassActivity.this, "Delete Class", "Deleting class", true);
                Log.d(TAG, "delete class params:" + params);
                cmn.callServerForObjectWithCallback("removeMember", params, new Response.Listener<Object>() {

                    @Override
                    public void onResponse(Object response) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }
                        // A null reply ends here without touching the list or the selection.
                        if (response == null) {
                            HelpUtils.showToast("Sorry, please try again later", CMClassActivity.this);
                            return;
                        }
                        Log.d(TAG, "success deleted class:" + response.toString());

                        response.toString();
                        try {
                            myList.remove(swipedIndex);
                            customAdapter.selectedIndex = -1;
                            customAdapter.notifyDataSetChanged();
                            reloadClass();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }
                        HelpUtils.showToast("We cannot remove the member at this time. Please try again later or check your connection settings.", CMClassActivity.this);
                        // Clearing selectedIndex and redrawing returns the swiped row to its
                        // normal look without a reload.
                        customAdapter.selectedIndex = -1;
                        customAdapter.notifyDataSetChanged();
                    }
                }, Object.class);
            } else if (classstatus == 3 || classstatus == 4) {
                // No progress dialog is opened on this path; its callbacks dismiss whatever dialog
                // ApplicationController.progress currently holds.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("classmemberid", classRec.classmemberid);
                Log.d(TAG, "delete class permanently params:" + params);
                cmn.callServerForObjectWithCallback("removeMemberPermanently", params,
                        new Response.Listener<Object>() {

                            @Override
                            public void onResponse(Object response) {
                                if (ApplicationController.progress != null) {
                                    ApplicationController.progress.dismiss();
                                }
                                if (response == null) {
                                    HelpUtils.showToast("Sorry, please try again later", CMClassActivity.this);
                                    return;
                                }
                                Log.d(TAG, "success deleted class:" + response.toString());

                                response.toString();
                                try {
                                    myList.remove(swipedIndex);
                                    customAdapter.selectedIndex = -1;
                                    customAdapter.notifyDataSetChanged();
                                    reloadClass();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError err) {
                                if (ApplicationController.progress != null) {
                                    ApplicationController.progress.dismiss();
                                }
                                HelpUtils.showToast("We cannot remove the member at this time. Please try again later or check your connection settings.", CMClassActivity.this);
                                customAdapter.selectedIndex = -1;
                                customAdapter.notifyDataSetChanged();
                            }
                        }, Object.class
                );
            }
        }
    }

    //add loadmore function
    protected void loadMoreButton() {

        // Called from both reloadClass and showUI; the null check keeps the list to a single
        // footer per activity instance.
        if (txtLoadMore == null) {
            txtLoadMore = new TextView(this);
            txtLoadMore.setText("More");
            txtLoadMore.setTextColor(getResources().getColor(R.color.cm_blue));
            // setTextSize with one argument uses scaled-pixel units.
            txtLoadMore.setTextSize(25);
            txtLoadMore.setGravity(Gravity.CENTER);
            txtLoadMore.setClickable(true);

            txtLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMoreAction();
                }
            });
            myListView.addFooterView(txtLoadMore);
            // INVISIBLE keeps the footer's space in the list while hiding its text.
            txtLoadMore.setVisibility(View.INVISIBLE);
        }

    }

    protected void loadMoreAction() {
        // Advances the batch start by the batch size, e.g. from 0 to 70, then calls onResume
        // directly, which builds a new cmn and runs reloadClass.
        classStartIndex += NUMBER_OF_CLASSES_IN_BATCH;
        onResume();
    }

}
