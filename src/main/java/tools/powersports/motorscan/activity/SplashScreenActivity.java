package tools.powersports.motorscan.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import tools.powersports.motorscan.Motorscan;
import tools.powersports.motorscan.R;
import tools.powersports.motorscan.fragment.demo.BitmapCache;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.obdhd.uart.UartDriver;

/**
 * Entry screen. It requires Bluetooth hardware, then coarse location permission, then Bluetooth
 * switched on, then a UART device connector, and only then opens DiagnosticsScreenActivity.
 */
public class SplashScreenActivity extends CommonActivity {

	public static final String TAG = SplashScreenActivity.class.getName();
	private static final int REQUEST_PERMISSION_REQ_CODE = 34;


	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_activity);	
		loadDemoBitmaps();
	}



	/**
	 * Called when the activity is becoming visible to the user. 
	 * Followed by onResume() if the activity invoked by the method is to be presented to the user, 
	 * or by onStop() if the activity is being hidden. 
	 * May be called by the system multiple times, such as when an activity is stopped and restarted.
	 */
	@Override
	protected void onStart() {
		super.onStart();	

		// A null default adapter means the device has no Bluetooth, so the app can only exit.
		if(BluetoothAdapter.getDefaultAdapter() == null) {
			//Device does not support Bluetooth
			openExitWarning(R.string.error_no_bluetooth);
		}else{
			// Permission comes before the Bluetooth check. A grant continues in
			// onRequestPermissionsResult, and onStart repeats the whole chain on every restart.
			if(IsGrantedPermission()==false) {
				RequestPermission();
			}else {
				checkBluetoothEnabled();
			}
		}
	}

	/** Asks the user to turn Bluetooth on, or goes on when it is on. */
	private void checkBluetoothEnabled() {
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The outcome arrives in onActivityResult with this request code.
			startActivityForResult(turnOn, Motorscan.REQUEST_ENABLE_BT);
		}else{
			startBTCore();
		}
	}

	/** A warning that the app can't work here, whose only button exits. */
	private void openExitWarning(int messageId) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashScreenActivity.this);
		alertDialog.setTitle(getResources().getString(R.string.dlg_title_warning))
		.setMessage(getString(messageId))
		.setIcon(R.drawable.ic_error_outline_black_24dp)
		.setCancelable(false)
		.setNegativeButton(getResources().getString(R.string.dlg_btn_exit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Ends the whole process, not just this activity.
				System.exit(0);
			}
		});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	@TargetApi(23)
	private void RequestPermission(){
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_PERMISSION_REQ_CODE);
	}

	@TargetApi(23)
	private boolean IsGrantedPermission(){
		return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_REQ_CODE) {
			// Only the first entry is checked. Empty arrays, as after an interrupted request,
			// count as a denial.
			if (permissions.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
					&& grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// user has allowed this permission
				Log.i(TAG, "Permission ACCESS_COARSE_LOCATION granted");
				checkBluetoothEnabled();
			} else {
				Log.i(TAG, "Permission ACCESS_COARSE_LOCATION denied");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.dlg_title_warning));
				String str=null;
				// The rationale check picks one of two message texts for the denial dialog.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
					str=getResources().getString(R.string.dlg_permission_bluetooth_text1);
				else
					str=getResources().getString(R.string.dlg_permission_bluetooth_text2);
				// Cancelable, so dismissing it leaves the splash open without going on.
				builder.setMessage(str)
						.setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.dlg_btn_exit), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								SplashScreenActivity.this.finish();
								System.exit(0);
							}
						})
						.create().show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs whatever the result code is, so refusing to turn Bluetooth on still proceeds.
		if (requestCode == Motorscan.REQUEST_ENABLE_BT) {
			startBTCore();
		}
	}

	private void startBTCore(){
		int state = UartDriver.getInstance().getState();				
		// Already connected: no session is started, only the delay before diagnostics.
		if (state==UartDriver.UART_PROFILE_CONNECTED){ 
			startDiagnosticsScreenActivity();
		}else{
			if (UartDriver.getInstanceDeviceConnector()!=null) {
				ActiveSession.initialize(getApplicationContext());
				ActiveSession.getInstance().StartScanControl();
				startDiagnosticsScreenActivity();
			}else{				 
				// Polls every 100 ms for up to 5000 ms, about 50 ticks. The first tick that finds
				// the connector starts the session and cancels, so onFinish never runs.
				new CountDownTimer(5000, 100) {
					public void onTick(long millisUntilFinished) {	      	 
						Log.v(TAG,"onTick  Timer");
						UartDriver.getInstance();	
						if (UartDriver.getInstanceDeviceConnector()!=null) {
							ActiveSession.initialize(getApplicationContext());
							ActiveSession.getInstance().StartScanControl();
							cancel();
							startDiagnosticsScreenActivity();	
						}
					}
					public void onFinish() {
						Log.v(TAG,"onFinish Timer ");
						UartDriver.getInstance();	
						// The exit warning appears only if the connector is still missing after
						// the full 5 s.
						if (UartDriver.getInstanceDeviceConnector()==null) {
							Log.e(TAG, "Error: Is not started Device Connector or Uart Service");
							openExitWarning(R.string.error_no_uart_service);
						}
					}
				}.start();
			}
		}
	}

	private void startDiagnosticsScreenActivity(){	
		final SplashScreenActivity activity=this;
		// Waits LIFE_SPAN (1000 ms) before switching. Ticks are ignored, and finish() keeps the
		// splash off the back stack.
		new CountDownTimer(LIFE_SPAN, 1000) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				SplashScreenActivity.this.startActivity(new Intent(activity, DiagnosticsScreenActivity.class));
				SplashScreenActivity.this.finish();
			}
		}.start();
	}

	private void loadDemoBitmaps(){

		// Only the first demo image is decoded and cached, keyed by its resource id as a string.
		int resID=DemoActivity.imageResIds[0];
		Bitmap currentBitmap;
		currentBitmap = BitmapFactory.decodeResource(getResources(), resID);
		BitmapCache.getInstance().addBitmapToMemCache(String.valueOf(resID), currentBitmap);
	}

	private final static int LIFE_SPAN=1000;

}
