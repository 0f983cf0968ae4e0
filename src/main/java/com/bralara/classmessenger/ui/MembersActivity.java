/*
 * Shows the member list of the current class held in ApplicationController and lets a teacher with
 * full authority manage sign-up and pending members. onResume fetches the members through
 * CMNetworking and splits them into active (status 0) and pending (status 3) lists, falling back
 * to the disk cache if the fetch fails. It then calls showMemberlist, which filters and binds the
 * list and wires up the sign-up switches. A switch change computes a registration mode and pushes
 * it with updateClassCallServer. A removal goes through showWarningDialog and ends by reloading
 * via onResume or by leaving for CMClassActivity; much state, including the progress dialog, is
 * shared through ApplicationController statics.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ContactsListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;
import com.bralara.classmessenger.util.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Extends BaseActivity, whose customActionBar and pushView are used below.
 */
public class MembersActivity extends BaseActivity {
    private static final String TAG = "MembersActivity";
    /**
     * Adapter over allmemberlist. Its selectedIndex is toggled by swipes and reset by the NO
     * button of showWarningDialog, and each showMemberlist pass replaces the adapter.
     */
    public ContactsListAdapter customAdapter;
    /**
     * Members whose status is 3. Rebuilt on each successful fetch and passed to
     * MembersPendingApprovalActivity as the allpendingmembers extra.
     */
    ArrayList<ClassMember> pendingMembersList;
    CMNetworking cmn;
    /**
     * True when the current class's membertype is 1; it is set only in onCreate.
     */
    protected boolean isTeacher;
    /**
     * Set while the signup switch listener runs, so the requireapproval listener fired by its
     * programmatic setChecked does not compute and send the mode a second time;
     * updateClassCallServer clears it.
     */
    boolean signuptriggered = false;

    CMClass classDetail;
    Switch signup;
    /**
     * Registration mode being edited: 1 when signup and approval are both on, 2 for signup alone,
     * 0 when signup is off. It is sent to the server and copied into the current class only on
     * success.
     */
    int regmode;
    Switch requireapproval;
    LinearLayout linearLayout_approval;
    ImageView icon_approval;
    TextView txt_approval;
    private boolean isParent;
    /**
     * Only assigned when the class has parent messaging enabled and a current member exists;
     * otherwise it keeps its previous value, false at start.
     */
    private boolean parentMessagingEnabled;
    SharedPreferenceManager sharePref ;
    /**
     * True when the class's classtype is 2; this switches the texts from class wording to
     * Staffroom wording.
     */
    boolean isSM = false;

