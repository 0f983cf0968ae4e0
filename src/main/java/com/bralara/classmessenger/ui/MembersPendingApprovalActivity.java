/*
 * Shows the current class's members whose status is pending and keeps that list in step with the
 * server. onCreate shows the list passed in the "allpendingmembers" extra, then each onResume
 * fetches all members through CMNetworking. The reply is split by status: status 3 entries rebuild
 * the pending list, status 0 entries replace the member list held in ApplicationController, and
 * the viewer's own record becomes the current member there. showPendingMembers binds whichever
 * pending list is held and closes the screen when it is empty.
 */
package com.bralara.classmessenger.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ContactsListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MembersPendingApprovalActivity extends BaseActivity {
    public ContactsListAdapter customAdapter;
    private static final String TAG = "MembersPendingApprovalActivity";
    LinearLayout linearLayout_approval;
    ImageView icon_approval;
    TextView txt_approval;
    protected CMClass classMember;
    /**
     * Pending members currently shown; replaced wholesale on each successful fetch, so the adapter
     * is rebuilt instead of updated.
     */
    ArrayList<ClassMember> allPendingMmemberslist;

    protected boolean isTeacher;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        setContentView(R.layout.activity_members_pending);
        customActionBar(R.layout.abs_normal);

        if (ApplicationController.getCurClass() != null) {
            // Member type 1 marks the viewer as a teacher; membertype must be numeric, or
            // Integer.valueOf throws.
            isTeacher = (Integer.valueOf(ApplicationController.getCurClass().membertype) == 1);
            classMember = ApplicationController.getCurClass();
        }

        Bundle extras = getIntent().getExtras();
        // The extra may be absent, leaving the list null until the fetch in onResume fills it.
        allPendingMmemberslist = (ArrayList<ClassMember>) extras.getSerializable("allpendingmembers");

        if (allPendingMmemberslist != null) showPendingMembers();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike onCreate, this requires a current class. onResume also follows onCreate, so the
        // list passed in is shown first and then refreshed from the server.
        String classId = ApplicationController.getCurClass().classid;
        String classMemberId = ApplicationController.getCurClass().classmemberid;

        CMNetworking cmn = new CMNetworking(this);
        cmn.getAllMembersForClass(classId, classMemberId, true, new Response.Listener<Object[]>() {
            @Override
            public void onResponse(Object[] response) {

                response = (ClassMember[]) response;

                ApplicationController.setCurClassMembers(new ArrayList<ClassMember>());

                allPendingMmemberslist = new ArrayList<ClassMember>();

                ArrayList<ClassMember> members = new ArrayList<ClassMember>();

                for (int i = 0; i < response.length; i++) {

                    ClassMember classmemberObj = (ClassMember) response[i];
                    Log.d(TAG, "classmember is" + classmemberObj);

                    // The viewer's own record is found by matching member id and stored as the
                    // current member, which the error path below reads.
                    if (classmemberObj.classmemberid.equals(ApplicationController.getCurClass().classmemberid)) {
                        ApplicationController.setCurClassMember(classmemberObj);
                    }
                    // Status 3 is treated as pending and status 0 as a full member; any other
                    // status is left out of both lists. For example, statuses [0, 3, 1] yield one
                    // member and one pending entry.
                    if (Integer.valueOf(classmemberObj.status) == 3) {
                        allPendingMmemberslist.add(classmemberObj);
                    } else if (Integer.valueOf(classmemberObj.status) == 0) {
                        ApplicationController.getCurClassMembers().add(classmemberObj);
                        members.add(classmemberObj);
                    }
                }

                ApplicationController.setCurClassMembers(members);

                showPendingMembers();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error from getAllClassMembersForclass" + error.getMessage());

                // With no cached member list the load is reported as failed. Otherwise a viewer
                // whose member type is "1" and who has a pending list keeps seeing that last list,
                // and anyone else gets a connectivity toast.
                if (ApplicationController.getCurClassMembers() == null) {
                    HelpUtils.showToast("Sorry, the student list is not available", MembersPendingApprovalActivity.this);
                } else {
                    if (allPendingMmemberslist != null && ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1)))
                        showPendingMembers();
                    else
                        HelpUtils.showToast("We cannot load the student info from the server. Please try again later or check your connectivity settings.", MembersPendingApprovalActivity.this);
                }

            }

        });
    }

    public void showPendingMembers() {

        // An empty pending list closes the screen, for example when a refetch finds no status 3
        // members.
        if (allPendingMmemberslist.isEmpty()) {
            finish();
        }
        ListView myListView = (ListView) findViewById(R.id.listView);
        myListView.setFastScrollEnabled(true);

        // A new adapter is built on every call over the current list, with the activity itself
        // passed as the last argument.
        customAdapter = new ContactsListAdapter(this, R.layout.list_classmember_pending, allPendingMmemberslist, this);
        myListView.setAdapter(customAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    private void sortMembersByName(ArrayList<ClassMember> aMembers) {
        // Orders members by full name, ignoring case; fullname must be non-null for both members
        // compared.
        Collections.sort(aMembers, new Comparator<ClassMember>() {
            @Override
            public int compare(ClassMember emp1, ClassMember emp2) {
                return emp1.fullname.compareToIgnoreCase(emp2.fullname);
            }
        });
    }
}
