/*
 * Binds ClassMember rows to list views, picking a layout and row behaviour from the type of the
 * Context the adapter was built with. Members, read-receipt and summary screens get the
 * class-member row with status icons. The pending-approval screen gets approve and deny buttons
 * that call the server and drop the row on success. Any ContactListClickDelegate screen gets a
 * checkbox picker that reports selections back to that delegate. Every row then gets a member-type
 * icon, a cached or downloaded photo, and name and subtitle text. The server calls depend on `act`
 * and `cmn`, which only the Activity constructor sets.
 */
package com.bralara.classmessenger.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.ui.MemberInfoActivity;
import com.bralara.classmessenger.ui.MembersActivity;
import com.bralara.classmessenger.ui.MembersPendingApprovalActivity;
import com.bralara.classmessenger.ui.ReadReceiptDetailActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.ContactListClickDelegate;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles displaying of data in a list for many different scenarios.
 */
public class ContactsListAdapter extends ArrayAdapter<ClassMember> {
    private static final String TAG = "ContactsListAdapter";
    /**
     * Assigned only by the four-argument constructor; the approve and decline callbacks show their
     * toasts and confirmation dialog against it.
     */
    Activity act;
    boolean isTAVList;

    /**
     * Reassigned to the current row's icon view on every getView call, so it refers to whichever
     * row was bound last.
     */
    public ImageView icon;
    /**
     * Created only in the Activity constructor and used for the approveJoinClass and
     * declineJoinClass requests.
     */
    public CMNetworking cmn;
    /**
     * Holds the most recently decoded cached photo, shared across rows.
     */
    public Bitmap bitmap;
    /**
     * Same list instance handed to ArrayAdapter; the approve and decline handlers remove members
     * from it directly before notifying.
     */
    private List<ClassMember> items;
    private Context context;
    /**
     * Allocated only by the isTAVList constructor; the other constructors leave it null.
     */
    ArrayList<Integer> checkedItem;
    /**
     * Stays null until setValidRecipientIds is called; once set, any member whose id is absent is
     * drawn as unable to receive messages.
     */
    private ArrayList<String> validRecipientIds;
    /**
     * Overwritten each time a pending-approval row is bound, so after a layout pass these point at
     * the last bound row's buttons.
     */
    public ImageButton selectedImg;
    public ImageButton denyImg;
    /**
     * Row position that shows the remove button on the members screen; the default -1 matches no
     * position, so no row shows it.
     */
    public int selectedIndex = -1;
    public int selectedMemberCategory = -1;
    /**
     * Determines if current ClassMember has full admin access, set in constructor
     */
    private boolean curMemberHasFullAuth;
    /**
     * When true, getCount reports zero and the list renders no rows even though items is
     * unchanged.
     */
    private boolean isMultiClass;

    /**
     * Leaves act and cmn null, so a pending-approval screen using this constructor has no
     * networking object for approve or decline.
     */
    public ContactsListAdapter(Context ctx, int textViewResourceId, List<ClassMember> items) {
        super(ctx, textViewResourceId, items);
        this.items = items;
        this.context = ctx;
        // Bit 0 of the numeric permissions string grants full authority: "5" gives 5 & 1 = 1,
        // which is true, while "6" gives 0, which is false. A null string is false, and a
        // non-numeric string makes Integer.valueOf throw.
        this.curMemberHasFullAuth = ApplicationController.getCurClassMember().permissions != null && (Integer.valueOf(ApplicationController.getCurClassMember().permissions) & 1) == 1;
    }

    /**
     * Only constructor that wires an Activity and a CMNetworking instance, which the approve and
     * decline handlers need.
     */
    public ContactsListAdapter(Context ctx, int textViewResourceId, List<ClassMember> items, Activity act) {
        super(ctx, textViewResourceId, items);
        this.items = items;
        this.context = ctx;
        this.act = act;
        cmn = new CMNetworking(act);
        this.curMemberHasFullAuth = ApplicationController.getCurClassMember().permissions != null && (Integer.valueOf(ApplicationController.getCurClassMember().permissions) & 1) == 1;
    }

    /**
     * Also creates checkedItem; act and cmn stay null here.
     */
    public ContactsListAdapter(Context ctx, int textViewResourceId, List<ClassMember> items, boolean isTAVList) {
        super(ctx, textViewResourceId, items);
        this.items = items;
        this.context = ctx;
        this.isTAVList = isTAVList;
        checkedItem = new ArrayList<>();
        this.curMemberHasFullAuth = ApplicationController.getCurClassMember().permissions != null && (Integer.valueOf(ApplicationController.getCurClassMember().permissions) & 1) == 1;
    }