    /**
     * Rows actually shown, indexed by list position. For parents it is a filtered copy of the
     * sorted members; for everyone else it is a full copy.
     */
    ArrayList<ClassMember> allmemberlist;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG,TAG,"onCreate of MembersActivity");
        setContentView(R.layout.activity_members);
        customActionBar(R.layout.abs_student);
        linearLayout_approval = (LinearLayout) findViewById(R.id.linearLayout_approval);

        // The approval bar starts hidden; showMemberlist decides its final visibility.
        linearLayout_approval.setVisibility(View.GONE);
        icon_approval = (ImageView) findViewById(R.id.icon_approval);
        txt_approval = (TextView) findViewById(R.id.txt_approval);

        // isTeacher and classDetail are set only when a current class exists; onResume tries
        // classDetail again.
        if (ApplicationController.getCurClass() != null){
            isTeacher = Integer.valueOf(ApplicationController.getCurClass().membertype) == 1;
            classDetail = ApplicationController.getCurClass();
        }

        // Membertype 3 marks the user as a parent, which filters the list and hides the management
        // panels in showMemberlist.
        if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(3))){
            isParent = true;
        }
        // Created once per activity and kept, so the progress dialog's Cancel button can reach its
        // current request.
        cmn = new CMNetworking(this);
        pendingMembersList = new ArrayList<>();

    }


    @Override
    public void onResume() {
        super.onResume();
        // Used by the error path to read the cached class and member list.
        sharePref = new SharedPreferenceManager(this);
        if (classDetail == null) {
            // onCreate's getCurClassMember() restores the current class from the cache when none
            // was set at creation
            classDetail = ApplicationController.getCurClass();
        }


        if (ApplicationController.getCurClass() != null && Integer.valueOf(ApplicationController.getCurClass().classtype) ==2) {
            isSM = true;
        }

        // parent messaging is on unless the member's notification flag 16 is set
        if (ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled()){
            if (ApplicationController.getCurClassMember() != null) {
                // Example: notification "20" has bit 16 set (20 & 16 = 16), so
                // parentMessagingEnabled becomes false; "4" gives 4 & 16 = 0 and true.
                int notifications = Integer.valueOf(ApplicationController.getCurClassMember().notification);
                parentMessagingEnabled = (notifications & 16) != 16;
            }
        }

        ((LinearLayout) findViewById(R.id.linearLayout_nostudents)).setVisibility(View.GONE);
        // Fetch all classmembers

        String classId = classDetail.classid;
        // The fetch is keyed by the class id and the user's own classmemberid, both taken from
        // classDetail.
        String classMemberId = classDetail.classmemberid;
        Log.d(TAG, "class member detail in MemaberActivity:"+classDetail);


        String progMsg = "Loading class members...";
        // The dialog is kept in the shared ApplicationController.progress field, which every
        // callback below dismisses. Because it cannot be cancelled by touch, the Cancel button is
        // the only way to close it before a response arrives.
        ApplicationController.progress= new ProgressDialog(this);
        if (isSM){
            progMsg = "Loading Staff members...";
        }
        ApplicationController.progress.setMessage(progMsg);
        ApplicationController.progress.setCancelable(false);
        // Cancel aborts the request CMNetworking is currently running, if any. Volley does not
        // deliver a response for a cancelled request, so the list is left as it was.
        ApplicationController.progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG,"dialog cancled");
                if (cmn.getCurrentRequest()!=null){
                    cmn.getCurrentRequest().cancel();
                }
                dialog.dismiss();
            }
        });
        ApplicationController.progress.show();

        cmn.getAllMembersForClass(classId, classMemberId,true, new Response.Listener<Object[]>() {
            @Override
            public void onResponse(Object[] rawResponse) {
                // The raw result is cast to ClassMember[], and each member's status decides its
                // list: 3 goes to pending, 0 goes to active, and any other status is dropped.
                // Example: statuses 0, 3 and 1 give one active member and one pending member.
                ClassMember[] response = (ClassMember[])rawResponse;
                ApplicationController.setCurClassMembers(new ArrayList());
                pendingMembersList  = new ArrayList<>();
                ArrayList<ClassMember> members = new ArrayList<>();
                for (int i = 0; i < response.length; i++) {
                    ClassMember classmemberObj = response[i];
                    Log.d(TAG, "classmember is" + classmemberObj);

                    // The user's own record from the fresh data replaces the current class member,
                    // so later permission and membertype checks use current values.
                    if (classmemberObj.classmemberid.equals(ApplicationController.getCurClass().classmemberid)) {
                        ApplicationController.setCurClassMember(classmemberObj);
                    }

                    if (Integer.valueOf(classmemberObj.status) == 3) {
                        pendingMembersList.add(classmemberObj);
                    } else if (Integer.valueOf(classmemberObj.status) == 0) {
                        ApplicationController.getCurClassMembers().add(classmemberObj);
                        members.add(classmemberObj);

                    }
                }
                // The active list built here becomes the stored member list that showMemberlist
                // reads.
                ApplicationController.setCurClassMembers(members);
                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }
                showMemberlist();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG,"error from getAllClassMembersForclass"+error.getMessage());
                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }

                // On failure the current class and then its member list are restored from
                // SharedPreferenceManager under the key members-<classid>, e.g. members-42 for
                // class id 42. pendingMembersList keeps its previous contents.
                if (ApplicationController.getCurClass() == null){
                    // restore the current class from the cache
                    ApplicationController.setCurClass(sharePref.getClassPref("curClass"));
                }
                // if cache available, show it
                if (ApplicationController.getCurClass() != null){
                    ApplicationController.setCurClassMembers((ArrayList<ClassMember>) sharePref.getArrayListPref("members-"+ApplicationController.getCurClass().classid));
                    Log.d(TAG,"cur class member disk cache:"+ApplicationController.getCurClassMembers());
                }

                // Called even when the cache gave nothing; showMemberlist then does nothing if the
                // stored list is null.
                showMemberlist();
            }
        });




    }


    /**
     * Builds the visible list from the stored members and sets up the approval bar, the
     * empty-class panel with its sign-up switches, and the swipe handling. It runs after every
     * fetch, so the adapter and all listeners are rebuilt each time.
     */
    public void showMemberlist(){
        if (ApplicationController.getCurClassMembers() != null) {


            //Generate list View from ArrayList
            ArrayList<ClassMember> rawClassMembers = ApplicationController.getCurClassMembers();

            if(rawClassMembers == null) {
                HelpUtils.showToast("Sorry, the member list is not available",this);
            } else {
                // Fetch the list view
                ListView myListView = (ListView) findViewById(R.id.listView);
                myListView.setFastScrollEnabled(true);

                // Group and sort the members
                rawClassMembers = HelpUtils.groupAndSortingMembers();
                // The grouped and sorted result becomes the stored member list.
                ApplicationController.setCurClassMembers(new ArrayList());
                ApplicationController.setCurClassMembers(rawClassMembers);

                if (isParent){
                    allmemberlist = new ArrayList<>();

                    for (ClassMember classMember: rawClassMembers) {
                        // Example: with parentMessagingEnabled false, another type 3 member and
                        // any type 4 member are skipped and a type 1 member is kept. The user's
                        // own row is kept whatever its type.
                        int memberType = Integer.valueOf(classMember.membertype);
                        // show the current user, and others unless they have membertype 4, or 3 without parent messaging
                        if (ApplicationController.getCurClassMember().classmemberid.equals(classMember.classmemberid) || !(memberType == 4
                                || (memberType ==3 && !parentMessagingEnabled))){
                            allmemberlist.add(classMember);
                        }
                    }
                }else{
                    allmemberlist = new ArrayList<>(rawClassMembers);
                }

                // The adapter and the click handler both use allmemberlist, so a list position
                // maps to the same member in each.
                customAdapter = new ContactsListAdapter(this,R.layout.listrow_member, allmemberlist );

                myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The chosen member goes to MemberInfoActivity as the serializable extra
                        // selectedmember.
                        ClassMember curMember = allmemberlist.get(position);
                        Intent intent = new Intent(getBaseContext(), MemberInfoActivity.class);
                        Bundle b = new Bundle();
                        b.putSerializable("selectedmember", curMember);
                        intent.putExtras(b);
                        startActivity(intent);
                        pushView();

                    }
                });

                // Sign-up counts as on for registration modes 1 and 2. The local regmode below
                // shadows the field and is only read here.
                boolean isSignUpON = false;

                if (ApplicationController.getCurClass() != null) {
                    int regmode = Integer.valueOf(ApplicationController.getCurClass().registrationmode);
                    if (regmode == 1 || regmode == 2) {
                        isSignUpON = true;
                    }
                }

                Log.d(TAG, "is sign up on:" + isSignUpON);

                // hide no student layout if there are any student except teacher
                if (allmemberlist.size() > 1 && !isParent){
                    ((LinearLayout) findViewById(R.id.linearLayout_nostudents)).setVisibility(View.GONE);

                    // For a non-parent with more than one visible row, the bar shows the pending
                    // count. A click opens the pending screen only when that list is not empty.
                    linearLayout_approval.setVisibility(View.VISIBLE);
                    // show the pending members
                    txt_approval.setText("Pending: " + String.valueOf(pendingMembersList.size()));
                    icon_approval.setImageResource(R.drawable.yellow_star);
                    findViewById(R.id.linearLayout_approval).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!pendingMembersList.isEmpty()) {
                                // go to the next screen where you can pending members
                                Intent intent = new Intent(getBaseContext(), MembersPendingApprovalActivity.class);
                                Bundle b = new Bundle();
                                b.putSerializable("allpendingmembers", pendingMembersList);
                                intent.putExtras(b);
                                startActivity(intent);
                                pushView();
                            }
                        }
                    });
                }
                else{
                    // With at most one visible row, a non-parent gets the empty-class panel with
                    // the sign-up switches and the class code; parents see neither.
                    if (!isParent){
                        Log.d(TAG, "adding no student layout");

                        linearLayout_approval.setVisibility(View.VISIBLE);
                        linearLayout_approval.setBackgroundResource(R.drawable.classmenu_greenarrowbar);
                        txt_approval.setText("Pending: 0");
                        icon_approval.setImageResource(R.drawable.yellow_star);

                        ((LinearLayout) findViewById(R.id.linearLayout_nostudents)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.textView6)).setMovementMethod(LinkMovementMethod.getInstance());
                        ((TextView) findViewById(R.id.textView6)).setText(Html.fromHtml(getResources().getString(R.string.no_student_desc2)));

                        if (isSM){
                            ((TextView) findViewById(R.id.st_desc)).setText(getResources().getString(R.string.no_student_desc_sm));
                            ((TextView) findViewById(R.id.textView2)).setText("Staffroom Code");

                        }

                        // The switches start from the current class's mode: mode 1 checks both,
                        // mode 2 checks only signup, and mode 0 checks neither. Approval can be
                        // changed only while signup is on. These states are set before this pass
                        // attaches its listeners.
                        signup = (Switch)findViewById(R.id.switchSignup);
                        requireapproval = (Switch)findViewById(R.id.switchApproval);
                        regmode = ApplicationController.getCurClass().registrationmode;
                        signup.setChecked(regmode == 1 || regmode == 2);
                        requireapproval.setChecked(regmode == 1);
                        requireapproval.setEnabled(signup.isChecked());

                        // if both signup and require approval are false, hide the layout
                        if (!signup.isChecked() && !requireapproval.isChecked()){
                            linearLayout_approval.setVisibility(View.GONE);
                        }

                        signup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Must be set before the setChecked below, which fires the
                                // requireapproval listener whenever its state changes.
                                signuptriggered = true;
                                requireapproval.setEnabled(isChecked);
                                requireapproval.setChecked(isChecked);

                                // Because requireapproval was just forced to match signup,
                                // switching signup on yields mode 1 and switching it off yields
                                // mode 0.
                                if (signup.isChecked() && requireapproval.isChecked()){
                                    regmode = 1;
                                    linearLayout_approval.setVisibility(View.VISIBLE);
                                }
                                else if (signup.isChecked()){
                                    regmode = 2;
                                }else{
                                    regmode = 0;
                                }
                                Log.d(TAG, "reg mode:"+regmode);
                                // if both signup and require approval are false, hide the layout
                                if (!signup.isChecked() && !requireapproval.isChecked()){
                                    linearLayout_approval.setVisibility(View.GONE);
                                }

                                // The class info and tell-people views follow the new signup
                                // state.
                                if (isChecked) {
                                    findViewById(R.id.classinfoLayout).setVisibility(View.VISIBLE);
                                    findViewById(R.id.textTellpeople).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.classinfoLayout).setVisibility(View.GONE);
                                    findViewById(R.id.textTellpeople).setVisibility(View.GONE);
                                }
                                // Sends the new mode; this also clears signuptriggered.
                                updateClassCallServer();
                            }
                        });

                        requireapproval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Acts only on a direct user change; when the signup listener
                                // caused the change, the flag is still true and this listener does
                                // nothing.
                                if (!signuptriggered) {
                                    // Example: with signup on, turning approval off gives mode 2,
                                    // and turning it back on gives mode 1.
                                    if (signup.isChecked() && requireapproval.isChecked()){
                                        regmode = 1;
                                        // show the pending users panel
                                        linearLayout_approval.setVisibility(View.VISIBLE);
                                    }
                                    else if (signup.isChecked()){
                                        regmode = 2;
                                    }else{
                                        regmode = 0;
                                    }
                                    Log.d(TAG, "reg mode:"+regmode);
                                    // if both signup and require approval are false, hide the layout
                                    if (!signup.isChecked() && !requireapproval.isChecked()){
                                        linearLayout_approval.setVisibility(View.GONE);
                                    }
                                    updateClassCallServer();
                                }
                            }
                        });


                        ((TextView) findViewById(R.id.textClassname)).setText(ApplicationController.getCurClass().classname);
                        ((TextView) findViewById(R.id.textTeachername)).setText(ApplicationController.getCurClass().teachername);
                        ((TextView) findViewById(R.id.textClasscode)).setText(ApplicationController.getCurClass().shortcode);




                        // what is the class code
                        findViewById(R.id.textWhatis).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Uri adress = Uri.parse("https://www.school-chat.example/faqs/what-is-a-class-code/");
                                Intent browser = new Intent(Intent.ACTION_VIEW, adress);
                                startActivity(browser);
                            }
                        });

                    }

                }

                // The adapter is attached only after the panels are configured.
                myListView.setAdapter(customAdapter);

                // has full authority
                if (ApplicationController.getCurClassMember().permissions != null && (Integer.valueOf(ApplicationController.getCurClassMember().permissions) & 1) ==1){

                    // This block runs last and overrides the bar state set above. Without
                    // permission bit 1 the bar is always hidden; with it, the bar shows only when
                    // sign-up is on and the user is not a parent. Example: permissions "3" gives 3
                    // & 1 = 1, while "2" gives 0.
                    if (isSignUpON && !isParent) {
                        // With members pending, a red bar with the count leads to the pending
                        // screen. With none pending, a green bar shows Pending: 0 and keeps
                        // whatever click listener was set earlier.
                        if (pendingMembersList.size() > 0) {
                            linearLayout_approval.setVisibility(View.VISIBLE);
                            linearLayout_approval.setBackgroundResource(R.drawable.classmenu_redarrowbar);
                            txt_approval.setText("Pending Approval: " + String.valueOf(pendingMembersList.size()));
                            icon_approval.setImageResource(R.drawable.yellow_star);

                            findViewById(R.id.linearLayout_approval).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // go to the next screen where you can pending members

                                    Intent intent = new Intent(getBaseContext(), MembersPendingApprovalActivity.class);
                                    Bundle b = new Bundle();
                                    b.putSerializable("allpendingmembers", pendingMembersList);
                                    intent.putExtras(b);
                                    startActivity(intent);
                                    pushView();
                                }
                            });
                        } else {
                            linearLayout_approval.setVisibility(View.VISIBLE);
                            linearLayout_approval.setBackgroundResource(R.drawable.classmenu_greenarrowbar);
                            txt_approval.setText("Pending: 0");
                            icon_approval.setImageResource(R.drawable.yellow_star);

                        }
                    } else{    linearLayout_approval.setVisibility(View.GONE);}
                }
                else{ linearLayout_approval.setVisibility(View.GONE);}

                // Swiping a row does not remove it: canDismiss allows every row, and onDismiss
                // only toggles the adapter's selectedIndex.
                SwipeDismissListViewTouchListener touchListener =
                        new SwipeDismissListViewTouchListener(myListView,
                                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                                    public boolean canDismiss(int position) {
                                        return true;
                                    }


                                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                        for (int position : reverseSortedPositions) {
                                            // Example: swiping row 2 sets selectedIndex to 2 and
                                            // swiping it again resets it to -1, while swiping row
                                            // 5 instead moves the selection to 5.
                                            if (customAdapter.selectedIndex == position) {
                                                customAdapter.selectedIndex = -1;
                                            } else {
                                                customAdapter.selectedIndex = position;
                                            }
                                            customAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    public void onDismissSingle(ListView listView, View dismissView, int position) {
                                    }
                                });
                myListView.setOnTouchListener(touchListener);
                // The scroll listener is created by the same touch listener object and installed
                // alongside it.
                myListView.setOnScrollListener(touchListener.makeScrollListener());

            }
        }
    }


    /**
     * Sends updateClass with the class fields and the edited regmode. Id, name and description
     * come from classDetail, while teacher name and photo come from the current class. On success
     * regmode is copied into the current class so later reads, such as the add button's sign-up
     * check, see it; on failure a toast is shown and the stored mode is left unchanged.
     */
    public void updateClassCallServer(){
        // Cleared first so the next direct change to requireapproval is handled again.
        signuptriggered = false;
        HashMap<String, String> params= new HashMap();
        params.put("classid", classDetail.classid);
        params.put("classname", classDetail.classname);
        params.put("classdesc", classDetail.classdesc);
        params.put("teachername", ApplicationController.getCurClass().teachername);
        params.put("registrationmode", String.valueOf(regmode));
        params.put("classphoto", ApplicationController.getCurClass().classphoto);

        Log.d(TAG,"paras to call server"+params.toString());

        // Replaces the shared progress dialog, which both callbacks dismiss.
        ApplicationController.progress = ProgressDialog.show(this, "Updating Class", "updating class", true);
        cmn.callServerForObjectWithCallback("updateClass", params, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object rawResponse) {

                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }

                Log.d(TAG,"success updating class:"+rawResponse.toString());

                // Any exception from this assignment, such as one caused by no current class, is
                // only printed.
                try {
                    ApplicationController.getCurClass().registrationmode = regmode;

                }catch (Exception e)
                {e.printStackTrace();}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                ((Button) findViewById(R.id.saveButton)).setEnabled(true);
                // The error toast appears only when a progress dialog is stored.
                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                    Log.d(TAG,"got error:"+error.getMessage());
                    HelpUtils.showToast("Cannot update class, please try later." ,MembersActivity.this );
                }
            }
        }, Object.class);
    }

    /**
     * Configures the addButton view rather than menu items. Only a teacher (membertype 1) with
     * permission bit 1 gets a click handler; for everyone else the button is hidden. Returning
     * true lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        boolean hasFA = ApplicationController.getCurClassMember().permissions != null && (Integer.valueOf(ApplicationController.getCurClassMember().permissions) & 1) ==1;
        if (Integer.valueOf(ApplicationController.getCurClassMember().membertype) == 1 && hasFA) {
            findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // get the current registration mode
                    int regmode = ApplicationController.getCurClass().registrationmode;
                    // The mode is read from the current class at click time, so a mode saved
                    // earlier from the switches is taken into account.
                    boolean isSignUpON = false;
                    if (regmode == 1 || regmode == 2) {
                        isSignUpON = true;
                    }

                    SharedPreferenceManager sharePref = new SharedPreferenceManager(MembersActivity.this);
                    // The opt-out is stored per class and member, e.g. NoAlertSignUpClass-12-34
                    // for class 12 and member 34.
                    String keyforStorage = "NoAlertSignUpClass-" + ApplicationController.getCurClass().classid + "-" + ApplicationController.getCurClassMember().classmemberid;
                    boolean notShowAlert = sharePref.getBooleanPref(keyforStorage);

                    if (isSignUpON && !notShowAlert) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MembersActivity.this);

                        alertDialog.setTitle("Sign Up is ON");
                        alertDialog.setMessage("There's no need to provide member information. They'll do it all when they Sign Up.");
                        // Don't Show Again only stores the flag and closes the dialog; it does not
                        // open the member form.
                        alertDialog.setPositiveButton("Don't Show Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sharePref.putBooleanPref(keyforStorage, true);
                                dialog.cancel();
                            }
                        });

                        alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Ok, like the path with no alert, opens MemberInfoActivity
                                // without a selectedmember extra, unlike a click on a list row.
                                Intent intent = new Intent(getBaseContext(), MemberInfoActivity.class);
                                startActivity(intent);
                            }
                        });
                        alertDialog.show();
                    } else {

                        Intent intent = new Intent(getBaseContext(), MemberInfoActivity.class);
                        startActivity(intent);
                    }

                }
            });

        }else{
            ((ImageButton) findViewById(R.id.addButton)).setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Asks the user to confirm removing the member at currentIndex of items and, on YES, calls
     * removeMember on the server. The title and text depend on whether the row is the user's own
     * and whether the class is a Staffroom. On NO the adapter selection goes back to -1 and the
     * list is redrawn.
     */
    public void showWarningDialog(final ContactsListAdapter customAdapter, List<ClassMember> items, final int currentIndex) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        ClassMember contactdetail = items.get(currentIndex);

        String alertTitle, alertMessage;
        // if the selected member is the current user
        if (contactdetail.classmemberid.equals(ApplicationController.getCurClassMember().classmemberid)){

            if (isSM) {
                alertTitle = "Leave the Staffroom";
                alertMessage = "Are you sure you want to remove yourself from the Staffroom?";
                // Example: permissions "1" or "3" has bit 1 set, so if
                // onlyOneTAVwithFullAuthorityInClass() is also true, the message warns that the
                // whole Staffroom will be removed.
                if (HelpUtils.onlyOneTAVwithFullAuthorityInClass() && (Integer.valueOf(contactdetail.permissions) & 1) ==1){
                    alertMessage = "Warning: All members of the Staffroom will be removed and the Staffroom deleted";
                }
            }
            else {
                alertTitle = "Leave the Class";
                alertMessage = "Are you sure you want to remove yourself from the class?";
                if (HelpUtils.onlyOneTAVwithFullAuthorityInClass() && (Integer.valueOf(contactdetail.permissions) & 1) ==1){
                    alertMessage = "Warning: All members of the class will be removed and the class deleted";
                }
            }
        }else{
            if (isSM) {
                alertTitle = "Remove Staffroom Member";
                alertMessage = "Are you sure you want to remove this member from the Staffroom?";
            }else {
                alertTitle = "Remove Class Member";
                alertMessage = "Are you sure you want to remove this member from the class?";
            }
        }

        alertDialog.setTitle(alertTitle);
        alertDialog.setMessage(alertMessage);
       final int index = currentIndex;

        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {



                // remove the selected member on the server.

                try {

                    HashMap<String, String> params= new HashMap();
                    // The member sent to the server is taken from allmemberlist at index, the
                    // shown list that adapter positions refer to.
                    final ClassMember curMember = allmemberlist.get(index);
                    params.put("classmemberid", curMember.classmemberid);
                    cmn.callServerForObjectWithCallback("removeMember", params, new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response) {

                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }
                            // A null response shows a retry toast and stops. A response whose text
                            // contains error is shown as a toast, and the navigation below still
                            // follows.
                            if (response == null){
                                HelpUtils.showToast("Sorry, please try again later",MembersActivity.this);
                                return;
                            }
                            String responseStr= response.toString();
                            try{
                                if (responseStr.contains("error")){
                                    Log.d(TAG," deleting  class member failed due to:"+response.toString());
                                    HelpUtils.showToast(responseStr, MembersActivity.this);

                                }else{
                                    Log.d(TAG,"success deleting  member from class:"+response.toString());
                                }

                                // Removing oneself opens CMClassActivity and finishes this screen.
                                // Removing another member calls onResume, which fetches and
                                // redraws the list.
                                if (curMember.classmemberid.equals(ApplicationController.getCurClassMember().classmemberid)){
                                    // redirect to the class screen
                                    Intent intent = new Intent(MembersActivity.this, CMClassActivity.class);
                                    startActivity(intent);
                                    finish();

                                }
                                else{
                                    onResume();


                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The error path shows a toast and leaves the list unchanged.
                            if (ApplicationController.progress != null){
                                ApplicationController.progress.dismiss();
                            }
                            VolleyLog.e(TAG,"got error:"+error.getMessage());
                            HelpUtils.showToast("Sorry, you cannot delete this classmember at this time, please try again later.",MembersActivity.this );
                            Log.d(TAG,"error:"+error.getMessage());
                        }
                    }, Object.class);

                }catch (Exception e){
                    // Exceptions while building or sending the request are only printed.
                    e.printStackTrace();
                }


            }
        });

        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                customAdapter.selectedIndex = -1;
                customAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * True when every stored member is membertype 1 or has status 3, e.g. a teacher plus pending
     * sign-ups; an empty list also gives true. The loop stops at the first other member.
     */
    private boolean hasOnlyTeachers() {
        boolean result = true;

        for (ClassMember classMember : ApplicationController.getCurClassMembers()) {
            if (Integer.valueOf(classMember.membertype) != 1 && Integer.valueOf(classMember.status) != 3) {
                result = false;
                break;
            }
        }

        return result;
    }


    /**
     * Sorts the given list in place by fullname, ignoring case, so adam comes before Bea.
     */
    private void sortMembersByName(ArrayList<ClassMember> aMembers){
        Collections.sort(aMembers, new Comparator<ClassMember>() {
            public int compare(ClassMember emp1, ClassMember emp2) {
                return emp1.fullname.compareToIgnoreCase(emp2.fullname);
            }
        });

    }
}
