/*
 * Abstract base activity that the app's screens extend, bundling lifecycle hooks, action-bar
 * buttons, Google Drive attachment, message scheduling, blocking, deleting and pop-up menus. The
 * Drive path is a chain of calls: initGoogleDriveChooser wires the drive button, the account
 * chooser result builds and connects a GoogleApiClient, onConnected opens the Drive picker, and
 * the picker result both grants public read access and hands the file's web link to the
 * setGoogleDriveFileLink hook. Most network actions share the static
 * ApplicationController.progress dialog, which onPause and each callback dismiss. Scheduling state
 * lives in messageSettings, which comes from the editing intent in onCreate or from the settings
 * screen's result.
 */
package com.bralara.classmessenger.ui;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.Permission;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageTypeListAdapter;
import com.bralara.classmessenger.adapter.MoreListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.MessageSettings;
import com.bralara.classmessenger.io.model.MessageType;
import com.bralara.classmessenger.ui.auth.LoginActivity;
import com.bralara.classmessenger.ui.ex_donate.ExActionDonateNewActivity;
import com.bralara.classmessenger.ui.ex_meetgroup.ExActionMeetGroupNewActivity;
import com.bralara.classmessenger.ui.ex_meetindiv.ExActionMeetIndivNewActivity;
import com.bralara.classmessenger.ui.ex_orderform.ExActionOrderFormNewActivity;
import com.bralara.classmessenger.ui.ex_survey.ExActionSurveyNewActivity;
import com.bralara.classmessenger.ui.ex_volunteer.ExActionVolunteerNewActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.DeviceUtils;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play Services connection callbacks so the GoogleApiClient built in
 * buildGoogleApiClient reports straight back to this activity through onConnected,
 * onConnectionFailed and onConnectionSuspended.
 */