    public void setValidRecipientIds(ArrayList<String> recipientIds) {
        // Copies the given list, so later changes to the caller's list don't affect the recipient
        // filter here.
        validRecipientIds = new ArrayList<>(recipientIds);
    }

    public void setIsMultiClass(boolean isMultiClass) {
        this.isMultiClass = isMultiClass;
    }

    @Override
    public int getCount() {
        // Zero rows in multi-class mode; otherwise the live size of items, so removals show up
        // after notifyDataSetChanged.
        return isMultiClass ? 0 : items.size();
    }

    /**
     * Builds the row in layers: a default member row, then possibly replaced by a screen-specific
     * layout chosen by the Context type, then icon, photo and text filled onto whichever view
     * survived. Each screen-specific branch inflates a fresh view and ignores convertView, so
     * recycled views are reused only for the default layout.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        final ClassMember p = items.get(position);
        // Only reached with no recycled view; the right padding of 20 applies just to this default
        // row.
        if (v == null) {
            //defaut view for activities like newmessagelist activity
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listrow_member, parent, false);
            v.setPadding(0, 0, 20, 0);
        }

        // Re-inflates on every call for these screens, discarding any recycled view, because they
        // need the class-member layout with its blocked-status icon.
        if (context instanceof MembersActivity || context instanceof ExActionSummaryDetailActivity || context instanceof ReadReceiptDetailActivity) {

            //these screens use the class member layout instead
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listrow_classmember, parent, false);

            // A first pass sets visibility from the blocked state alone; the block below can then
            // change both the image and the visibility.
            if (context instanceof MembersActivity && ApplicationController.getCurClassMember().memberHasBeenBlocked(p.classmemberid)) {
                v.findViewById(R.id.iconMemberBlocked).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.iconMemberBlocked).setVisibility(View.GONE);
            }

            //now based on member status: blocking or disabled, show icon on right
            ImageView memberBlocked = (ImageView) v.findViewById(R.id.iconMemberBlocked);

            // Checked before the blocked test, so a member with no contact devices shows the
            // exclamation mark to a full-authority viewer even if they are also blocked.
            if (context instanceof MembersActivity && curMemberHasFullAuth && p.memberHasNoContactDevices()) {
                //show exclamation mark
                memberBlocked.setImageResource(R.drawable.exclamation);
                memberBlocked.setVisibility(View.VISIBLE);
            } else if (context instanceof MembersActivity && ApplicationController.getCurClassMember().memberHasBeenBlocked(p.classmemberid)) { //show blocked/disabled icon
                //inactive or blocked
                memberBlocked.setImageResource(R.drawable.solid_x);
                memberBlocked.setVisibility(View.VISIBLE);
            } else {
                memberBlocked.setVisibility(View.GONE);
            }
        }

        if (context instanceof MembersPendingApprovalActivity) {
            //pending members use their own layout with approve and deny buttons
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.list_classmember_pending, parent, false);
            LinearLayout pendingMemberLL = (LinearLayout) v.findViewById(R.id.pendingmemberLinearLayout);
            pendingMemberLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the tapped member as a serializable extra and flags that the info
                    // screen was opened from the pending list.
                    Intent intent = new Intent(ContactsListAdapter.this.context, MemberInfoActivity.class);
                    ClassMember curMember = p;
                    Bundle b = new Bundle();
                    b.putSerializable("selectedmember", curMember);
                    intent.putExtras(b);
                    intent.putExtra("frompendingactivity", true);
                    context.startActivity(intent);
                }
            });

            // Lookup against this row's freshly inflated view, so each listener below closes over
            // this row's member p and position.
            selectedImg = (ImageButton) v.findViewById(R.id.selectMark);
            denyImg = (ImageButton) v.findViewById(R.id.unselectMark);

            selectedImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "selected image clicked at position:" + position);
                    HelpUtils.playsound("smallclick.mp3", context);
                    ((ImageButton) view).setImageDrawable(view.getResources().getDrawable(R.drawable.solid_check));
                    // The progress dialog is held in a shared static so either Volley callback can
                    // dismiss it, whichever one fires.
                    ApplicationController.progress = new ProgressDialog(context);
                    ApplicationController.progress.setMessage("Saving...");
                    ApplicationController.progress.show();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("classmemberid", p.classmemberid);
                    // Sends only the member's classmemberid; the reply comes back as a plain
                    // Object and is judged by its string form.
                    cmn.callServerForObjectWithCallback("approveJoinClass", params, new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response) {
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }
                            // A null body is treated as a failure and leaves the row in place.
                            if (response == null) {
                                HelpUtils.showToast("Sorry, please try again later", act);
                                return;
                            }
                            String responseStr = response.toString();
                            try {
                                // Any reply whose text contains "error" counts as a rejection, and
                                // that raw text is shown to the user.
                                if (responseStr.contains("error")) {
                                    Log.d(TAG, " approve  class member failed due to:" + response.toString());
                                    HelpUtils.showToast(responseStr, act);
                                } else {
                                    Log.d(TAG, "success approve  member from class:" + response.toString());
                                    //after approving the member, take the member out of items list and also update the list
                                    items.remove(p);
                                    ContactsListAdapter.this.notifyDataSetChanged();
                                    // Closes the pending screen once the last pending member is
                                    // handled.
                                    if (items.isEmpty()) {
                                        ((MembersPendingApprovalActivity) context).finish();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }
                            // A transport-level failure leaves the list unchanged, so the user can
                            // tap again.
                            VolleyLog.e(TAG, "got error:" + error.getMessage());
                            HelpUtils.showToast("Sorry, you cannot approve this classmember at this time, please try again later.", act);
                            Log.d(TAG, "error:" + error.getMessage());
                        }
                    }, Object.class);
                }
            });

            // Declining asks for confirmation first; the request is sent only from the dialog's Ok
            // button.
            denyImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "unselected image clicked at position:" + position);
                    HelpUtils.playsound("select.mp3", context);
                    ((ImageButton) view).setImageDrawable(view.getResources().getDrawable(R.drawable.solid_x));

                    // Built on act, so this dialog needs the adapter to have been created with an
                    // Activity.
                    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(act);
                    myAlertDialog.setTitle("Warning");
                    myAlertDialog.setMessage("Decline this member?");
                    myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    // Same request and response handling as approve, but it calls
                    // declineJoinClass.
                    myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("classmemberid", p.classmemberid);
                            cmn.callServerForObjectWithCallback("declineJoinClass", params, new Response.Listener<Object>() {
                                @Override
                                public void onResponse(Object response) {
                                    // No progress dialog is opened for decline, so this only
                                    // dismisses one left in the shared static field.
                                    if (ApplicationController.progress != null) {
                                        ApplicationController.progress.dismiss();
                                    }
                                    if (response == null) {
                                        HelpUtils.showToast("Sorry, please try again later", act);
                                        return;
                                    }
                                    String responseStr = response.toString();
                                    try {
                                        if (responseStr.contains("error")) {
                                            Log.d(TAG, " deny  class member failed due to:" + response.toString());
                                            HelpUtils.showToast(responseStr, act);
                                        } else {
                                            Log.d(TAG, "success deny  member from class:" + response.toString());
                                            //after denying the member, take the member out of items list and also update the list
                                            items.remove(p);
                                            ContactsListAdapter.this.notifyDataSetChanged();
                                            if (items.isEmpty()) {
                                                ((MembersPendingApprovalActivity) context).finish();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (ApplicationController.progress != null) {
                                        ApplicationController.progress.dismiss();
                                    }
                                    VolleyLog.e(TAG, "got error:" + error.getMessage());
                                    HelpUtils.showToast("Sorry, you cannot deny this classmember at this time, please try again later.", act);
                                    Log.d(TAG, "error:" + error.getMessage());
                                }
                            }, Object.class);
                        }
                    });
                    myAlertDialog.show();
                }
            });
        }

        //this is when members are displayed as check box list in activity
        //e.g., picking recipients in NewMessageList Activity, picking member in Invite Member Activity etc
        if (context instanceof ContactListClickDelegate) {

            // Picker screens use the checkbox row; its checkbox is not clickable on its own and
            // reacts only through the click listener set below.
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.list_row_members_picker, parent, false);

            final CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox_member);

            if (checkbox != null) {
                checkbox.setVisibility(View.VISIBLE);
            }
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.itemBarRL);

            checkbox.setClickable(false);

            //check p.isBlocking && p.memberHasNoContactDevices && validRecipientIds
            boolean recipientHasBlockedUser = false;
            // A member is unreachable if a recipient filter is set and omits them, or if they
            // block the sender or have no contact devices. For example, with the filter set to
            // ["7"], member "9" is unreachable even when neither of those flags is set.
            if (validRecipientIds != null && !validRecipientIds.contains(p.classmemberid)) {
                recipientHasBlockedUser = true;
            } else if (p.isBlocking || p.memberHasNoContactDevices()) {
                recipientHasBlockedUser = true;
            }
            // Unreachable rows get an icon instead of a tick: an exclamation mark for no devices,
            // otherwise an X. Reachable rows take their checked state from the delegate's current
            // selection, so recycled or re-bound rows stay in sync.
            if (recipientHasBlockedUser) {
                if (p.memberHasNoContactDevices()) {
                    checkbox.setButtonDrawable(R.drawable.exclamation);
                } else {
                    checkbox.setButtonDrawable(R.drawable.solid_x);
                }
            } else if (((ContactListClickDelegate) context).selectedMembersContains(p.classmemberid)) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }


            icon = (ImageView) v.findViewById(R.id.icon);

            // Booked members are shown gray and others blue; being booked doesn't stop selection
            // but triggers a confirmation on click.
            if (p.isBooked) {
                icon.setBackgroundColor(v.getResources().getColor(R.color.cm_darker_gray)); //gray for disabled
                v.findViewById(R.id.itemBarRL).setBackgroundResource(R.drawable.classmenu_grayarrowbar);

            } else {
                icon.setBackgroundColor(v.getResources().getColor(R.color.cm_blue));
                v.findViewById(R.id.itemBarRL).setBackgroundResource(R.drawable.classmenu_bluearrowbar);
            }

            // Copied into a final local so the click listener can read it.
            final boolean finalRecipientHasBlockedUser = recipientHasBlockedUser;

            checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Unreachable rows never call selectMember, so they can't enter the selection.
                    if (finalRecipientHasBlockedUser) {
                        // Only full-authority viewers get the dialog with the Learn More button,
                        // which opens a help page in a browser; other viewers get a toast.
                        if (curMemberHasFullAuth && p.memberHasNoContactDevices()) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setMessage("This Member has no contact information and cannot receive your messages.");
                            alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            alertDialog.setPositiveButton("Learn More", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Uri address = Uri.parse("http://www.school-chat.example/faqs/what-does-member-has-no-contact-information-mean/");
                                    Intent browser = new Intent(Intent.ACTION_VIEW, address);
                                    context.startActivity(browser);
                                }
                            });
                            alertDialog.show();
                        } else if (p.memberHasNoContactDevices()) {
                            HelpUtils.showToast("This Member has no contact information and cannot receive your messages.", (Activity) context);
                        } else {
                            HelpUtils.showToast("This person is not accepting incoming messages right now.", (Activity) context);
                        }
                    } else if (p.isBooked) {
                        // By the time this runs the click has already toggled the checkbox. Cancel
                        // toggles it back, and Ok reports the toggled state to the delegate.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setMessage("This Member has an existing meeting or chosen not to meet.  Click OK to assign them this timeslot instead or Cancel.");
                        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                checkbox.setChecked(!checkbox.isChecked());
                            }
                        });
                        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((ContactListClickDelegate) context).selectMember(p.classmemberid, checkbox.isChecked());
                            }
                        });
                        alertDialog.show();
                    } else {
                        // isChecked is the state after the click, so unchecking plays select.mp3
                        // and checking plays smallclick.mp3.
                        if (!checkbox.isChecked()) {
                            HelpUtils.playsound("select.mp3", context);
                        } else {
                            HelpUtils.playsound("smallclick.mp3", context);
                        }
                        ((ContactListClickDelegate) context).selectMember(p.classmemberid, checkbox.isChecked());
                    }
                }
            });
        }

        // Looked up again because the branches above may have replaced v with a different layout.
        icon = (ImageView) v.findViewById(R.id.icon);

        // Type 3 gets the parent icon and type 4 the student icon. Type 1 starts with the generic
        // member icon, which subtype 1, 4 or 5 replaces. For other types no icon is set here, so
        // the layout's own image stays.
        if (Integer.valueOf(p.membertype) == 3) {
            Drawable d = v.getResources().getDrawable(R.drawable.parent_blk);
            icon.setImageDrawable(d);
        } else if (Integer.valueOf(p.membertype) == 4) {
            Drawable d = v.getResources().getDrawable(R.drawable.student_blk);
            icon.setImageDrawable(d);
        } else if (Integer.valueOf(p.membertype) == 1) {
            Drawable d = v.getResources().getDrawable(R.drawable.member_blk);
            if (Integer.valueOf(p.membersubtype) == 1) {//teacher
                d = v.getResources().getDrawable(R.drawable.teacher_blk);
            }
            if (Integer.valueOf(p.membersubtype) == 4) {//admin
                d = v.getResources().getDrawable(R.drawable.admin_blk);
            }
            if (Integer.valueOf(p.membersubtype) == 5) {//volunteer
                d = v.getResources().getDrawable(R.drawable.volunteer_blk);
            }
            icon.setImageDrawable(d);
        }

        // An empty photo name skips photo loading, so the member-type icon stays.
        if (!p.photo.equals("")) {
            // A photo already saved under the app's saved_images folder is decoded from disk; if
            // decoding returns null the type icon stays.
            if (new File("data/data/com.bralara.classmessenger/saved_images/" + p.photo).exists()) {
                String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + p.photo;
                Log.d(TAG, "imgpath:" + imgPath);
                bitmap = BitmapFactory.decodeFile(imgPath);
                ImageUtils.resizeBitmapMaxWidth(bitmap, 128);
                if (bitmap != null) {
                    icon.setImageBitmap(bitmap);
                }
            } else {
                Log.d(TAG, "imgpath not exist, download from s3:");
                // MessageWithAttachment screens also receive the row position with the download;
                // other activities get only the file name. Either way this pass keeps the type
                // icon.
                if (context instanceof MessageWithAttachment) {
                    ImageUtils.downloadImgFromS3(p.photo, position, (Activity) context);
                } else if (context instanceof Activity) {
                    ImageUtils.downloadImgFromS3(p.photo, (Activity) context);
                }
            }
        }

        if (p != null) {

            TextView memberName = (TextView) v.findViewById(R.id.title);
            TextView subtitle = (TextView) v.findViewById(R.id.subtitle);

            // Name and subtitle are filled only on these screens; on any other screen the row
            // keeps the layout's default text.
            if (getContext() instanceof MembersActivity || getContext() instanceof MembersPendingApprovalActivity || getContext() instanceof ContactListClickDelegate || getContext() instanceof ExActionSummaryDetailActivity || context instanceof ReadReceiptDetailActivity) {

                if (memberName != null) {
                    memberName.setText(p.fullname);

                    // Returning here skips the remove-button setup below for layouts that have no
                    // subtitle view.
                    if (subtitle == null || memberName == null) {
                        return v;
                    }
                    // Only parents (type 3) show a subtitle, naming their student; every other
                    // member hides it and centers the name vertically.
                    if (Integer.valueOf(p.membertype) == 3) {//if parent, then show student name under parent's full name
                        subtitle.setText("Student: " + p.studentname);
                    } else {
                        subtitle.setVisibility(View.GONE);
                        memberName.setGravity(Gravity.CENTER_VERTICAL);
                    }
                }
                //removeIcon
                if (context instanceof MembersActivity) {
                    // Captured so the listener passes the position this row was bound at to
                    // showWarningDialog.
                    final int index = position;
                    ImageButton removeButton = (ImageButton) v.findViewById(R.id.removeButton);
                    removeButton.setVisibility(View.INVISIBLE);
                    // The selected row trades its blocked-status icon for the remove button.
                    if (position == selectedIndex) {
                        //show the remove icon only on the selected row and hide its blocked icon
                        v.findViewById(R.id.iconMemberBlocked).setVisibility(View.GONE);
                        removeButton.setVisibility(View.VISIBLE);
                    }
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //view is removeButton; only confirm the removal while it is visible
                            if (view.getVisibility() == View.VISIBLE) {
                                // The removal warning, and any change to items, are left to
                                // MembersActivity, which is given this adapter and the list.
                                MembersActivity act = (MembersActivity) context;
                                act.showWarningDialog(ContactsListAdapter.this, items, index);
                            }

                        }
                    });
                } else if (context instanceof ExActionSummaryDetailActivity || context instanceof ReadReceiptDetailActivity) {
                    // These screens share the class-member layout but never offer removal.
                    v.findViewById(R.id.removeButton).setVisibility(View.INVISIBLE);
                }
            }
        }
        return v;
    }
}
