/*
 * Shows a chooser screen where the user picks either a class or a staffroom, and then opens the
 * build or join screen for it. A boolean intent extra, read once in onCreate, sets both the title
 * text and which activity the two image buttons start. The staffroom button starts the same
 * activity as the class button but adds a flag extra. A help button opens an external FAQ page in
 * whatever app handles a view intent.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.util.HelpUtils;

/**
 * This will be intermediate activity where the user would be given the option to create or join a Class or StaffMessenger
 *
 */


public class PreBuildJoinClassActivity extends BaseActivity {

    private static final String TAG = "PreBuildJoinClass";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //log on crashlytics
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of PreBuildJoinClass");

        setContentView(R.layout.activity_pre_build_join_class);
        customActionBar(R.layout.abs_addclass);
        // The mode defaults to build (true) when the launching intent carries no such extra.
        boolean isBuild = getIntent().getBooleanExtra("com.bralara.classmessenger.is_build",true);

        // The layout's default text is kept in build mode; only join mode overwrites the three
        // titles.
        if (!isBuild){
            ((TextView)findViewById(R.id.textViewTitle)).setText("Join a Class or Staffroom");
            ((TextView)findViewById(R.id.textViewTitleClass)).setText("Join a Class");
            ((TextView)findViewById(R.id.textViewTitleStaffroom)).setText("Join a Staffroom");
        }



        View v = this.findViewById(R.id.imageViewClass);
        // The anonymous click listeners below read the mode through this final copy.
        final boolean finalIsBuild = isBuild;
        v.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                HelpUtils.playsound("smallclick.mp3", PreBuildJoinClassActivity.this);
                // In build mode, tapping the class image opens BuildClassActivity with no extras,
                // so that screen works on a class; in join mode it opens JoinClassActivity.
                if (finalIsBuild) {
                    Intent intent = new Intent(getBaseContext(), BuildClassActivity.class);
                    startActivity(intent);
                    pushView();
                }else{
                    Intent intent = new Intent(getBaseContext(), JoinClassActivity.class);
                    startActivity(intent);
                    pushView();
                }


            }
        });

        v = this.findViewById(R.id.imageViewStaffroom);
        v.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                HelpUtils.playsound("smallclick.mp3", PreBuildJoinClassActivity.this);
                if (finalIsBuild) {
                    Intent intent = new Intent(getBaseContext(), BuildClassActivity.class);
                    // The "buildsm" flag is the only difference from the class button's build
                    // path.
                    intent.putExtra("buildsm", true);
                    startActivity(intent);
                    pushView();
                }else{
                    Intent intent = new Intent(getBaseContext(), JoinClassActivity.class);
                    // The "joinsm" flag likewise marks the join request as being for a staffroom.
                    intent.putExtra("joinsm", true);
                    startActivity(intent);
                    pushView();
                }
            }
        });

        v = this.findViewById(R.id.imageButtonHelp);

        v.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The help link is hard-coded and handed to any app that can view it, usually a
                // browser.
                Uri adress = Uri.parse("https://www.app-vendor.example/faqs/what-is-staff-messenger/");
                Intent openlink = new Intent(Intent.ACTION_VIEW,adress);
                startActivity(openlink);

            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);


        // Returning true shows the menu that the base class populated.
        return true;
    }
}