public abstract class BaseActivity extends Activity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "BaseActivity";
	/**
	 * Count shared by every instance of every subclass in the process. Each onStart increments it
	 * and each onStop decrements it, so zero at the top of onStart means no other BaseActivity is
	 * started, for example when the app first comes to the foreground. That is the only moment the
	 * splash check runs.
	 */
	private static int activeActivities = 0;

	/**
	 * Request codes matched in onActivityResult; with PLAY_SERVICES_RESOLUTION_REQUEST (11) they
	 * must stay distinct, or a result would be routed to the wrong branch.
	 */
	public static final int 	MESSAGE_SETTINGS_REQUEST = 10;
	protected static final int 	GOOGLE_DRIVE_CHOOSER_REQUEST = 12;
	protected static final int 	GOOGLE_DRIVE_CHOOSE_ACCOUNT_REQUEST = 13;
	protected static final int 	GOOGLE_DRIVE_COMPLETE_AUTHORIZATION_REQUEST = 14;

	// This could be any int. Used by callbacks.
	protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 11;

	/**
	 * Set only when the current layout contains R.id.driveButton; stays null otherwise.
	 */
	protected ImageButton googleDriveButton;

	/**
	 * REST Drive client, first built in initGoogleDriveChooser and rebuilt inside the permissions
	 * task once an account name is known.
	 */
	protected Drive						googleApiService;
	/**
	 * Null until initGoogleDriveChooser finds a drive button; the Play Services result branch and
	 * the permissions task both dereference it.
	 */
	protected GoogleAccountCredential	googleAccountCredential;
	/**
	 * Account picked in the chooser; when still null after a Play Services problem is resolved,
	 * the chooser is shown again instead of reconnecting.
	 */
	protected String					googleAccountName;

	/**
	 * Rebuilt on every account selection or retry, because the account name is fixed when the
	 * client is built.
	 */
	protected GoogleApiClient 	googleApiClient;
	/**
	 * Set from the Drive picker result and read by the permissions task for the file's resource
	 * ID.
	 */
	protected DriveId			driveId;

	/**
	 * Non-null means the outgoing message is scheduled or repeating; onActivityResult sets it to
	 * null when the settings screen returns with settings disabled.
	 */
	protected MessageSettings messageSettings;
	/**
	 * Snapshot taken in onCreate while editing; this class never reads it again.
	 */
	protected MessageSettings originalMessageSettings;

	/**
	 * Read from the launch intent; when true, editingMessageData must also be present, since
	 * onCreate dereferences it.
	 */
	protected boolean editingMessage;
	/**
	 * Never assigned in this class; when true, the recipients button opens read receipts instead
	 * of toggling the recipient list.
	 */
	protected boolean isSelf;
	
	protected Message editingMessageData;
	
	/**
	 * Starts the splash-message check only for the first started activity, then counts this start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (BaseActivity.activeActivities == 0) {
			// Get the current class member
			final SharedPreferenceManager spManager = new SharedPreferenceManager(this);
			final CMUser curUser = spManager.getUserPref("CMUser");
			// With no stored user the counter is still incremented before the early return, so the
			// matching onStop decrement keeps it balanced.
			if (curUser == null) {
				// no user logged in so don't bother checking for splash message
				BaseActivity.activeActivities++;
				return;
			}

			// The request is asynchronous; the counter increment at the end of onStart runs
			// without waiting for the response.
			final CMNetworking cmn = new CMNetworking(this);
			cmn.getActiveSplashMessage(new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonResponse = new JSONObject(response);
						// A response with an error key is ignored, and a splash is shown only when
						// both the message and the splash ID are present.
						if (!jsonResponse.has("error")) {
							if (jsonResponse.has("message") && jsonResponse.has("splashid")) {
								// Display the splash message if it hasn't
								// been shown to device 
								String message = jsonResponse.getString("message");
								String splashId = jsonResponse.getString("splashid");
								// optString yields an empty string when link is missing, so the
								// "Tell me more" button below is added only for a non-empty link.
								final String splashMessageLink = jsonResponse.optString("link");

								// Check if we have displayed the splash message
								// to the user on this device
								SharedPreferenceManager spManager = new SharedPreferenceManager(BaseActivity.this);
								String previousSplashId = spManager.getPref("splashMessageId");

								// The ID is stored before the dialog is shown, so a splash with a
								// given ID appears only once on this device for as long as the
								// preference keeps it, even if the user never taps a button.
								if (previousSplashId == null || !previousSplashId.equals(splashId)) {
									spManager.putPref("splashMessageId", splashId);

									// Display a dialog box with the supplied splash message
									AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
									// Not cancelable, so the user must leave through Close or,
									// when a link exists, through the browser button.
									builder.setMessage(message)
									.setCancelable(false)
									.setNegativeButton("Close", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											// Do nothing
										}
									});

									if (splashMessageLink != null && splashMessageLink.length() > 0) {
										builder.setPositiveButton("Tell me more",	new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface,int i) {
												// Open the link to the splash message
												Uri address = Uri.parse(splashMessageLink);
												Intent browser = new Intent(Intent.ACTION_VIEW, address);	
												startActivity(browser);
											}
										});
									}

									AlertDialog alert = builder.create();
									alert.show();	
								}
							}
						}
					} catch (JSONException e) { }

				}
			}, new Response.ErrorListener() {
				// Network failures are dropped silently; the check simply runs again the next time
				// onStart sees the counter at zero.
				@Override
				public void onErrorResponse(VolleyError error) { }
			});
		}

		// Counted for every start, including the starts that skipped the splash check.
		BaseActivity.activeActivities++;
	}

	/**
	 * Dismisses and clears the shared progress dialog so it never outlives the visible screen;
	 * later callbacks then see null and skip their own dismiss.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// hide any open progress dialog
		if (ApplicationController.progress != null) {
			ApplicationController.progress.dismiss();
			ApplicationController.progress = null;
		}
	}

	/**
	 * Pairs with the increment in onStart; a screen moving to the background lowers the count even
	 * if it is not finished.
	 */
	@Override
	public void onStop() {
		super.onStop();
		BaseActivity.activeActivities--;
	}

	/**
	 * When editing, rebuilds messageSettings from the serialized Message so the scheduling values
	 * of the existing message are the starting point.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check whether we are editing an existing message
		editingMessage = getIntent().getBooleanExtra("com.bralara.classmessenger.editing_message", false);
		if (editingMessage) {
			editingMessageData = (Message)getIntent().getSerializableExtra("com.bralara.classmessenger.editing_message_data");

			// Setup the message settings
			messageSettings = new MessageSettings();
			// Marked enabled up front so that onResume shows the green clock icon for an edited
			// message.
			messageSettings.settingsEnabled = true;
			messageSettings.setRecurrenceCount(editingMessageData.recurrencecount);
			messageSettings.setRecurrenceType(editingMessageData.recurrencecount, editingMessageData.recurrencetype);
			messageSettings.setRecurrenceDateTime(editingMessageData.recurrencedatetime);

			// Copy constructor, so later changes to messageSettings leave this snapshot untouched.
			originalMessageSettings = new MessageSettings(messageSettings);
		}
	}

	/**
	 * The green icon is applied here because findViewById returns null until a layout containing
	 * settingsButton has been set. Repeating it on every resume keeps the icon right after
	 * returning from other screens.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Reset the settings icon if we are editing an existing message
		if (editingMessage && (messageSettings != null) && messageSettings.settingsEnabled) {
			ImageButton settingsButton = (ImageButton)findViewById(R.id.settingsButton);
			if (settingsButton != null) {
				settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_time_green));
			}
		}
	}

	/**
	 * Wires the custom action-bar buttons that exist in the current view hierarchy; each one is
	 * optional. Returns the superclass result, so no menu items are added here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (findViewById(R.id.homeButton) != null) {
			findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Goto the main class screen by clearing the activity stack
					Intent intent = new Intent(BaseActivity.this, CMClassActivity.class);
					// CLEAR_TOP removes every activity above an existing CMClassActivity instead
					// of stacking a new copy; popView then plays the right-slide transition for
					// the jump back.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					popView();
				}
			});
		}

		if (findViewById(R.id.backButton) != null) {
			findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// finish comes before popView so the reverse slide applies to this closing
					// transition.
					finish();
					popView();
				}
			});
		}

		if(findViewById(R.id.moreButton)!=null){
			findViewById(R.id.moreButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					moreButtonAction();
				}
			});
		}

		if(findViewById(R.id.logoutButton)!=null){
			findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					logOut();
				} 
			});
		}


		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Routes each result by request code; the message-settings, authorization and picker branches
	 * act only on RESULT_OK, and any other code or cancelled result is ignored.
	 */
	@Override  
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		ImageButton settingsButton;

		// A cancelled settings screen leaves messageSettings as it was.
		if (reqCode == MESSAGE_SETTINGS_REQUEST && resultCode == RESULT_OK) {
			// Message settings set up successfully, so enable flag
			messageSettings = data.getParcelableExtra("com.bralara.classmessenger.message_settings");

			settingsButton = (ImageButton)findViewById(R.id.settingsButton);
			if (messageSettings.settingsEnabled) {
				if (settingsButton != null) {
					settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_time_green));
				}
			} else {
				// Disabled settings are stored as null so that isScheduledOrRepeatingMessage
				// reports false and nothing scheduling-related is sent.
				messageSettings = null;

				if (settingsButton != null) {
					settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_time));
				}
			}
		} else if (reqCode == GOOGLE_DRIVE_CHOOSE_ACCOUNT_REQUEST) {
			// Request for Google Drive account selected
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				// The chooser returns the picked account under AccountManager.KEY_ACCOUNT_NAME; a
				// null name leaves the flow stopped with no dialog shown.
				String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					googleAccountName = accountName;

					ApplicationController.progress = new ProgressDialog(this);
					ApplicationController.progress.setMessage("Connecting...");
					ApplicationController.progress.show();

					// The client is built again with the newly chosen account before connecting.
					// Either onConnected or onConnectionFailed then dismisses the "Connecting..."
					// dialog.
					buildGoogleApiClient();
					googleApiClient.connect();
				}
			}
		} else if (reqCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
			// Connection error with Google Play Services Occurred 
			if (resultCode == RESULT_OK) {
				// Google Play Services Error resolved
				if (googleAccountName != null) {
					ApplicationController.progress = new ProgressDialog(this);
					ApplicationController.progress.setMessage("Connecting...");
					ApplicationController.progress.show();

					buildGoogleApiClient();
					googleApiClient.connect();
				} else {
					// Needs googleAccountCredential, so this branch depends on
					// initGoogleDriveChooser having run.
					startActivityForResult(googleAccountCredential.newChooseAccountIntent(), GOOGLE_DRIVE_CHOOSE_ACCOUNT_REQUEST);
				}
			}
		} else if (reqCode == GOOGLE_DRIVE_COMPLETE_AUTHORIZATION_REQUEST && resultCode == RESULT_OK) {
			// The user has just granted the Drive authorization requested by the permissions task,
			// so the permission insert is retried.
			setDriveFileSharePermissions();
		} else if (reqCode == GOOGLE_DRIVE_CHOOSER_REQUEST && resultCode == RESULT_OK) {
			ApplicationController.progress = new ProgressDialog(this);
			ApplicationController.progress.setMessage("Loading file...");
			ApplicationController.progress.show();

			// Retrieve the metadata the selected file from Google Drive  
			driveId = (DriveId) data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
			DriveFile file = com.google.android.gms.drive.Drive.DriveApi.getFile(googleApiClient, driveId);
			PendingResult<DriveResource.MetadataResult> metadataResult = file.getMetadata(googleApiClient);

			// Update the share permisions of the selected file
			setDriveFileSharePermissions();

			// Perform retrieval of metadata on a secondary thread so the main UI thread
			// remains responsive to user events
			metadataResult.setResultCallback(new ResultCallback() {
				@Override
				public void onResult(Result result) {
					DriveResource.MetadataResult metaDataResult = ((DriveResource.MetadataResult)result);
					if (ApplicationController.progress != null) {
						ApplicationController.progress.dismiss();
					}

					// A failed metadata lookup has already dismissed the dialog and simply leaves
					// no link set.
					if (!metaDataResult.getStatus().isSuccess()) {
						return;
					}

					Metadata filemetaData = metaDataResult.getMetadata();
					// The alternate link is the file's web address; subclasses receive it through
					// the hook.
					setGoogleDriveFileLink(filemetaData.getAlternateLink());
				}
			});
		}
	}


	/**
	 * Replaces the whole action bar content with the given layout, since DISPLAY_SHOW_CUSTOM is
	 * passed as the only display option.
	 */
	public void customActionBar(int resId) {
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(resId);
	}

	/**
	 * Changes only the sendButton inside the custom action-bar view; it does nothing when there is
	 * no custom view or no such button.
	 */
	protected void updateActionBarButtonText(int buttonID, String title) {
		View actionbarView = getActionBar().getCustomView();
		if (actionbarView != null) {

			Button sendButton = (Button) actionbarView.findViewById(R.id.sendButton);
			if (sendButton!= null) {   
				sendButton.setText(title);  
			}
		}
	}

	/**
	 * Called only after the picked file's metadata loads successfully, receiving its alternate
	 * link.
	 */
	protected void setGoogleDriveFileLink(String driveLink) {
		// To be overriden by subclass activities
	}

	/**
	 * Subclasses call this once their layout is set; without a driveButton in that layout, no
	 * credential or Drive service is created at all.
	 */
	public void initGoogleDriveChooser() {
		// Get the drive button if it exists
		googleDriveButton = (ImageButton)findViewById(R.id.driveButton);
		if (googleDriveButton != null) {
			// create the drive API client service
			googleAccountCredential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE));
			googleApiService = new Drive.Builder(
					AndroidHttp.newCompatibleTransport(),
					new GsonFactory(),
					googleAccountCredential).build();

			googleDriveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// See if you have the Google Play Services
					GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
					int result = googleAPI.isGooglePlayServicesAvailable(BaseActivity.this);
					// Any non-success code other than a user-resolvable one does nothing, leaving
					// the button without visible effect.
					if (result != ConnectionResult.SUCCESS) {
						if (googleAPI.isUserResolvableError(result)) {
							// The dialog's outcome comes back to onActivityResult under
							// PLAY_SERVICES_RESOLUTION_REQUEST.
							googleAPI.getErrorDialog(BaseActivity.this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
						}
					} else {
						startActivityForResult(googleAccountCredential.newChooseAccountIntent(), GOOGLE_DRIVE_CHOOSE_ACCOUNT_REQUEST);
					}
				}
			});
		}
	}

	/**
	 * Adds a permission letting anyone read the picked file, so the link handed to
	 * setGoogleDriveFileLink can be opened by other users. It runs on an AsyncTask because the
	 * REST call blocks.
	 */
	private void setDriveFileSharePermissions() {
		AsyncTask<Void, Void, Boolean> setPermisionsTask = new AsyncTask<Void, Void, Boolean>() {
			// Set the file permissions in the background to avoid blocking the UI
			// User may have to authorize access to their file on Google Drive
			@Override
			protected Boolean doInBackground(Void... params) {
				// The credential must carry the chosen account before any request, so the service
				// is rebuilt with it and with an application name.
				googleAccountCredential.setSelectedAccountName(googleAccountName);
				googleApiService = new Drive.Builder(
						AndroidHttp.newCompatibleTransport(),
						new GsonFactory(),
						googleAccountCredential)
				.setApplicationName("Class Messenger")
				.build();		

				Permission userPermission = new Permission();
				userPermission.setRole("reader");
				userPermission.setType("anyone");
				userPermission.setValue("");

				// If Drive needs consent, the exception carries an intent; its result returns as
				// GOOGLE_DRIVE_COMPLETE_AUTHORIZATION_REQUEST, and onActivityResult then calls
				// this method again to retry.
				try {
					googleApiService.permissions()
					.insert(driveId.getResourceId(), userPermission)
					.execute();
				} catch (UserRecoverableAuthIOException e) {
					// Required to authorize access
					startActivityForResult(e.getIntent(), GOOGLE_DRIVE_COMPLETE_AUTHORIZATION_REQUEST);
				} catch (IOException e) {
					// Other I/O failures are only logged.
					Log.d(TAG, "PERMISSION EXCEPTION: " + e);
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {

			}
		};

		setPermisionsTask.execute();	
	}

	/**
	 * The Drive API client uses the file-level scope, reports to this activity's callbacks and is
	 * bound to googleAccountName, so it must be rebuilt whenever that name changes.
	 */
	private void buildGoogleApiClient() {
		googleApiClient = new GoogleApiClient.Builder(this).
				addApi(com.google.android.gms.drive.Drive.API)
				.addScope(com.google.android.gms.drive.Drive.SCOPE_FILE)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.setAccountName(googleAccountName)
				.build();
	}

	/**
	 * Expects a connected googleApiClient; the picker's result arrives in onActivityResult as
	 * GOOGLE_DRIVE_CHOOSER_REQUEST.
	 */
	private void launchGoogleDrive() {
		// Build the Google Drive file chooser
		IntentSender intentSender = com.google.android.gms.drive.Drive.DriveApi.newOpenFileActivityBuilder().build(googleApiClient);
		try {
			startIntentSenderForResult(
					intentSender, GOOGLE_DRIVE_CHOOSER_REQUEST, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// A failed launch is only logged, and the user sees nothing.
			Log.i(TAG, "Unable to send intent", e);
		}
	}

	/**
	 * Each successful connection opens the picker right away, so every reconnect after a
	 * resolution goes straight to file selection.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (ApplicationController.progress != null) {
			ApplicationController.progress.dismiss();
		}

		// Connected to Google drive so launch the chooser
		launchGoogleDrive();
	}

	/**
	 * Both paths end in PLAY_SERVICES_RESOLUTION_REQUEST; because googleAccountName is already set
	 * by then, a successful result rebuilds the client and reconnects.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (ApplicationController.progress != null) {
			ApplicationController.progress.dismiss();
		}

		// Called whenever the API client fails to connect.
		if (!result.hasResolution()) {
			// show the localized error dialog.
			GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
			return;
		}
		// The failure has a resolution. Resolve it.
		// Called typically when the app is not yet authorized, and an
		// authorization dialog is displayed to the user.
		try {
			result.startResolutionForResult(this, PLAY_SERVICES_RESOLUTION_REQUEST);
		} catch (IntentSender.SendIntentException e) {
			Log.i(TAG, "Exception while starting resolution activity", e);
		}
	}

	/**
	 * Only logs the cause; no reconnect is attempted here.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		if (ApplicationController.progress != null) {
			ApplicationController.progress.dismiss();
		}

		switch (cause) {
		case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
			Log.d(TAG, "Google Drive Connection suspended - Cause: Connection lost");
			break;
		case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
			Log.d(TAG, "Google Drive Connection suspended - Cause: Service disconnected");
			break;
		default:
			Log.d(TAG, "Google Drive Connection suspended - Cause: Unknown");
			break;
		}
	}

	/**
	 * Asks for confirmation, then sends the thread's root message ID with the current member's ID
	 * as blockcmid. In blockMember the same key holds the other member's ID instead.
	 */
	public void blockThread(final String rootMessageID){
		TextView messageView = new TextView(this);
		messageView.setGravity(Gravity.CENTER);
		messageView.setPadding(20,20,20,20);
		messageView.setTextSize(16);
		messageView.setText("This will prevent additional messages in this thread from being sent to you. Do you want to proceed?");

		AlertDialog.Builder blockAlertDialog = new AlertDialog.Builder(BaseActivity.this);
		blockAlertDialog.setView(messageView);
		blockAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("rootmsgid", rootMessageID);
				params.put("blockcmid", ApplicationController.getCurClassMember().classmemberid);
				// The indeterminate dialog goes into the shared field so that onPause and the
				// callbacks below can dismiss it.
				ApplicationController.progress = ProgressDialog.show(BaseActivity.this, "Blocking Thread", "blocking...", true);
				CMNetworking cmn = new CMNetworking(BaseActivity.this);
				cmn.blockThreadForClassMember(params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if(ApplicationController.progress != null){
							ApplicationController.progress.dismiss();
						}

						try {
							JSONObject jsonResponse = new JSONObject(response);
							if(jsonResponse.has("error")){
								CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), BaseActivity.this);
							}
						}
						catch (JSONException e) {
						}
						// The screen closes after any server reply, including an API error or an
						// unparseable body.
						BaseActivity.this.finish();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						if(ApplicationController.progress != null){
							ApplicationController.progress.dismiss();
						}

						// Only a network failure keeps the screen open, with a toast.
						HelpUtils.showToast("We cannot block the thread at this time. Please try again later or check your connection settings.", BaseActivity.this);
					}
				});
			}
		});

		// The button closes the dialog with no request made.
		blockAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		});

		blockAlertDialog.show();
	}

	/**
	 * After confirmation, sends the current member as classmemberid and the member to block as
	 * blockcmid.
	 */
	public void blockMember(final String memberID){
		TextView messageView = new TextView(this);
		messageView.setGravity(Gravity.CENTER);
		messageView.setPadding(20,20,20,20);
		messageView.setTextSize(16);
		messageView.setText("This will prevent this user from sending additional messages to you. Do you want to proceed?");

		AlertDialog.Builder blockAlertDialog = new AlertDialog.Builder(BaseActivity.this);
		blockAlertDialog.setView(messageView);
		blockAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);
				params.put("blockcmid", memberID);
				ApplicationController.progress = ProgressDialog.show(BaseActivity.this, "Blocking Member", "blocking...", true);
				CMNetworking cmn = new CMNetworking(BaseActivity.this);
				cmn.blockClassMember(params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if(ApplicationController.progress != null){
							ApplicationController.progress.dismiss();
						}

						try {
							JSONObject jsonResponse = new JSONObject(response);
							if(jsonResponse.has("error")){
								CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), BaseActivity.this);
							}
							else {
								// The server's updated blocked list replaces the one cached on the
								// current ClassMember.
								if (jsonResponse.has("blockedmembers")) {
									ApplicationController.getCurClassMember().blockedmembers = jsonResponse.getString("blockedmembers");
								}
							}
						}
						catch (JSONException e) {
						}
						// As in blockThread, any server reply closes the screen.
						BaseActivity.this.finish();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						if(ApplicationController.progress != null){
							ApplicationController.progress.dismiss();
						}

						HelpUtils.showToast("We cannot block the member at this time. Please try again later or check your connection settings.", BaseActivity.this);
					}
				});
			}
		});

		blockAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		});

		blockAlertDialog.show();
	}

	/**
	 * Sends the delete at once, with no confirmation dialog, using the current member's ID and the
	 * message ID.
	 */
	public void deleteMessage(final String messageID){
		ApplicationController.progress = ProgressDialog.show(BaseActivity.this, "Deleting Message", "deleting...", true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);
		params.put("msgid", messageID);
		CMNetworking cmn = new CMNetworking(BaseActivity.this);
		cmn.removeMessage(params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if(ApplicationController.progress != null && ApplicationController.progress.isShowing()){
					ApplicationController.progress.dismiss();
				}

				try {
					JSONObject jsonResponse = new JSONObject(response);
					if(jsonResponse.has("error")){
						CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), BaseActivity.this);
					}
					else {
						// On success the message is dropped from the in-memory cache and its ID is
						// returned to the caller with RESULT_OK before finishing.
						ApplicationController.removeClassMessageWithID(messageID);
						Intent returnIntent = new Intent();
						returnIntent.putExtra("com.bralara.classmessenger.message_id", messageID);
						setResult(RESULT_OK, returnIntent);

						BaseActivity.this.finish();
					}
				}
				catch (JSONException e) {
					// An unparseable reply is reported as a network error, and the screen stays
					// open.
					CMServiceErrorHelper.showNetworkErrorMsg(BaseActivity.this);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if(ApplicationController.progress != null && ApplicationController.progress.isShowing()){
					ApplicationController.progress.dismiss();
				}
				CMServiceErrorHelper.showNetworkErrorMsg(BaseActivity.this);
			}
		});
	}

	/**
	 * The layout must contain toButton, since it is used without a null check. textRecipients
	 * starts hidden and is shown only when the list is opened.
	 */
	protected void handleRecipientListActions(final Message msg, final boolean isStudent, final boolean isParent, final boolean parentMessagingEnabled) {
	
		final Button toBtn = (Button) findViewById(R.id.toButton);
		final TextView recipientTxt = (TextView) findViewById(R.id.textRecipients);
		
		if (recipientTxt != null) {
			recipientTxt.setVisibility(View.GONE);
		}
	
		if (isSelf) {
			toBtn.setText("Show Read Receipts");
		}

		// With no current class member, the button keeps its label but has no click handler.
		if (ApplicationController.getCurClassMember() != null) {
			toBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (isSelf) {
						Intent intent = new Intent(BaseActivity.this, ReadReceiptSummaryActivity.class);
						intent.putExtra("com.bralara.classmessenger.message_id", msg.msgid);

						startActivity(intent);
						pushView();
					} else {
						// The button label doubles as the toggle state: "close list" means the
						// list is showing, so tapping hides it and relabels the button "show
						// list".
						if (toBtn.getText().toString().equals("close list")) {
							toBtn.setText("show list");
							recipientTxt.setVisibility(View.GONE);
						} else {
							toBtn.setText("close list");
							recipientTxt.setVisibility(View.VISIBLE);
							// The recipient list is fetched again each time it is opened; nothing
							// is cached.
							CMNetworking cmn = new CMNetworking(BaseActivity.this);
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("msgid", msg.msgid);
							// The sender's ID, not the viewer's, is sent as classmemberid.
							params.put("classmemberid", msg.senderid);
							cmn.getAllRecipientsForMessage(params, new Response.Listener<Object[]>() {

								@Override
								public void onResponse(Object[] rawResponse) {
									ArrayList<String> resultArr = new ArrayList<String>();
									ClassMember[] response = (ClassMember[])rawResponse;
									for (ClassMember item : response) {
										String currentClassMemberId = "";
										// Integer.valueOf throws NumberFormatException for a
										// non-numeric membertype.
										int memberType = Integer.valueOf(item.membertype);
										if(ApplicationController.getCurClassMember() != null){
											currentClassMemberId = ApplicationController.getCurClassMember().classmemberid;
										}
										// Local flag shadowing the field; it marks the recipient
										// who is the viewer. In the filter below, a student viewer
										// sees only teachers and themselves, while a parent viewer
										// never sees admins and sees students only when
										// parentMessagingEnabled is set or the student is
										// themselves. For example, a parent with parent messaging
										// off does not see another student.
										boolean isSelf = false;
										if(!currentClassMemberId.equals("") && item.classmemberid.equals(currentClassMemberId)){
											isSelf = true;
										}
										// Member types: 1 = teacher, 3 = student, 4 = admin
										if(	(!isStudent || isSelf || (memberType == 1)) && 
												(!isParent || ( 
														memberType != 4 &&
														(
																parentMessagingEnabled || isSelf || 
																memberType != 3
																)
														)
														)
														)
										{
											// Falls back to the email when the full name is empty.
											if (item.fullname.isEmpty()){
												resultArr.add(item.email);
											}else{
												resultArr.add(item.fullname);
											}
										}
									}
									// Arrays.toString gives "[Ann, Bo]"; the regex strips every
									// square bracket, leaving "Ann, Bo", and it would also strip
									// brackets inside a name.
									String resultStr= Arrays.toString(resultArr.toArray()).replaceAll("\\[|\\]", "");
									recipientTxt.setText(resultStr);
								}

							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// On failure the list stays visible with its previous text.
									Log.d(TAG, "error from get message"+  error.getMessage());
								}

							});
						}
					}
				}
			});
		}
	}

	/**
	 * Needs a current class member. A numeric permissions string whose lowest bit is set is
	 * required for the highlighted look; anything else gets the plain icon.
	 */
	protected void animateMemberButton(ImageButton memberBtn, boolean hasPendingMember) {
		AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.2f);
		// Permission bit 1 allows approving pending members
		if (hasPendingMember && ApplicationController.getCurClassMember().permissions != null && (Integer.valueOf(ApplicationController.getCurClassMember().permissions) & 1) == 1) {
			Bitmap  bMap = BitmapFactory.decodeResource(getResources(), R.drawable.header_memberbttn);
			// Draws a red 3-pixel frame: the canvas is 6 pixels larger, for example 40x40 becomes
			// 46x46, it is filled red, and the original icon is drawn at offset (3,3).
			Bitmap res = Bitmap.createBitmap(bMap.getWidth()+6, bMap.getHeight()+6, bMap.getConfig());  
			Canvas c = new Canvas(res);  
			Paint p = new Paint();  
			p.setColor(Color.RED);  
			c.drawRect(0, 0, res.getWidth(), res.getHeight(), p);  
			Paint p1 = new Paint(Paint.FILTER_BITMAP_FLAG);	  
			c.drawBitmap(bMap, 3, 3, p1);  
			memberBtn.setImageBitmap(res);
			memberBtn.startAnimation(fadeIn);
			// View.startAnimation replaces any animation already set on the view, so the button
			// ends up running fadeOut, alpha 1.0 down to 0.2.
			memberBtn.startAnimation(fadeOut);
			fadeIn.setDuration(3000);
			fadeOut.setDuration(3000);
			fadeIn.setRepeatCount(Animation.INFINITE);
			fadeOut.setRepeatCount(Animation.INFINITE);
		} else {
			memberBtn.setImageDrawable(getResources().getDrawable(R.drawable.header_memberbttn));
			memberBtn.startAnimation(fadeIn);
			memberBtn.startAnimation(fadeOut);
			fadeIn.setRepeatCount(0);
			fadeOut.setRepeatCount(0);
		}
	}
	
	/**
	 * True exactly when messageSettings is non-null, which onActivityResult guarantees only for
	 * enabled settings.
	 */
	protected boolean isScheduledOrRepeatingMessage() {
		boolean isScheduledOrRepeating = false;

		// The message is scheduled or repeated whenever message settings are set
		if (messageSettings != null) {
			isScheduledOrRepeating = true;
		}

		return isScheduledOrRepeating;
	}

	/**
	 * Callers must have non-null messageSettings. The scheduled date is checked first, then the
	 * recurrence fields are added and the event is created.
	 */
	protected void createScheduledOrRepeatingMessage(HashMap<String, String> params, boolean isReply, boolean isReplyAll, final Activity act,
			Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
		// Send this message to the server that it will schedule and deliver at a later time,
		// or repeat this message for the given amount of time
		Date scheduledDate = HelpUtils.stringToDate(messageSettings.scheduledDate);
		// A past date is rejected: with a date of 10:00 and a current time of 10:05, only a toast
		// appears, no request is sent and neither callback runs. A null date, meaning none or one
		// that did not parse, is allowed through.
		if (scheduledDate != null && scheduledDate.before( new Date())) {
			if (ApplicationController.progress != null) {
				ApplicationController.progress.dismiss();
			}
			HelpUtils.showToast("The scheduled date of the message cannot be before the current date and time. Please update the scheduled date.", this);
		} else {
			String recurrenceDateTime = messageSettings.getRecurrenceDateTime();
			String recurrenceType = messageSettings.getRecurrenceType();
			String recurrenceCount = messageSettings.getRecurrenceCount();

			// Add in the settings for the repeat message if given
			params.put("recurrencetype", recurrenceType);
			params.put("recurrencecount", recurrenceCount);
			params.put("recurrencedatetime", recurrenceDateTime);

			// If we are sending a new message, use the message body as the thread title
			if (!isReply) {
				params.put("threadtitle", params.get("msgbody"));
			}

			CMNetworking cmn = new CMNetworking(act);
			cmn.createMsgEvent(params, isReplyAll, successCallback, errorCallback);
		}
	}

	/**
	 * Unlike the create path, there is no past-date check here; the recurrence values come from
	 * messageSettings and the identifying fields from the edited message.
	 */
	protected void updateScheduledOrRepeatingMessage(HashMap<String, String> params, final Activity act,
			Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
		// Update this message to the server that it will schedule and deliver at a later time,
		// or repeat with for the given amount of time

		String recurrenceDateTime = messageSettings.getRecurrenceDateTime();
		String recurrenceType = messageSettings.getRecurrenceType();
		String recurrenceCount = messageSettings.getRecurrenceCount();

		// Add in the settings for the repeat message if given
		params.put("recurrencetype", recurrenceType);
		params.put("recurrencecount", recurrenceCount);
		params.put("recurrencedatetime", recurrenceDateTime);

		// These fields come from editingMessageData, so this method works only in editing mode.
		params.put("eventid", editingMessageData.eventid);
		params.put("attachments", editingMessageData.attachments);
		params.put("blockedmembers", editingMessageData.blockedmembers);
		params.put("threadtitle", editingMessageData.threadtitle);

		Log.d(TAG, "updateScheduledOrRepeatingMessage: " + params);
				
		CMNetworking cmn = new CMNetworking(act);
		cmn.updateMsgEvent(params, successCallback, errorCallback);
	}

	/**
	 * Deletes the scheduled event by its eventid and, on success, shows the pending-message list
	 * for the given member.
	 */
	protected void removePendingMessage(int messageType, final String classmemberId) {
		ApplicationController.progress = new ProgressDialog(BaseActivity.this);
		ApplicationController.progress.setMessage("Removing Message...");
		ApplicationController.progress.show();

		HashMap<String, String> deleteParams = new HashMap<String, String>();
		deleteParams.put("eventid", editingMessageData.eventid);
		CMNetworking cmn = new CMNetworking(this);
		cmn.removeMsgEvent(deleteParams, new Response.Listener<String>() {

			@Override
			public void onResponse(String rawResponse) {
				if (ApplicationController.progress != null) {
					ApplicationController.progress.dismiss();
				}

				try {
					JSONObject jsonResponse = new JSONObject(rawResponse);
					if(jsonResponse.has("error")){
						CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), BaseActivity.this);
						// An API error keeps the user on this screen.
						return;
					}
				}
				catch (JSONException e) {
					// A non-JSON response is treated as success
				}

				// Return to the list of pending messages
				Intent intent = new Intent(BaseActivity.this, com.bralara.classmessenger.ui.PendingMessageActivity.class);
				// msg_type 0 and the member ID select what the pending-message screen lists; this
				// screen finishes after starting it.
				intent.putExtra("msg_type", 0);
				intent.putExtra("classmember_id", classmemberId);
				startActivity(intent);
				finish();

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (ApplicationController.progress != null) {
					ApplicationController.progress.dismiss();
				}
				CMServiceErrorHelper.showNetworkErrorMsg(BaseActivity.this);
			}
		});
	}
	
	/**
	 * The current settings, possibly null, go to the settings screen; its answer comes back
	 * through the MESSAGE_SETTINGS_REQUEST branch of onActivityResult.
	 */
	protected void showMessageSettings(boolean showRepeatSettings) {
		// Ensure we identify if the user wants to schedule the message
		// or to repeat the message for a given period

		Intent intent = new Intent(this, MessageSettingsActivity.class);
		intent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
		intent.putExtra("com.bralara.classmessenger.message_setting_show_repeat", showRepeatSettings);
		startActivityForResult(intent, MESSAGE_SETTINGS_REQUEST);
		pushView();
	}

	/**
	 * Lists every message type except the current one: 9 types in all, so currentMessageType 3
	 * yields 8 items without Homework, while a code not in the list shows all 9.
	 */
	protected void showMessageSwitcher(final Activity act, int currentMessageType, final boolean isFromLog, final boolean onMessageLog){
		ArrayList<MessageType> items = new ArrayList<MessageType>();
		if(currentMessageType != 1){
			MessageType temp = new MessageType("General",1,false, false);
			items.add(temp);
		}
		if(currentMessageType != 3){
			MessageType temp = new MessageType("Homework",3,false, false);
			items.add(temp);
		}
		if(currentMessageType != 4){
			MessageType temp = new MessageType("Reminder",4,false, false);
			items.add(temp);
		}
		if(currentMessageType != 15){
			MessageType temp = new MessageType("Survey",15,false, false);
			items.add(temp);
		}
		if(currentMessageType != 16){
			MessageType temp = new MessageType("Order Form",16,false, false);
			items.add(temp);
		}
		if(currentMessageType != 14){
			MessageType temp = new MessageType("Volunteer",14,false, false);
			items.add(temp);
		}
		if(currentMessageType != 11){
			MessageType temp = new MessageType("Donations",11,false, false);
			items.add(temp);
		}
		if(currentMessageType != 13){
			MessageType temp = new MessageType("Group Meeting",13,false, false);
			items.add(temp);
		}
		if(currentMessageType != 12){
			MessageType temp = new MessageType("Timeslot Meeting",12,false, true);
			items.add(temp);
		}

		ListView list = new ListView(this);
		MessageTypeListAdapter customAdapter = new MessageTypeListAdapter(this, items);
		list.setAdapter(customAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(list);
		final AlertDialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		// Positions the dialog as a drop-down near the top right; the width and the offsets are in
		// dp converted to pixels, with the y offset larger on tablets.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		dialog.setCanceledOnTouchOutside(true);
		params.gravity = Gravity.TOP|Gravity.RIGHT;
		params.width = HelpUtils.convertDevicePixesToPixels(this, 230);
		if(onMessageLog){
			params.x = HelpUtils.convertDevicePixesToPixels(this, 30);
			params.y = HelpUtils.convertDevicePixesToPixels(this, 35);
			if(DeviceUtils.isTablet(this)){
				params.y = HelpUtils.convertDevicePixesToPixels(this, 45);
			}
		}
		else{
			params.x = 0;
			params.y = HelpUtils.convertDevicePixesToPixels(this, 80);
			if(DeviceUtils.isTablet(this)){
				params.y = HelpUtils.convertDevicePixesToPixels(this, 90);
			}
		}
		// Zero dim keeps the screen behind the drop-down undimmed.
		params.dimAmount= 0;
		dialog.getWindow().setAttributes(params);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MessageType messageType = (MessageType) parent.getAdapter().getItem(position);

				// Types marked coming soon open a web page instead of a compose screen.
				if(messageType.comingSoon){
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
					intent.setData(Uri.parse("https://www.schoolchat.example/faqs/features-that-are-coming-soon/")); 
					startActivity(intent);
				}
				else{
					if(onMessageLog ){
						Intent intent = null;
						// General, Homework and Reminder share one compose screen, told apart by
						// the msg_type extra.
						if (messageType.type == 1 || messageType.type == 3|| messageType.type == 4){
							intent = new Intent(BaseActivity.this,	MessageNewActivity.class);
						}
						else if (messageType.type == 15) {
							intent = new Intent(BaseActivity.this, ExActionSurveyNewActivity.class);
						}
						else if (messageType.type == 16) {
							intent = new Intent(BaseActivity.this, ExActionOrderFormNewActivity.class);
						}
						else if (messageType.type == 11) {
							intent = new Intent(BaseActivity.this, ExActionDonateNewActivity.class);
						}
						else if (messageType.type == 14) {
							intent = new Intent(BaseActivity.this, ExActionVolunteerNewActivity.class);
						}        
						else if (messageType.type == 13) {
							intent = new Intent(BaseActivity.this, ExActionMeetGroupNewActivity.class);
						}
						else if (messageType.type == 12) {
							intent = new Intent(BaseActivity.this, ExActionMeetIndivNewActivity.class);
						}

						if (intent != null) {
							// Clears the static attached image so the new compose screen starts
							// without the previous attachment.
							if (ImageUtils.curAttachedImg !=null) {
								ImageUtils.curAttachedImg = null;
								ImageUtils.curAttachedImgName="";
							}
							intent.putExtra("msg_type", messageType.type);
							intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid); 
							intent.putExtra("isfromlog", isFromLog); 
							startActivity(intent);
							pushView();
							// This screen finishes, so Back from the new one skips the switcher.
							finish();
						}
					}
					else{
						Intent intent = null;
						// Outside the message log, a back stack is built with the class message
						// list under the new compose screen, so Back leads to that list.
						Intent secondIntent = new Intent(BaseActivity.this,	MessageActivity.class);
						if (messageType.type == 1 || messageType.type == 3|| messageType.type == 4){
							intent = new Intent(BaseActivity.this,	MessageNewActivity.class);
						}
						else if (messageType.type == 15) {
							intent = new Intent(BaseActivity.this, ExActionSurveyNewActivity.class);
						}
						else if (messageType.type == 16) {
							intent = new Intent(BaseActivity.this, ExActionOrderFormNewActivity.class);
						}
						else if (messageType.type == 11) {
							intent = new Intent(BaseActivity.this, ExActionDonateNewActivity.class);
						}
						else if (messageType.type == 14) {
							intent = new Intent(BaseActivity.this, ExActionVolunteerNewActivity.class);
						}        
						else if (messageType.type == 13) {
							intent = new Intent(BaseActivity.this, ExActionMeetGroupNewActivity.class);
						}
						else if (messageType.type == 12) {
							intent = new Intent(BaseActivity.this, ExActionMeetIndivNewActivity.class);
						}
						
						if (intent != null) {
							secondIntent.putExtra("msg_type", 0);
							secondIntent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
							secondIntent.putExtra("classid", ApplicationController.getCurClassMember().classid); 
	
							intent.putExtra("msg_type", messageType.type);
							intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid); 
							intent.putExtra("isfromlog", isFromLog); 
							TaskStackBuilder stackBuilder = TaskStackBuilder.create(BaseActivity.this);
							stackBuilder.addNextIntent(secondIntent);
							stackBuilder.addNextIntent(intent);
							// One-shot pending intent with request code 0; sending it starts both
							// activities in order.
							PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_ONE_SHOT);
							try {
								pendingIntent.send();
								// The activity passed in as act is finished, which may not be this
								// one.
								act.finish();
							} catch (PendingIntent.CanceledException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Closes the drop-down after any choice, including a coming-soon one.
				dialog.dismiss();
			}
		});
	}

	/**
	 * Positions 0 to 5 map to the order of entries in R.array.more_menu, so the array and these
	 * checks must change together; here the offsets and width are raw pixels, not dp.
	 */
	protected void moreButtonAction(){
		ListView list = new ListView(this);
		String[] more = getResources().getStringArray(R.array.more_menu);
		MoreListAdapter customAdapter = new MoreListAdapter(this, more);
		list.setAdapter(customAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(list);
		final AlertDialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		dialog.setCanceledOnTouchOutside(true);
		params.gravity = Gravity.TOP|Gravity.RIGHT;
		params.x = 0;
		params.y = 70;
		params.width = 450;
		if(DeviceUtils.isTablet(getBaseContext())){
			params.y = 42;
		}
		params.dimAmount= 0;
		dialog.getWindow().setAttributes(params);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				if(arg2 == 0){
					Intent intent= new Intent(BaseActivity.this,MoreAccountActivity.class);
					startActivity(intent);
					pushView();
				}
				if(arg2 == 1){
					Intent intent= new Intent(BaseActivity.this,MoreWebActivity.class);
					intent.putExtra("section","Demos");
					startActivity(intent);
					pushView();
				}
				if(arg2 == 2){
					Intent intent= new Intent(BaseActivity.this,MoreWebActivity.class);
					intent.putExtra("section","FAQ");
					startActivity(intent);
					pushView();
				}
				if(arg2 == 3){
					// Position 3 opens an email composer through HelpUtils.
					HelpUtils.sendEmail(BaseActivity.this, new String[]{"feedback@schoolchat.example"}, "Send mail...", " Class Messenger Feedback", "");
				}
				if(arg2 == 4){
					Intent intent= new Intent(BaseActivity.this,MoreAboutUsActivity.class);
					intent.putExtra("section","About");
					startActivity(intent);
					pushView();
				}
				if(arg2 == 5){
					logOut();
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Logs the stored user out, then opens login with CLEAR_TASK and NEW_TASK, which removes every
	 * screen in the task so Back cannot return to signed-in screens.
	 */
	protected void logOut(){
		final CMUser cmUser =CMUser.currentUser();
		cmUser.logOut(BaseActivity.this);
		Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * A reference to the {@link ProgressDialog}
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Shows a default dialog with given message
	 * 
	 * @param msg the message to show
	 */
	protected void showProgress(String msg) {
		// Uses its own dialog field, separate from ApplicationController.progress, so onPause does
		// not dismiss it; an open one is closed first, so only one shows.
		if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
			dismissProgress();
		}
		if (this != null) {
			mProgressDialog = ProgressDialog.show(this, getResources()
				.getString(R.string.app_name), msg);
		}
	}

	/**
	 * Dismisses the progress dialog if it is showing
	 */
	protected void dismissProgress() {
		// Clears the reference after dismissing, so a later showProgress starts fresh.
		if ((mProgressDialog != null) && (mProgressDialog.isShowing())
			&& (this != null)) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	protected void showToast(String msg) {
		LayoutInflater inflater = getLayoutInflater();
		// The root passed to inflate comes from this activity's views and is null when no such
		// layout exists there.
		View layout = inflater.inflate(R.layout.custom_toast,
			(ViewGroup) findViewById(R.id.custom_toast_layout_id));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(msg);

		// Shows the inflated custom layout for a short time, centered vertically.
		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	protected void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so it closes only through OK.
		builder.setTitle(getResources().getString(R.string.app_name))
			.setMessage(msg)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				dialogInterface.dismiss();
			}
			})
			.create()
			.show();
	}

	/**
	 * Sets the transition for the startActivity or finish call just made, so it must follow that
	 * call immediately.
	 */
	public void pushView() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * The reverse slide, used when closing or going back.
	 */
	public void popView() {
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
