/*
 * Lets the user compose an alarm and either send it to up to ten recipients or attach a tone to
 * one recipient's existing alarm. Recipients, time, alarm id and tone arrive through intent extras
 * and activity results. onResume rebuilds the views and fills only fields that are still unset. An
 * AlarmToneReadyEvent starts validation, then either goes straight to sending or asks
 * CreditManager for a credit check, whose CreditCheckEvent leads either to a Play in-app purchase
 * or to the optional naming dialog and the send. The billing service is bound in onCreate, and
 * every owned in-app item is consumed as soon as it connects.
 */
package com.veldevex.androidapp.components.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.primitives.Ints;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;
import com.veldevex.androidapp.business.events.AlarmToneReadyEvent;
import com.veldevex.androidapp.business.events.CreditCheckEvent;
import com.veldevex.androidapp.business.events.FriendAlarmUpdatedEvent;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.managers.CreditManager;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.SendManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.components.widgets.AvatarWidget;
import com.veldevex.androidapp.components.widgets.RecordVeldevexView;
import com.veldevex.androidapp.components.widgets.VeldevexEditText;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.basic.DateTimeUtils;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendVeldevexActivity extends VeldevexSlidingActivity {

	/**
	 * Null until onServiceConnected runs and again after a disconnect; calls made while it is null
	 * throw, and startPurchase and checkPurchases catch that.
	 */
	private IInAppBillingService mService;

	private RecordVeldevexView recordVeldevexView;
	/**
	 * Non-null only when an intent carried a positive alarm id; it switches the flow to updating
	 * that existing alarm, which skips the credit check and purchase.
	 */
	private Integer alarmId;
	/**
	 * Token of a purchase completed during this send, forwarded by sendVeldevexBomb; cleared when
	 * a purchase starts or fails.
	 */
	private String purchaseToken;
	private static final int REQUEST_CODE_EDIT_TIME = 1;
	private static final int REQUEST_CODE_LOAD_VELDEVEX = 2;
	private static final int REQUEST_CODE_PURCHASE = 3;
	private TextView friendNameText;
	private TextView friendInfoText;
	private TextView dateText;
	private TextView timeText;
	/**
	 * Null until recipients are chosen; handleEditTimeClicked and handleDoneClicked treat null as
	 * "no recipient".
	 */
	private List<Integer> friendIds;
	private Integer veldevexHour;
	private Integer veldevexMinute;
	/**
	 * Null means no time has been chosen; with alarmId also null, handleDoneClicked refuses to
	 * continue.
	 */
	private Date veldevexDate = null;
	private AvatarWidget avatarWidget;

	private Integer alarmToneId;

	private ImageButton editTimeButton;

	private ImageButton editFriendButton;

	private RelativeLayout editTimeLayout;

	private RelativeLayout editFriendLayout;

	private AlarmTonesRepository alarmTonesRepository;
	/**
	 * creditsPurchased becomes 100 after a successful purchase result and is reset to 0 by each
	 * credit check or failure, so only a purchase made for the current send is reported.
	 */
	private Integer credits = 0;
	private Integer creditsPurchased = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_send_veldevex);

		// The connection callback arrives asynchronously, so mService is still null right after
		// this call.
		bindService(new Intent(
				"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding is skipped when the service never connected or has disconnected.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	@Override
	protected void onNewIntent(Intent data) {
		super.onNewIntent(data);
		// setIntent makes later getIntent calls (the menu flag, initData) see the new extras;
		// reinitData overwrites fields unconditionally, unlike initData.
		setIntent(data);
		reinitData(data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// setupUI must run first because the binding and data steps below use the view fields it
		// fills.
		setupUI();
		setupViewBinding();
		setupRepositories();
		setHeading(R.string.title_activity_send_veldevex);

		initData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Time and load results are applied only on RESULT_OK; a purchase result is handled in
		// both cases, so a cancelled purchase shows the failure toast.
		if (requestCode == REQUEST_CODE_EDIT_TIME && resultCode == RESULT_OK) {
			handleTimeResult(data);
		}
		if (requestCode == REQUEST_CODE_LOAD_VELDEVEX && resultCode == RESULT_OK) {
			handleLoadVeldevex(data);
		}
		if (requestCode == REQUEST_CODE_PURCHASE) {
			if (resultCode == RESULT_OK) {
				handlePurchaseResult(data);
			}
			else
			{
				handlePurchaseFailure(data);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (recordVeldevexView != null) {
			recordVeldevexView.stopPlaying();
		}
	}
	
	/**
	 * The only caller of handleDoneClicked in this class, so a ready tone is what starts a send.
	 */
	public void onEventMainThread(AlarmToneReadyEvent alarmToneReadyEvent) {
		handleDoneClicked();
	}
	
	@Override
	public void onEventMainThread(CreditCheckEvent creditCheckEvent) {
		creditsPurchased = 0;
		if (creditCheckEvent.getCredits() != null) {
			credits = creditCheckEvent.getCredits();
			if (alarmId == null && credits < creditCheckEvent.getCreditsRequired()) {
				startPurchase();
			}
			else
			{
				prepareVeldevex();
			}
		} else {
			Toast.makeText(this, R.string.toast_credit_check_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	public void onEventMainThread(FriendAlarmUpdatedEvent friendAlarmUpdatedEvent) {
		// Answers the request made by loadAlarmDetails: it shows the existing alarm's next day
		// from its days-of-week, or "No Days Set", with its hour and minute.
		AlarmEventDto alarmEventDto = friendAlarmUpdatedEvent.getAlarmEventDto();

		DaysOfWeek nextAlarmDay = DateTimeUtils.findNextAlarmDay(alarmEventDto);
		String dayText = "No Days Set";
		if (nextAlarmDay != null) {
			dayText = nextAlarmDay.toString();
		}

		String timeStr = DateTimeUtils.displayTime(alarmEventDto.getHour(), alarmEventDto.getMinute());
		displayTime(dayText, timeStr);
	}

	private void setupUI() {
		editFriendButton = (ImageButton) findViewById(R.id.edit_friend_button);
		editFriendLayout = (RelativeLayout) findViewById(R.id.edit_friend_layout);
		editTimeButton = (ImageButton) findViewById(R.id.edit_time_button);
		editTimeLayout = (RelativeLayout) findViewById(R.id.edit_time_layout);
		friendNameText = (TextView) findViewById(R.id.friend_name_text);
		friendInfoText = (TextView) findViewById(R.id.friend_info_text);
		timeText = (TextView) findViewById(R.id.time_text);
		dateText = (TextView) findViewById(R.id.date_text);
		recordVeldevexView = (RecordVeldevexView) findViewById(R.id.record_veldevex_view);
		avatarWidget = (AvatarWidget) findViewById(R.id.friend_avatar_widget);
	}

	private void setupViewBinding() {
		editFriendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleEditFriendClicked();
			}
		});
		editTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleEditTimeClicked();
			}
		});
		editFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleEditFriendClicked();
			}
		});
		editTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleEditTimeClicked();
			}
		});

		// The left header button is the menu unless the intent passes false, in which case it
		// becomes a back button.
		boolean showMenu = getIntent().getBooleanExtra("INTENT_PARAM_SHOW_MENU", true);
		if (showMenu) {
			configureHeaderLeftButtonMenu();
		} else {
			configureHeaderLeftButtonBack();
		}

		configureHeaderRightButton(R.drawable.st_bg_header_folder_button, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleLoadExistingAlarmsClicked();
			}
		});
	}

	/**
	 * An unknown friend id shows the error string and the avatar for user 0.
	 */
	private void setFriendId(Integer friendId) {
		DBFriend dbFriend = FriendManager.getInstance().getFriend(friendId);
		if (dbFriend != null) {
			friendNameText.setText(dbFriend.getFullname());
			avatarWidget.setUserId(friendId);
		} else {
			friendNameText.setText(R.string.error);
			avatarWidget.setUserId(0);
		}
	}

	private void initData() {
		Intent data = getIntent();

		// Only fields still null are filled, so a time picked in an activity result or set on an
		// earlier resume is not overwritten by the original intent's extras on the next resume.
		if (friendIds == null) {
			if (data.hasExtra("INTENT_PARAM_FRIEND_IDS")) {
				handleFriendsResult(data);
			} else {
				avatarWidget.setUserId(0);
				friendNameText.setText("");
			}
		}
		if (veldevexDate == null && data.hasExtra("INTENT_PARAM_DATE")) {
			handleTimeResult(data);
		}
		if (alarmId == null) {
			handleAlarmId(data);
		}
	}

	private void reinitData(Intent data) {
		if (data.hasExtra("INTENT_PARAM_FRIEND_IDS")) {
			handleFriendsResult(data);
		}
		if (data.hasExtra("INTENT_PARAM_DATE")) {
			handleTimeResult(data);
		}
		// A new intent without an alarm id clears any earlier alarmId, which returns the screen to
		// new-send mode.
		handleAlarmId(data);
	}

	private void setupRepositories() {
		if (alarmTonesRepository == null) {
			alarmTonesRepository = new AlarmTonesRepository(this);
		}
	}

	private void handleEditFriendClicked() {
		// Not started for a result, so chosen recipients reach this screen only through an
		// INTENT_PARAM_FRIEND_IDS extra, read in initData or reinitData.
		Intent intent = new Intent(this, SelectFriendOrGroupActivity.class);
		intent.putExtra("INTENT_PARAM_SHOW_FRIENDS", true);
		intent.putExtra("INTENT_PARAM_SHOW_GROUPS", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	private void handleEditTimeClicked() {
		// One recipient opens that friend's alarm list without a result; several recipients open a
		// free date/time picker for a result. Either way the current selection is passed in so the
		// picker starts there.
		if (friendIds != null) {
			if (friendIds.size() == 1) {
				Intent intent = new Intent(this, SelectFriendAlarmsActivity.class);
				intent.putExtra("INTENT_PARAM_FRIEND_ID", friendIds.get(0));
				if (veldevexDate != null) {
					intent.putExtra("INTENT_PARAM_DATE", veldevexDate);
					intent.putExtra("INTENT_PARAM_HOUR", veldevexHour);
					intent.putExtra("INTENT_PARAM_MINUTE", veldevexMinute);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, SelectDateTimeActivity.class);
				if (veldevexDate != null) {
					intent.putExtra("INTENT_PARAM_DATE", veldevexDate);
					intent.putExtra("INTENT_PARAM_HOUR", veldevexHour);
					intent.putExtra("INTENT_PARAM_MINUTE", veldevexMinute);
				}
				startActivityForResult(intent, REQUEST_CODE_EDIT_TIME);
			}
		} else {
			Toast.makeText(this, R.string.toast_select_recipient_first, Toast.LENGTH_LONG).show();
		}
	}

	private void handleLoadExistingAlarmsClicked() {
		Intent intent = new Intent(this, AlarmTonesActivity.class);
		intent.putExtra("INTENT_PARAM_LOAD_VELDEVEX", true);
		intent.putExtra("INTENT_PARAM_ADD_VELDEVEX ", false);
		startActivityForResult(intent, REQUEST_CODE_LOAD_VELDEVEX);
	}

	private void handleDoneClicked() {
		
		// Checks run in order: a time or an existing alarm, then 1 to 10 recipients. For example,
		// 11 recipients shows a toast and no credit check happens.
		if (veldevexDate == null && alarmId == null) {
			Toast.makeText(this, "Please enter a time for the veldevex", Toast.LENGTH_LONG).show();
		}
		else
		{
			if (friendIds != null && friendIds.size() != 0) {
				if (friendIds.size() > 10) {
					Toast.makeText(this,
							"Too many recipients. You are limited to " + String.valueOf(10) + " recipients per Veldevex Bomb",
							Toast.LENGTH_LONG).show();
				} else {
					if (alarmId != null) {
						prepareVeldevex();
					} else {
						// The credit check takes the recipient count, and its answer comes back as
						// a CreditCheckEvent.
						CreditManager.getInstance().checkCredit(friendIds.size());
					}
				}
			}
			else {
				Toast.makeText(this, "Please select a recipient to send to.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void startPurchase() {
		// Clearing the token first keeps a failed or cancelled purchase from sending a stale
		// token. Any exception, including a null service or a missing buy intent, ends in
		// handlePurchaseFailure.
		purchaseToken = null;
		String sku = "100credits";
		try {
			String developerPayload = String.valueOf(System.currentTimeMillis());

			Bundle buyIntentBundle = mService.getBuyIntent(3, "com.veldevex.androidapp", sku, "inapp",
					developerPayload);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(),
					Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		} catch (Exception e) {
			Log.e("InApp", e.toString());
			handlePurchaseFailure(null);
		}
	}

	/**
	 * Consumes one purchase token off the main thread and returns the service's response code, or
	 * null if the call threw.
	 */
	private class consumePurchaseAsyncTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... tokens) {
			Integer response = null;
			try {
				response = mService.consumePurchase(3, "com.veldevex.androidapp", tokens[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);

			// Runs on every connection, consuming all owned in-app items before a new purchase of
			// the same item can be made.
			checkPurchases();
		}
	};

	private void checkPurchases() {
		try {
			// The continuation token is null, so only the first page of owned items is read. A
			// missing list or a malformed entry jumps to the catch, leaving the remaining items
			// unconsumed.
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

			for (String purchaseData : purchaseDataList) {
				JSONObject jo = new JSONObject(purchaseData);
				String prevPurchaseToken = jo.getString("purchaseToken");
				new consumePurchaseAsyncTask().execute(prevPurchaseToken);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handlePurchaseResult(Intent data) {
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		
		// The token is parsed from the purchase JSON and consumed so the item can be bought again.
		// creditsPurchased is set only if parsing succeeds, and prepareVeldevex runs in either
		// case.
		try {
			JSONObject jo = new JSONObject(purchaseData);
			purchaseToken = jo.getString("purchaseToken");
			new consumePurchaseAsyncTask().execute(purchaseToken);
			creditsPurchased = 100;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		prepareVeldevex();
	}
	private void handlePurchaseFailure(Intent data) {
		// Resets the purchase state so sendVeldevexBomb reports no purchase.
		purchaseToken = null;
		creditsPurchased = 0;
		Toast.makeText(this, R.string.toast_iap_failed, Toast.LENGTH_LONG).show();
	}
	
	private void prepareVeldevex()
	{
		
		// With a recording, the user names it in a dialog; an empty name becomes "Temp-Veldevex",
		// and Cancel ends the flow without sending. Without a recording, alarmToneId keeps any
		// loaded tone, or null, and sending proceeds at once.
		if (recordVeldevexView.hasRecording()) {
			LayoutInflater factory = LayoutInflater.from(this);
			View view = factory.inflate(R.layout.dialog_veldevex_name, null);
			final VeldevexEditText input = (VeldevexEditText) view.findViewById(R.id.veldevex_name_text);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Send Veldevex?");
			alert.setMessage("Please give your Veldevex a name if you wish to save it.");
			alert.setView(view);
			alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String recordingName = input.getText().toString();
					if (recordingName.isEmpty()) {
						recordingName = "Temp-Veldevex";
					}
					alarmToneId = recordVeldevexView.saveAlarmTone(recordingName);
					setOrSendVeldevex();
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			alert.show();
		} else {
			setOrSendVeldevex();
		}
	}
	
	private void setOrSendVeldevex()
	{
		if (alarmId != null) {
			setVeldevexBomb();
		} else {
			sendVeldevexBomb();
		}
	}

	private void setVeldevexBomb() {

		int userId = SessionManager.getInstance().getUserId();

		// The update targets only the first recipient and carries no time, token or credits; the
		// alarm is identified by its id.
		AlarmEventDto alarmEventDto = new AlarmEventDto();
		alarmEventDto.setSenderPersonId(userId);
		alarmEventDto.setTargetPersonId(friendIds.get(0));
		alarmEventDto.setId(alarmId);

		SendManager.getInstance().sendVeldevex(alarmEventDto, alarmToneId);

		gotoEnd();
	}

	private void sendVeldevexBomb() {

		int userId = SessionManager.getInstance().getUserId();

		// Joins the date as yyyy-MM-dd with the zero-padded hour and minute; for example, hour 7
		// and minute 5 append "T07:05:00.000Z".
		String fireDate = DateFormat.format("yyyy-MM-dd", veldevexDate).toString();
		fireDate += "T";
		fireDate += String.format("%02d", veldevexHour) + ":" + String.format("%02d", veldevexMinute) + ":00" + ".000Z";

		AlarmEventDto alarmEventDto = new AlarmEventDto();
		alarmEventDto.setSenderPersonId(userId);
		alarmEventDto.setTargetPersonIds(friendIds);
		alarmEventDto.setFireDateTimeStringUTC(fireDate);
		alarmEventDto.setRepeatWeekly(false);
		
		SendManager.getInstance().sendVeldevex(alarmEventDto, alarmToneId, purchaseToken, creditsPurchased);

		gotoEnd();
	}

	private void gotoEnd() {
		gotoTimeline();
	}

	private void handleTimeResult(Intent data) {
		// A missing hour or minute defaults to 0.
		veldevexDate = (Date) data.getSerializableExtra("INTENT_PARAM_DATE");
		veldevexHour = data.getIntExtra("INTENT_PARAM_HOUR", 0);
		veldevexMinute = data.getIntExtra("INTENT_PARAM_MINUTE", 0);

		displayTime();
	}

	private void handleAlarmId(Intent data) {
		// The id is read as a long and narrowed to int when positive; 0 or an absent extra clears
		// alarmId. The passed display strings are used only when both are non-empty; otherwise the
		// details are requested instead.
		long tempId = data.getLongExtra("INTENT_PARAM_ALARM_ID", 0);
		if (tempId > 0) {
			alarmId = (int) tempId;

			String dateStr = data.getStringExtra("INTENT_PARAM_ALARM_DATE");
			String timeStr = data.getStringExtra("INTENT_PARAM_ALARM_TIME");

			if (dateStr != null && timeStr != null && !dateStr.isEmpty() && !timeStr.isEmpty()) {
				displayTime(dateStr, timeStr);
			} else {
				loadAlarmDetails(alarmId);
			}
		} else {
			alarmId = null;
		}
	}

	private void handleFriendsResult(Intent data) {
		int[] friendIdsArray = data.getIntArrayExtra("INTENT_PARAM_FRIEND_IDS");
		// The size decides the header: 0 shows "no recipients", 1 shows that friend, and more
		// shows "multiple recipients" with the avatar for user 0.
		friendIds = Ints.asList(friendIdsArray);

		switch (friendIds.size()) {
		case 0:
			avatarWidget.setUserId(0);
			friendNameText.setText(R.string.no_recipients);
			break;
		case 1:
			setFriendId(friendIds.get(0));
			break;
		default:
			avatarWidget.setUserId(0);
			friendNameText.setText(R.string.multiple_recipients);
			break;
		}
	}

	private void handleLoadVeldevex(Intent data) {
		// An absent extra gives 0: nothing is loaded, but alarmToneId still becomes 0.
		alarmToneId = data.getIntExtra("INTENT_PARAM_ALARM_TONE_ID", 0);
		if (alarmToneId > 0) {
			DBAlarmTone dbAlarmTone = alarmTonesRepository.getById(alarmToneId);
			recordVeldevexView.setLoadedAlarmTone(dbAlarmTone);
		}
	}

	private void displayTime() {
		String dayText;
		// For example, this pattern gives "Mon 3 March" followed by the four-digit year.
		SimpleDateFormat ft = new SimpleDateFormat("EEE d MMMM yyyy");
		dayText = ft.format(veldevexDate);

		String timeText = DateTimeUtils.displayTime(veldevexHour, veldevexMinute);

		displayTime(dayText, timeText);
	}

	private void displayTime(String dayText, String timeText) {
		dateText.setText(dayText);
		this.timeText.setText(timeText);
	}

	private void loadAlarmDetails(Integer alarmId) {
		// Details are requested only when exactly one recipient is known; the answer arrives
		// asynchronously as a FriendAlarmUpdatedEvent.
		if (friendIds != null && friendIds.size() == 1) {
			AlarmEventManager.getInstance().getFriendAlarm(friendIds.get(0), alarmId);
		}
	}


}
