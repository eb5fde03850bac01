/*
 * Runs the app's single screen and drives the DakoStick download-and-upload workflow. The login
 * form, main page, web analyses view and stick download form all live in one layout, and exactly
 * one of them is made visible at a time. A user action such as sync starts the CmdExecThread
 * worker, which talks to the stick through sqkStick, copies the stick's files into private storage
 * and then hands them to a NetworkAsyncTask upload through syncFiles. The worker reports back to
 * the UI by posting runnables on handlerGui. A one-permit semaphore guards the shared fields those
 * runnables read. Screen brightness and timeout use the app's values while the activity is resumed
 * and the system's values while it is paused.
 */
package de.alravik.smart.sqk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * All dialogs and page helpers are created once in onCreate and reused for the activity's
 * lifetime, so show methods only display an existing object.
 */
public class MainActivity extends FragmentActivity {
	
	/**
	 * Of these constant switches, delDlbOnPrivateEnabled, enableStartAppView,
	 * showBuildInfoInSnrField, delOnStickEnabled and analyzeDataEnabled are read in this class and
	 * pick branches in onCreate and the stick commands.
	 */
	private final boolean dbgLogInFileEnabled = true;
	public final boolean fakeLogIn = true;
	public final boolean visibleTestButtons = false;
	public final boolean dbgLogin = false;
	private final boolean dbgStickExec = true;
	private final boolean enableDbgField = false;
	private final boolean enableStartAppView = false;
	private final boolean delDlbOnPrivateEnabled = true;
	private final boolean delOnStickEnabled = true;
	private final boolean analyzeDataEnabled = true;
	private final boolean showBuildInfoInSnrField = true;

	private final int TEXT_MAX_LINE = 8;

	/**
	 * These are static fields, so each onCreate replaces the instances reachable through the class
	 * rather than through this activity.
	 */
	public static DakoStick sqkStick = null;
	public static ComTaskCommunication comTaskCom = null;
	public static ComPort uart = null;
	public static CRC32 crc = null;
	/**
	 * A fresh NetworkAsyncTask is assigned before each execute in syncFiles and forgotPassword, so
	 * each run uses its own task object.
	 */
	public NetworkAsyncTask netTask = new NetworkAsyncTask();

	/**
	 * Has a single permit. A background caller of displaySnr, displayProgress, displayImage or
	 * appendDebugStickExec acquires it before writing a shared hand-off field. The posted UI
	 * runnable releases it after reading that field, so a second caller blocks until the first
	 * value has been shown.
	 */
	private static Semaphore semaphore = new Semaphore(1);
	private ScrollView scrollView;
	private TextView dbgText;
	public Dialog aboutDlg;
	private AlertDialog timeoutDlg = null;
	private AlertDialog brightnessDlg = null;
	private AlertDialog helpDlg = null;
	private AlertDialog connStickDlg = null;
	private AlertDialog stickFullDlg = null;
	private AlertDialog stickDlFailedDlg = null;
	private AlertDialog connectionDlg = null;
	private AlertDialog loginDlg = null;
	private AlertDialog noUserDlg = null;
	private AlertDialog noEmailDlg = null;
	private AlertDialog noPwdResetDlg = null;
	private AlertDialog pwdResetDlg = null;
	private AlertDialog uploadOkDlg = null;
	private AlertDialog uploadFailedDlg = null;
	/**
	 * Holds the formatted modification time of the APK's manifest entry, or "unknown" if reading
	 * it failed. It is shown in the serial-number field and in the about dialog.
	 */
	private String buildInfo;

	public ProgressBar mainBar;
	public ImageView imgView;

	private TextView snrText;

	public AppSettings appSettings;

	BroadcastReceiver onComplete = null;
	public String downloadedFile = null;
	public String downloadedMime = null;

	LoginForm loginForm = null;
	MainPage mainPage = null;
	WebPage webPage = null;
	StickDlForm stickDlForm = null;

	User user = new User();

	final String vFileName = "v_file.dlb";
	final String sFileName = "s_file.dlb";
	final String cFileName = "c_file.dlb";

	/**
	 * Set to true inside CmdExecThread.run, not by start(). A caller that starts the thread and
	 * immediately checks the flag may still see false.
	 */
	private boolean cmdExecThreadStarted = false;
	private CmdExecThread cmdExecThread = null;
	/**
	 * Created on the main thread in onCreate, so every runnable posted to it runs on the UI
	 * thread.
	 */
	private Handler handlerGui = null;
	/**
	 * The fields result, character, resultString, serialNumberStick and visible carry one value
	 * each from the worker thread to a posted runnable. Each is written just before the post and
	 * read inside it.
	 */
	private int result = 0;
	private char character = 0;
	private String resultString = null;
	private String serialNumberStick = null;
	/**
	 * Set by execDlPrepare and consumed by execStickDeleteFilesFetch, which then shows the
	 * download form once and clears it.
	 */
	private boolean requestStickDlForm = false;
	/**
	 * Passed to sqkStick.triggerKey. execDl_1, execDl_2 and execDl_dc set it to RC_KEY1, RC_KEY2
	 * and both keys before starting the download command.
	 */
	private byte keyValue = 0;
	/**
	 * nbrOfFiles and progressPortion set how far displayProgressStep advances the bar per copied
	 * file.
	 */
	private int nbrOfFiles = 0;
	private int progressPortion = 0;
	private int progressVal = 0;
	private boolean visible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			uart = new ComPort(this);
		} catch (IllegalArgumentException ex) {

		}
		// The shared stick helpers receive this activity before the layout is inflated. handlerGui
		// is created here on the main thread for later posts.
		crc = new CRC32();

		comTaskCom = new ComTaskCommunication(this);
		sqkStick = new DakoStick(this);
		handlerGui = new Handler();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		IntentFilter usbFil = new IntentFilter();
		usbFil.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		usbFil.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");

		usbFil.setPriority(500);

		scrollView = (ScrollView) findViewById(R.id.scroll_main);
		dbgText = (TextView) findViewById(R.id.DebugText);
		snrText = (TextView) findViewById(R.id.SnrText);

		mainBar = (ProgressBar) findViewById(R.id.progressBarMain);
		imgView = (ImageView) findViewById(R.id.imageViewMain);

		// Derives the build time from the timestamp of META-INF/MANIFEST.MF inside the installed
		// APK, formatted with the default SimpleDateFormat instance. Any failure, including a
		// missing entry making ze null, falls into the catch and yields "unknown". The archive is
		// closed as soon as the entry is looked up, before anything that can fail.
		try {
			ApplicationInfo ai;
			ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
			ZipFile zf;
			zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
			zf.close();
			long time = ze.getTime();
			SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
					.getInstance();
			buildInfo = formatter.format(new java.util.Date(time));
		} catch (Exception e) {
			buildInfo = "unknown";
		}
		// This text stays in the serial-number field until a stick serial number replaces it
		// through displaySnr.
		String versionAndBuildInfo = "APK: "
				+ getString(R.string.about_app_version_edit) + " " + buildInfo;

		// appSettings must exist before onResume applies its screen values and before any
		// brightness or timeout dialog writes to it.
		appSettings = new AppSettings();

		setupActionBar();

		// Configure view elements
		if (showBuildInfoInSnrField) {
			displaySnrDirect(versionAndBuildInfo);
		}

		// The page helpers must exist before the dialogs are built. createPwdResetDlg calls
		// loginForm.resetForm(), and showMainPage reads stickDlForm.dlBar.
		loginForm = new LoginForm(this);
		mainPage = new MainPage(this);
		webPage = new WebPage(this);
		stickDlForm = new StickDlForm(this);

		AppGlobal.setMainActivity(this);

		// Registered for DOWNLOAD_COMPLETE in onResume and unregistered in onPause, so it must be
		// non-null before the first onResume.
		onComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {
				if (downloadedFile == null) {
					return;
				}
				// Opens the file MyDownloadListener queued, in the folder it gave DownloadManager.
				File file = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS), MyDownloadListener.DOWNLOAD_FOLDER + downloadedFile);
				Intent openFile = new Intent(Intent.ACTION_VIEW);
				openFile.setDataAndType(Uri.fromFile(file), downloadedMime);
				startActivity(Intent.createChooser(openFile,
						getString(R.string.intent_file_open)));
			}
		};

		// Every dialog is built here ahead of use, because the worker thread's show methods only
		// call show() on these fields.
		createTimeOutDlg();
		createBrightnessDlg();
		createHelpDlg();
		createConnectionDlg();
		createAboutDlg();
		createLoginDlg();
		createNoPwdResetDlg();
		createNoUserDlg();
		createPwdResetDlg();
		createNoEmailDlg();
		createUploadOkDlg();
		createUploadFailedDlg();
		createConnStickDlg();
		createStickFullDlg();
		createStickDlFailedDlg();

		// Removes .dlb files left from an earlier run. syncFiles uploads every .dlb in private
		// storage, so only files copied in this session are sent.
		if (true == delDlbOnPrivateEnabled) {
			deleteAllDlbFiles();
		}

		if (false == enableStartAppView) {
			showMainPage();
		}
		// Lists all private files to the debug output through the UI-thread path, then sets the
		// status image to its inactive white picture.
		dirPrivate(true, true, null);
		displayImageDirect(false);
	}

	/**
	 * getActionBar() can return null when the theme has no action bar. The NullPointerException is
	 * caught and logged, and the overflow setup still runs.
	 */
	private void setupActionBar() {
		try {
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().show();
		} catch (NullPointerException e) {
			Log.i("Main::onCreate", "Error");
			e.printStackTrace();
		}
		forceOverflow();
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false, so
	 * the action bar shows an overflow menu even on devices with a hardware menu key. Any failure,
	 * such as the field not existing, is ignored.
	 */
	private void forceOverflow() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			// presumably, not relevant
		}
	}

	private void createConnectionDlg() {
		AlertDialog.Builder conDlgBuilder = new AlertDialog.Builder(this);
		conDlgBuilder.setTitle(R.string.dlg_connection_title);
		conDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		conDlgBuilder.setMessage(R.string.dlg_connection_msg);
		conDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		connectionDlg = conDlgBuilder.create();

	}

	private void createAboutDlg() {
		AlertDialog.Builder aboutDlgBuilder = new AlertDialog.Builder(this);
		// Get the layout inflater
		View aboutLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.about_layout, null);
		// Set up the dialog
		final DialogInterface.OnClickListener onListenAbout = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface d, int which) {
				// Dismisses through the aboutDlg field rather than d. This works because the
				// listener only runs after aboutDlg is assigned below.
				aboutDlg.dismiss();
			}
		};
		aboutDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		aboutDlgBuilder.setTitle(getResources().getString(
				R.string.app_action_about));
		aboutDlgBuilder.setPositiveButton(R.string.app_battery_brightness_ok,
				onListenAbout);
		// The about dialog shows only the build timestamp computed in onCreate, so createAboutDlg
		// must run after buildInfo is set.
		String version = buildInfo;
		((TextView) aboutLayout.findViewById(R.id.about_build_edit))
				.setText(version);
		((TextView) aboutLayout.findViewById(R.id.about_mail_edit))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each contact link closes the about dialog first and then offers a
						// chooser. Here it is a plain-text mail to the address from resources with
						// subject "SQK".
						aboutDlg.dismiss();
						// Open App mail
						Intent openMail = new Intent(Intent.ACTION_SEND);
						openMail.setType("text/plain");
						openMail.putExtra(Intent.EXTRA_EMAIL,
								new String[] { getResources().getString(
										R.string.about_app_mail_edit) });
						openMail.putExtra(Intent.EXTRA_SUBJECT, "SQK");
						Intent chooserIntent = Intent.createChooser(openMail,
								getResources().getString(
										R.string.about_app_open_mail));
						startActivity(chooserIntent);
					}
				});
		((TextView) aboutLayout.findViewById(R.id.about_web_edit))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						aboutDlg.dismiss();
						// Open App web page
						Intent openUrl = new Intent(Intent.ACTION_VIEW);
						openUrl.setData(Uri.parse(getResources().getString(
								R.string.about_app_web_edit)));
						Intent chooserIntent = Intent.createChooser(openUrl,
								getResources().getString(
										R.string.about_app_open_url));
						startActivity(chooserIntent);
					}
				});

		((TextView) aboutLayout.findViewById(R.id.about_phone_edit))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						aboutDlg.dismiss();
						// Open App phone page
						Intent openPhone = new Intent(Intent.ACTION_DIAL);
						// The dial intent only pre-fills the number with a tel: URI; the user
						// still has to place the call.
						openPhone.setData(Uri.parse("tel:"
								+ getResources().getString(
										R.string.about_app_phone_dial)));
						Intent chooserIntent = Intent.createChooser(openPhone,
								getResources().getString(
										R.string.about_app_open_phone));
						startActivity(chooserIntent);
					}
				});
		((TextView) aboutLayout.findViewById(R.id.about_street_edit))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						aboutDlg.dismiss();
						// Open App maps
						Intent openUrl = new Intent(Intent.ACTION_VIEW);
						openUrl.setData(Uri
								.parse("https://www.google.de/maps/place/Example+Company/@0.0000000,0.0000000,15z"));
						Intent chooserIntent = Intent.createChooser(openUrl,
								getResources().getString(
										R.string.about_app_open_url));
						startActivity(chooserIntent);
					}
				});
		aboutDlgBuilder.setView(aboutLayout);
		aboutDlg = aboutDlgBuilder.create();
	}

	private void createLoginDlg() {
		AlertDialog.Builder loginDlgBuilder = new AlertDialog.Builder(this);
		loginDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		loginDlgBuilder.setTitle(getResources().getString(
				R.string.app_action_error));
		loginDlgBuilder.setMessage(R.string.dlg_login_msg);
		loginDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		loginDlg = loginDlgBuilder.create();
	}

	private void createNoPwdResetDlg() {
		AlertDialog.Builder noPwdResetDlgBuilder = new AlertDialog.Builder(this);
		noPwdResetDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		noPwdResetDlgBuilder.setTitle(getResources().getString(
				R.string.app_action_error));
		noPwdResetDlgBuilder.setMessage(R.string.dlg_login_no_pwd_reset);
		noPwdResetDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		noPwdResetDlg = noPwdResetDlgBuilder.create();
	}

	private void createPwdResetDlg() {
		// This resets the login form once, at dialog construction in onCreate, not each time the
		// dialog is shown.
		loginForm.resetForm();
		AlertDialog.Builder pwdResetDlgBuilder = new AlertDialog.Builder(this);
		pwdResetDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		pwdResetDlgBuilder.setTitle(getResources().getString(
				R.string.app_action_success));
		pwdResetDlgBuilder.setMessage(R.string.dlg_login_pwd_reset);
		pwdResetDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		pwdResetDlg = pwdResetDlgBuilder.create();
	}

	private void createNoUserDlg() {
		AlertDialog.Builder noUserDlgBuilder = new AlertDialog.Builder(this);
		noUserDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		noUserDlgBuilder.setTitle(getResources().getString(
				R.string.app_action_error));
		noUserDlgBuilder.setMessage(R.string.dlg_login_no_user);
		noUserDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		noUserDlg = noUserDlgBuilder.create();
	}

	private void createNoEmailDlg() {
		AlertDialog.Builder noEmailDlgBuilder = new AlertDialog.Builder(this);
		noEmailDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		noEmailDlgBuilder.setTitle(getResources().getString(
				R.string.app_action_error));
		noEmailDlgBuilder.setMessage(R.string.dlg_login_no_mail);
		noEmailDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		noEmailDlg = noEmailDlgBuilder.create();
	}

	private void createUploadOkDlg() {
		AlertDialog.Builder uploadOkDlgBuilder = new AlertDialog.Builder(this);
		uploadOkDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		uploadOkDlgBuilder.setTitle(getResources().getString(
				R.string.app_action_success));
		uploadOkDlgBuilder.setMessage(R.string.dlg_upload_ok);
		uploadOkDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming a successful upload switches straight to the web analyses
						// view.
						showAnalyses();
					}
				});
		uploadOkDlg = uploadOkDlgBuilder.create();
	}

	private void createUploadFailedDlg() {
		AlertDialog.Builder uploadFailedDlgBuilder = new AlertDialog.Builder(
				this);
		uploadFailedDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		uploadFailedDlgBuilder.setTitle(getResources().getString(
				R.string.app_action_error));
		uploadFailedDlgBuilder.setMessage(R.string.dlg_upload_failed);
		uploadFailedDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		uploadFailedDlg = uploadFailedDlgBuilder.create();
	}

	private void createHelpDlg() {
		AlertDialog.Builder helpDlgBuilder = new AlertDialog.Builder(this);
		// Get the layout inflater
		View helpLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.help_layout, null);
		// Set up the dialog
		helpDlgBuilder.setTitle(R.string.dlg_help_title);
		helpDlgBuilder.setIcon(R.drawable.ic_help_outline_white_24dp);
		helpDlgBuilder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		helpDlgBuilder.setView(helpLayout);
		helpDlg = helpDlgBuilder.create();
	}

	private void createTimeOutDlg() {
		AlertDialog.Builder timeoutDlgBuilder = new AlertDialog.Builder(this);
		// Get the layout inflater
		View timeoutLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.battery_timeout, null);
		// Set up the dialog
		final DialogInterface.OnClickListener onListenTimeout = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface d, int which) {
				timeoutDlg.dismiss();
			}
		};
		timeoutDlgBuilder.setTitle(R.string.dlg_timeout_title);
		timeoutDlgBuilder.setIcon(R.drawable.ic_timelapse_white_24dp);
		RadioGroup radioGroup = (RadioGroup) timeoutLayout
				.findViewById(R.id.buttonGroup);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The new timeout is applied as soon as a radio button is checked; the OK
						// button only dismisses. Values are in milliseconds, so button300s gives
						// 300000 ms, which is 5 minutes, and button6000s gives 6000000 ms, which
						// is 6000 s.
						switch (checkedId) {
						case R.id.button15s:
							setScreenTimeout(15000);
							break;
						case R.id.button30s:
							setScreenTimeout(30000);
							break;
						case R.id.button60s:
							setScreenTimeout(60000);
							break;
						case R.id.button120s:
							setScreenTimeout(120000);
							break;
						case R.id.button300s:
							setScreenTimeout(300000);
							break;
						case R.id.button6000s:
							setScreenTimeout(6000000);
							break;
						default:
							break;
						}
					}
				});
		timeoutDlgBuilder.setPositiveButton(R.string.app_battery_brightness_ok,
				onListenTimeout);

		timeoutDlgBuilder.setView(timeoutLayout);
		timeoutDlg = timeoutDlgBuilder.create();
	}

	private void createBrightnessDlg() {
		AlertDialog.Builder brightnessDlgBuilder = new AlertDialog.Builder(this);
		// Get the layout inflater
		View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.battery_brightness, null);
		// Set up the dialog
		final DialogInterface.OnClickListener onListen = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface d, int which) {
				brightnessDlg.dismiss();
			}
		};
		brightnessDlgBuilder.setTitle(R.string.dlg_brightness_title);
		brightnessDlgBuilder
				.setIcon(R.drawable.ic_brightness_medium_white_24dp);
		brightnessDlgBuilder.setPositiveButton(
				R.string.app_battery_brightness_ok, onListen);
		brightnessDlgBuilder.setView(layout);
		brightnessDlg = brightnessDlgBuilder.create();
		final SeekBar seekBar = (SeekBar) layout
				.findViewById(R.id.battery_brightness_slider);
		// Every progress change, including the programmatic setProgress in showBrightness, forces
		// manual brightness mode and writes the slider value as the system brightness.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setScreenBrightness(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * A negative brightness skips the whole method, so neither the mode nor the level changes.
	 * Any mode other than manual or automatic is written and stored as automatic. The level is
	 * clamped to 0..255, so 300 becomes 255. The values are stored in appSettings before being
	 * written to the system settings.
	 */
	private void setScreenBrightness(int mode, int brightness) {
		if (brightness > -1) {
			switch (mode) {
			case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				break;
			case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				break;
			default:
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				mode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
				break;
			}
			if (brightness < 0) {
				brightness = 0;
			}
			if (brightness > 255) {
				brightness = 255;
			}
			appSettings.screenBrightnessMode = mode;
			appSettings.screenBrightness = brightness;
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, brightness);
		}
	}

	/**
	 * A negative timeout leaves both appSettings and the system setting unchanged. Otherwise the
	 * value in milliseconds is stored and applied.
	 */
	private void setScreenTimeout(int screenOffTimeout) {
		if (screenOffTimeout > -1) {
			appSettings.screenOffTimeout = screenOffTimeout;
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout);
		}
	}

	/**
	 * May be called off the UI thread, so the whole result dialog is built and shown inside
	 * runOnUiThread. A new dialog is built for every call.
	 */
	public void jsLoggedIn(final boolean loggedIn) {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder aBuilder = new AlertDialog.Builder(
						MainActivity.this);
				if (loggedIn) {
					// On success the user is marked logged in and returned to the main page before
					// the welcome dialog, which names user.userName.
					user.loggedIn = true;
					showMainPage();
					aBuilder.setTitle(R.string.dlg_login_success_title);
					aBuilder.setIcon(R.drawable.ic_vpn_key_white_24dp);
					aBuilder.setMessage(getString(
							R.string.dlg_login_success_msg_new, user.userName));
				} else {
					user.loggedIn = false;
					// the refused user is the one typed in the login form
					String refused = ((EditText) findViewById(R.id.edit_username)).getText().toString();
					aBuilder.setTitle(R.string.dlg_login_error_title);
					aBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
					aBuilder.setMessage(getString(
							R.string.dlg_login_error_msg, refused));
					appendDebug("login for user: " + refused + " failed"
							+ "\n");
				}
				aBuilder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog aDlg = aBuilder.create();
				aDlg.show();
			}
		});
	}

	/**
	 * On success this captures company, user name, password and the save-password checkbox from
	 * the login form. It also stamps user.appDate in dd.MM.yyyy HH:mm:ss format. In both cases it
	 * stores the login state with user.save. It then either submits the credentials into the web
	 * page or shows the failure dialog through jsLoggedIn(false).
	 */
	public void loggedIn(boolean logged) {

		if (logged == true) {
			EditText editUser = (EditText) findViewById(R.id.edit_username);
			EditText editPassword = (EditText) findViewById(R.id.edit_password);
			EditText editFirm = (EditText) findViewById(R.id.edit_company);
			CheckBox checkPwd = (CheckBox) findViewById(R.id.check_save_pwd);

			user.firm = editFirm.getText().toString();
			user.userName = editUser.getText().toString();

			Date eDate = new Date();
			String _appDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
					.format(eDate);
			user.appDate = _appDate;
			Log.i("appDate", _appDate);

			user.savePassword = checkPwd.isChecked();
			user.password = editPassword.getText().toString();

		}

		user.loggedIn = logged;
		user.save(this);
		if (logged == true) {
			fillInWebLogin();
		} else {
			jsLoggedIn(false);
		}
	}

	/**
	 * Upload results arrive from the network task, so both result dialogs are shown through
	 * runOnUiThread.
	 */
	public void showUploadOk() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uploadOkDlg.show();
			}
		});
	}

	public void showUploadFailed() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uploadFailedDlg.show();
			}
		});
	}

	/**
	 * Re-enables the main buttons and collects the names of private files whose names contain
	 * ".dlb". This match is case-sensitive, unlike deleteAllDlbFiles. It then starts a new upload
	 * task with the user's company, name and password. With showDbg false, dirPrivate writes
	 * nothing to the debug output here.
	 */
	public void syncFiles() {
		mainPage.enableMainButtons();
		netTask = new NetworkAsyncTask();
		netTask.setMainActivity(this);
		ArrayList<String> sList = new ArrayList<String>();

		File[] files = dirPrivate(false, false, ".dlb");
		for (int i = 0; i < files.length; i++) {
			sList.add(files[i].getName());
		}
		netTask.transferFiles(user.firm, user.userName, user.password, sList);
		netTask.execute();

	}

	/**
	 * Acts on the WebView's current URL. On the login page it injects jQuery that fills company,
	 * user and password and clicks the login button. On the quickcontrol default page it clicks
	 * logout. On any other page it reloads. It runs on the UI thread because WebView calls must be
	 * made there.
	 */
	public void fillInWebLogin() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("currentPage:",
						((WebView) findViewById(R.id.webview)).getUrl());
				if (((WebView) findViewById(R.id.webview)).getUrl().contains(
						"login/login.aspx")) {
					((WebView) findViewById(R.id.webview))
							.loadUrl("javascript:var FunctionOne = function () { "
									+ "$('#TextLogin').val('"
									+ escapeJs(user.userName)
									+ "');"
									+ "$('#TextFirm').val('"
									+ escapeJs(user.firm)
									+ "');"
									+ "$('#InputPassword').val('"
									+ escapeJs(user.password)
									+ "');$('#btnLogin').click();};FunctionOne();");
				} else if (((WebView) findViewById(R.id.webview)).getUrl()
						.contains("quickcontrol/default.aspx")) {
					((WebView) findViewById(R.id.webview))
							.loadUrl("javascript:var FunctionOne = function () { "
									+ "$('#spLogout').click();"
									+ "};FunctionOne();");

				} else {
					webPage.reload();
				}

			}
		});
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Hides the page's logout control and its upload container by injecting jQuery into the loaded
	 * page.
	 */
	public void hideWebButtons() {
		((WebView) findViewById(R.id.webview))
				.loadUrl("javascript:var FunctionOne = function () { "
						+ "$('#spLogout').hide();"
						+ "$('#uploadifive-Container_Upload').hide();"
						+ "};FunctionOne();");
	}

	/**
	 * Each request uses a new task that sends company, user name and mail address for a password
	 * reset.
	 */
	public void forgotPassword(String _firm, String _user, String mailAddr) {
		netTask = new NetworkAsyncTask();
		netTask.setMainActivity(this);
		netTask.sendPwd(_firm, _user, mailAddr);
		netTask.execute();
	}

	/**
	 * These warning and password-reset results can come from background work, so each is shown
	 * through runOnUiThread.
	 */
	public void showLoginWarning() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loginDlg.show();
			}
		});
	}

	public void showNoUserWarning() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				noUserDlg.show();
			}
		});
	}

	public void showNoEmailWarning() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				noEmailDlg.show();
			}
		});
	}

	public void showNoPwdReset() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				noPwdResetDlg.show();
			}
		});
	}

	public void showPwdReset() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pwdResetDlg.show();
			}
		});
	}

	@Override
	protected void onStart() {
		Log.i("onStart", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause keeps the receiver registered only while
		// the activity is in the foreground.
		registerReceiver(onComplete, new IntentFilter(
				"android.intent.action.DOWNLOAD_COMPLETE"));
		Log.i("onResume", "onResume");
		// Loads the saved settings and applies the app's own timeout and brightness while the
		// activity is visible.
		appSettings.readAppSettings(this);
		setScreenTimeout(appSettings.screenOffTimeout);
		setScreenBrightness(appSettings.screenBrightnessMode,
				appSettings.screenBrightness);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i("onPause", "onPause");
		unregisterReceiver(onComplete);
		// Saves the app's values, then writes back the system timeout and brightness held in
		// appSettings, so other apps see the system's own settings.
		appSettings.saveAppSettings(this);
		setScreenTimeout(appSettings.systemScreenOffTimeout);
		setScreenBrightness(appSettings.systemScreenBrightnessMode,
				appSettings.systemScreenBrightness);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("onStop", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("onDestroy", "onDestroy");
		// The stick worker holds this activity: it ends after its current command.
		if (cmdExecThread != null) {
			cmdExecThread.exitThread();
			cmdExecThread.resumeThread();
		}
		super.onDestroy();
	}

	/**
	 * Instance save and restore stuff
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Back is always consumed and never closes the activity. On the login form with its login
	 * button hidden, it clicks the forgotten-password button. From any other state it returns to
	 * the main page.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (findViewById(R.id.scroll_login).getVisibility() != View.GONE) {
				if (findViewById(R.id.button_login).getVisibility() == View.GONE) {
					Button pwd_forgot = (Button) findViewById(R.id.button_pwd_forget);
					pwd_forgot.performClick();
				} else {
					if ((findViewById(R.id.webLayout).getVisibility() == View.GONE)
							&& (findViewById(R.id.scroll_login).getVisibility() == View.GONE)) {
						return super.onKeyDown(keyCode, event);
					} else {
						showMainPage();
					}
				}
			} else {
				showMainPage();
			}
			res = true;
			break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.toolbar_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Uses reflection to call MenuBuilder's hidden setOptionalIconsVisible(true) so overflow
		// items show their icons. If the method is missing or fails, it is logged and the menu
		// opens without icons.
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (NoSuchMethodException e) {
					Log.i("Main::menuOpened", "Error");
					e.printStackTrace();
				} catch (Exception e) {
					Log.i("Main::menuOpened", "Error");
					e.printStackTrace();
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button opens a popup with the same toolbar menu. Its clicks are routed back
		// into this method, and onMenuOpened is called on it so the popup also shows icons.
		case android.R.id.home:
			PopupMenu popupMenu = new PopupMenu(this,
					findViewById(item.getItemId()));

			popupMenu.getMenuInflater().inflate(R.menu.toolbar_menu,
					popupMenu.getMenu());

			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							onOptionsItemSelected(item);
							return true;
						}
					});
			onMenuOpened(Window.FEATURE_ACTION_BAR, popupMenu.getMenu());
			popupMenu.show();

			break;
		case R.id.action_home:

			showMainPage();
			break;

		case R.id.action_login:

			showLoginForm();
			break;

		// Sync and view both require a logged-in user; otherwise the main page's login alert is
		// shown instead.
		case R.id.action_sync:

			if (user.loggedIn == false) {
				mainPage.loginAlert.show();
			} else {
				execDlPrepare();
			}
			break;

		case R.id.action_view:

			if (user.loggedIn == false) {
				mainPage.loginAlert.show();
			} else {
				showAnalyses();
			}
			break;

		case R.id.action_portrait_top:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.action_portrait_bottom:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case R.id.action_landscape_left:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case R.id.action_landscape_right:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case R.id.action_display_auto:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;

		case R.id.action_battery_brightness:
			showBrightness();
			break;
		case R.id.action_battery_timeout:
			showTimeout();
			break;
		case R.id.action_about:
			showAbout();
			break;
		}

		// Returns true for every item, including unknown ids, so no item is passed on to the
		// superclass.
		return true;
	}

	public void showAnalyses() {
		hideAllForms();
		webPage.reload();
		findViewById(R.id.webLayout).setVisibility(View.VISIBLE);
	}

	public void showLoginForm() {
		hideAllForms();
		findViewById(R.id.scroll_login).setVisibility(View.VISIBLE);
		((ScrollView) findViewById(R.id.scroll_login)).scrollTo(0, 0);
	}

	/**
	 * Hides all four page containers. Each show method calls this first so exactly one page ends
	 * up visible.
	 */
	public void hideAllForms() {
		findViewById(R.id.webLayout).setVisibility(View.GONE);
		findViewById(R.id.scroll_main).setVisibility(View.GONE);
		findViewById(R.id.scroll_login).setVisibility(View.GONE);
		findViewById(R.id.scroll_stick_dl).setVisibility(View.GONE);
	}

	public void showMainPage() {
		hideAllForms();
		// The main bar copies its progress from the download form's bar, and showStickDlForm
		// copies it back. This keeps both bars at the same value when switching pages.
		mainBar.setProgress(stickDlForm.dlBar.getProgress());
		findViewById(R.id.scroll_main).setVisibility(View.VISIBLE);
		((ScrollView) findViewById(R.id.scroll_main)).scrollTo(0, 0);
	}

	/**
	 * Called from the worker thread after a directory check, so the page switch is posted to the
	 * UI thread.
	 */
	public void showStickDlForm() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideAllForms();
				stickDlForm.dlBar.setProgress(mainBar.getProgress());
				findViewById(R.id.scroll_stick_dl).setVisibility(View.VISIBLE);
				((ScrollView) findViewById(R.id.scroll_stick_dl)).scrollTo(0, 0);
			}
		});
	}

	public void showConnectionDlg() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connectionDlg.show();
			}
		});
	}

	private void showAbout() {
		aboutDlg.show();
	}

	private void showHelp() {
		helpDlg.show();
	}

	/**
	 * The seek bar is looked up after show(), because the AlertDialog installs its content only
	 * when first shown. Setting the progress triggers the listener, which reapplies the stored
	 * brightness in manual mode.
	 */
	private void showBrightness() {
		brightnessDlg.show();
		((SeekBar) (brightnessDlg.findViewById(R.id.battery_brightness_slider)))
				.setProgress(appSettings.screenBrightness);
	}

	/**
	 * Checks the radio button matching the stored timeout, which fires the listener and reapplies
	 * the same value. A timeout not in the list leaves the earlier selection unchanged.
	 */
	private void showTimeout() {
		timeoutDlg.show();
		switch (appSettings.screenOffTimeout) {
		case 15000:
			((RadioButton) (timeoutDlg.findViewById(R.id.button15s)))
					.setChecked(true);
			break;
		case 30000:
			((RadioButton) (timeoutDlg.findViewById(R.id.button30s)))
					.setChecked(true);
			break;
		case 60000:
			((RadioButton) (timeoutDlg.findViewById(R.id.button60s)))
					.setChecked(true);
			break;
		case 120000:
			((RadioButton) (timeoutDlg.findViewById(R.id.button120s)))
					.setChecked(true);
			break;
		case 300000:
			((RadioButton) (timeoutDlg.findViewById(R.id.button300s)))
					.setChecked(true);
			break;
		case 6000000:
			((RadioButton) (timeoutDlg.findViewById(R.id.button6000s)))
					.setChecked(true);
			break;
		}
	}

	/**
	 * Disables the main buttons and marks that a later delete command should open the download
	 * form. It then runs the prepare command, starting the worker on first use. setCmdSelector
	 * blocks the calling thread for about 100 ms before waking the worker.
	 */
	public void execDlPrepare() {
		mainPage.disableMainButtons();
		requestStickDlForm = true;
		if (false == cmdExecThreadStarted) {
			cmdExecThread = new CmdExecThread();
			cmdExecThread.start();
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorPrepareFetch);
		} else {
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorPrepareFetch);
		}
	}

	/**
	 * Returns to the main page so the progress bar and blinking image are visible. It then runs
	 * the download command with RC_KEY1; execDl_2 and execDl_dc differ only in the key value.
	 */
	public void execDl_1() {
		hideAllForms();
		showMainPage();
		mainPage.disableMainButtons();
		keyValue = sqkStick.RC_KEY1;
		if (false == cmdExecThreadStarted) {
			cmdExecThread = new CmdExecThread();
			cmdExecThread.start();
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDownloadFetch);
		} else {
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDownloadFetch);
		}
	}

	public void execDl_2() {
		hideAllForms();
		showMainPage();
		mainPage.disableMainButtons();
		keyValue = sqkStick.RC_KEY2;
		if (false == cmdExecThreadStarted) {
			cmdExecThread = new CmdExecThread();
			cmdExecThread.start();
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDownloadFetch);
		} else {
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDownloadFetch);
		}
	}

	public void execDl_dc() {
		hideAllForms();
		showMainPage();
		mainPage.disableMainButtons();
		keyValue = (byte) (sqkStick.RC_KEY1 + sqkStick.RC_KEY2);
		if (false == cmdExecThreadStarted) {
			cmdExecThread = new CmdExecThread();
			cmdExecThread.start();
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDownloadFetch);
		} else {
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDownloadFetch);
		}
	}

	/**
	 * Makes two passes over the private directory: the first counts matches to size the array, the
	 * second fills it. The filter is a case-sensitive substring, so ".dlb" matches both a.dlb and
	 * a.dlb.old, and null keeps every file. With showDbg set, every name is logged, filtered or
	 * not. direct picks the UI-thread output over the worker-thread output.
	 */
	private File[] dirPrivate(boolean direct, boolean showDbg, String displfilter) {
		File dir = getFilesDir();
		File[] files = dir.listFiles();

		int foundCnt = 0;

		if (true == showDbg) {
			if (false == direct) {
				appendDebugStickExec("DIR:" + dir.getPath() + "\n");
			} else {
				appendDebugDirect("DIR:" + dir.getPath() + "\n");
			}
		}

		for (int i = 0; i < files.length; i++) {
			if (null != displfilter) {
				if (true == files[i].getName().contains(displfilter)) {
					foundCnt++;
				}
			} else {
				foundCnt++;
			}
		}

		File[] outFiles = new File[foundCnt];
		int y = 0;

		for (int i = 0; i < files.length; i++) {
			if (true == showDbg) {
				if (false == direct) {
					appendDebugStickExec(files[i].getName() + "\n");
				} else {
					appendDebugDirect(files[i].getName() + "\n");
				}
			}
			if (null != displfilter) {
				if (true == files[i].getName().contains(displfilter)) {
					outFiles[y] = files[i];
					y++;
				}
			} else {
				outFiles[y] = files[i];
				y++;
			}
		}

		if (true == showDbg) {
			if (false == direct) {
				appendDebugStickExec("\n");
			} else {
				appendDebugDirect("\n");
			}
		}

		return outFiles;
	}

	/**
	 * Overwrites the named private file with its own name plus a newline. It returns 0 on success,
	 * -1 if the file cannot be opened and -2 if writing fails.
	 */
	private int writeFile(String fileName) {
		int error = 0;

		try {
			FileOutputStream fos = openFileOutput(fileName,
					Context.MODE_PRIVATE);
			fos.write((fileName + "\n").getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			appendDebug(String.format("can't open %s for output\n", fileName));
			error = -1;
		} catch (IOException e) {
			e.printStackTrace();
			appendDebug(String.format("failed to write into %s\n", fileName));
			error = -2;
		}

		return error;
	}

	/**
	 * Deletes every private file whose lower-cased name contains ".dlb". The result is set per
	 * file, so it reflects only the last listed file. It is -1 for an empty directory, 0 if the
	 * last file was a deleted .dlb, and -2 otherwise. For example, [a.dlb, b.txt] gives -2.
	 */
	public int deleteAllDlbFiles() {
		int error = -1;

		File dir = getFilesDir();
		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++) {
			error = -2;
			if (true == files[i].getName().toLowerCase().contains(".dlb")) {
				if (true == files[i].delete()) {
					error = 0;
				}
			}
		}

		return error;
	}

	/**
	 * Returns 0 if the file in private storage was deleted, and -1 if it did not exist or could
	 * not be deleted.
	 */
	private int deleteFileByName(String fileName) {
		int error = -1;
		File dir = getFilesDir();
		File file = new File(dir, fileName);
		if (true == file.delete()) {
			error = 0;
		}
		return error;
	}

	/**
	 * Prints the persistent debugdata log between star lines and then deletes it, so the next
	 * appendDebug starts a new file. A missing file yields only the two star lines.
	 */
	private void catDebugFile() {
		appendDebugDirect("********\n");
		List<String> mStrings = new ArrayList<String>();
		String line;
		try {
			FileInputStream fis = openFileInput("debugdata");

			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);

			while ((line = bufferedReader.readLine()) != null) {
				mStrings.add(line);
			}
			fis.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < mStrings.size(); i++) {
			appendDebugDirect(mStrings.get(i) + "\n");
		}
		appendDebugDirect("********\n");
		deleteFileByName("debugdata");
	}

	/**
	 * Dumps the saved debug log first, then runs the same prepare command as execDlPrepare without
	 * setting requestStickDlForm.
	 */
	public void execTest() {
		catDebugFile();
		appendDebug("we are in the test mode\n");
		if (false == cmdExecThreadStarted) {
			cmdExecThread = new CmdExecThread();
			cmdExecThread.start();
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorPrepareFetch);
		} else {
			cmdExecThread.setCmdSelector(cmdExecThread.eSelectorPrepareFetch);
		}

	}

	public void clearDebug() {
		dbgText.setText("");
		// Scrolls to just below the cleared text, using its height plus 30 pixels.
		scrollView.smoothScrollTo(0, dbgText.getHeight() + 30);
	}

	/**
	 * Appends the text to the debugdata file in private storage, creating it if needed and opening
	 * it in append mode, then passes it to the on-screen output. The file survives restarts until
	 * catDebugFile deletes it, and it is not touched by deleteAllDlbFiles.
	 */
	void appendDebug(String data) {

		File dir = getFilesDir();
		File file = new File(dir.getPath() + "/debugdata");

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file, true);
			OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
			writer.append(data);
			writer.flush();
			writer.close();
			fileOutputStream.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		appendDebugDirect(data);

	}

	/**
	 * Worker-thread variant of the debug output. The semaphore keeps resultString from being
	 * overwritten before the posted runnable has read it.
	 */
	public void appendDebugStickExec(String data) {

		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		resultString = data;
		handlerGui.post(new Runnable() {
			@Override
			public void run() {
				appendDebugDirect(resultString);
				semaphore.release();
			}
		});

	}

	/**
	 * Appends to the main page's DebugText, keeps its last TEXT_MAX_LINE lines (an unfinished last
	 * line counts as one) and scrolls to it.
	 */
	public void appendDebugDirect(String data) {
		String text = dbgText.getText().toString() + data;
		int from = text.endsWith("\n") ? text.length() - 1 : text.length();
		for (int i = 0; i < TEXT_MAX_LINE && from >= 0; i++) {
			from = text.lastIndexOf('\n', from - 1);
		}
		dbgText.setText(text.substring(from + 1));
		scrollView.smoothScrollTo(0, dbgText.getBottom());
	}

	/**
	 * Single worker that runs one stick command per wake-up. It waits while paused, and
	 * setCmdSelector stores a selector and notifies it. Each command except RS232 reception sets
	 * the thread back to paused after running once.
	 */
	private class CmdExecThread extends Thread {
		private boolean threadPaused = true;
		private int cmdSelector = 0;

		public final int eSelectorRs232Reception = 0;
		public final int eSelectorSnrFetch = 1;
		public final int eSelectorPrepareFetch = 2;
		public final int eSelectorDownloadFetch = 3;
		public final int eSelectorDelFilesFetch = 4;
		public final int eSelectorDLAnalyzeFiles = 5;

		CmdExecThread() {
		}

		/**
		 * wait() needs the monitor, hence the synchronized block. Any notify simply unpauses the
		 * thread and loops to run the current selector. Reception repeats as long as
		 * execRs232Receiver returns 0, which it always does. The 10 ms sleep paces each loop pass.
		 */
		public void run() {
			cmdExecThreadStarted = true;
			while (true == cmdExecThreadStarted) {
				if (true == threadPaused) {
					synchronized (this) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
						threadPaused = false;
						continue;
					}
				} else {

					switch (cmdSelector) {
					case eSelectorRs232Reception:
						if (execRs232Receiver() != 0) {
							threadPaused = true;
						}
						break;
					case eSelectorSnrFetch:
						execStickSnrFetch();
						threadPaused = true;
						break;
					case eSelectorPrepareFetch:
						execStickPrepareFetch();
						threadPaused = true;
						break;
					case eSelectorDownloadFetch:
						execStickDownloadFetch();
						threadPaused = true;
						break;
					case eSelectorDelFilesFetch:
						execStickDeleteFilesFetch();
						threadPaused = true;
						break;
					case eSelectorDLAnalyzeFiles:
						execStickDlAnalyzeFiles();
						threadPaused = true;
						break;
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Only clears the loop flag. A thread parked in wait() stays there until the next notify.
		 */
		public void exitThread() {
			cmdExecThreadStarted = false;
		}

		public synchronized void resumeThread() {
			notify();
		}

		public void pauseThread() {
			threadPaused = true;
		}

		/**
		 * Pauses, swaps the selector, then sleeps 100 ms on the calling thread before notify. This
		 * gives a freshly started thread time to reach wait() before being woken.
		 */
		public void setCmdSelector(int selector) {
			pauseThread();
			cmdSelector = selector;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			resumeThread();
		}

		/**
		 * A negative readByte means no byte was read, so the thread sleeps 100 ms. Otherwise the
		 * byte is posted to the debug output as a character.
		 */
		private int execRs232Receiver() {
			int res = uart.readByte();
			if (res < 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				character = (char) res;
				handlerGui.post(new Runnable() {
					@Override
					public void run() {
						char c = character;
						appendDebugDirect(String.valueOf(c));
					}
				});
			}
			return 0;
		}

		/**
		 * Always returns 1. On success the stick's serial number is shown, and on failure only the
		 * result code is logged.
		 */
		private int execStickSnrFetch() {
			serialNumberStick = null;
			int res = sqkStick.getSerialNumberFromStick();

			appendDebugStickExec(String.format("getSerialNumberFromStick()=%d\n", res));
			if (res == 0) {
				displaySnr(sqkStick.getSerialNumber());
			}
			return 1; // valid command
		}

		/**
		 * Resets the stick and pauses 1 s, then reads the serial number, making up to three
		 * attempts. The pre-increment stops after the third failure, when errCnt reaches 3. It
		 * then reads the flash directory, raising progress to 5, 10 and 20. Entries left on the
		 * stick lead to the stick-full question; an empty stick opens the download form. Any
		 * failure shows the connection dialog and returns -1. run ignores the return value.
		 */
		private int execStickPrepareFetch() {
			serialNumberStick = null;

			int res = sqkStick.triggerReset();
			int errCnt = 0;
			if (res == 0) {
				appendDebugStickExec(String.format("triggerReset()=%d\n", res));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			} else {
				showConnStickDlg();
				return -1; // invalid command
			}
			displayProgress(5);
			errCnt = 0;
			do {
				res = sqkStick.getSerialNumberFromStick();
			} while ((res != 0) && (++errCnt < 3));

			appendDebugStickExec(String.format("getSerialNumberFromStick()=%d\n", res));
			if (res == 0) {
				displaySnr(sqkStick.getSerialNumber());
			} else {
				showConnStickDlg();
				return -1; // invalid command
			}
			displayProgress(10);
			res = sqkStick.getDirFromFlash();
			if (res == 0) {
				displayProgress(20);
				appendDebugStickExec(String.format("getDirFromFlash()=%d:\n", res));
				if (sqkStick.getNbrDirEntries() > 0) {
					for (int entryIdx = 0; entryIdx < sqkStick.getNbrDirEntries(); entryIdx++) {
						String dirEntry = sqkStick.getDirEntry(entryIdx);
						if (dirEntry != null) {
							appendDebugStickExec(String.format("- %s\n", sqkStick.getFileNameFromDirElement(dirEntry)));
						}
					}
					showStickFullDlg();
				} else {
					mainPage.enableMainButtons();
					showStickDlForm();
				}
			} else {
				showConnStickDlg();
				return -1; // invalid command
			}

			return 1; // valid command
		}

		/**
		 * Triggers keyValue on the stick and blinks the image every 500 ms while getRemoteStatus
		 * reports a running download. An error status means the download failed. Any other final
		 * status copies each file to a local file of the same name, deletes it on the stick,
		 * advances progress and finally uploads. A missing directory read falls back to reading the
		 * serial number. If that succeeds, it only logs and does no upload; if it fails, it shows
		 * the connection dialog.
		 */
		private int execStickDownloadFetch() {
			int res = sqkStick.triggerKey(keyValue);
			if (res == 0) {
				appendDebugStickExec(String.format("triggerKey()=%d\n", res));
				boolean active = true;
				displayImage(true);
				int status;
				// blink while the stick reports a running download
				while (sqkStick.DATA_DOWNLOAD_STATUS_RUNNING == (status = sqkStick.getRemoteStatus())) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					if (true == active) {
						displayImage(false);
						active = false;
					} else {
						displayImage(true);
						active = true;
					}
				}
				displayImage(false);
				
				if (sqkStick.DATA_DOWNLOAD_STATUS_ERROR == status) {
					showStickDlFailedDlg();
					return -1; // invalid command
				} else {
					if (true == delOnStickEnabled) {
						res = sqkStick.getDirFromFlash();
						if (res == 0) {
							appendDebugStickExec(String.format("getDirFromFlash()=%d:\n", res));
							if (sqkStick.getNbrDirEntries() > 0) {
								
								// The 60 progress points are split evenly over the files with
								// integer division, starting from the bar's current value. For
								// example, 4 files add 15 each, and 7 files add 8 each for a total
								// of 56.
								setProgressPortion(60);
								setNbrOfFiles(sqkStick.getNbrDirEntries());
								for (int entryIdx = 0; entryIdx < sqkStick.getNbrDirEntries(); entryIdx++) {
									String dirEntry = sqkStick.getDirEntry(entryIdx);
									if (dirEntry != null) {
										String fileName = sqkStick.getFileNameFromDirElement(dirEntry);
										appendDebugStickExec(String.format("- %s\n", fileName));
										
										res = sqkStick.readFileOnFlash(fileName, fileName);
										if (res == 0) {
											appendDebugStickExec(String.format("readFileOnFlash()=%d:\n", res));
											sqkStick.delFileOnFlash(fileName);
										} else {
											showStickDlFailedDlg();
											return -1; // invalid command
										}
										displayProgressStep();
									}
								}
								if (true == analyzeDataEnabled) {
									dirPrivate(false, true, ".dlb");
									syncFiles();
								}
							} else {
								// An empty directory after a finished download is reported as a
								// failed download.
								showStickDlFailedDlg();
								return -1; // invalid command
							}
						} else {
							res = sqkStick.getSerialNumberFromStick();
							appendDebugStickExec(String.format("getSerialNumberFromStick()=%d\n", res));
							if (res == 0) {
								appendDebugStickExec(String.format("getSerialNumber()=%s\n", sqkStick.getSerialNumber()));
							} else {
								showConnStickDlg();
								return -1; // invalid command
							}
						}
					}
				}
			} else {
				showStickDlFailedDlg();
				return -1; // invalid command
			}

			return 1; // valid command
		}

		/**
		 * Deletes on the stick every entry of the directory last read by getDirFromFlash, without
		 * re-reading it. The download form is shown only when execDlPrepare requested it.
		 */
		private int execStickDeleteFilesFetch() {

			for (int i = 0; i < sqkStick.getNbrDirEntries(); i++) {
				String entry = sqkStick.getDirEntry(i);
				String fileName = sqkStick.getFileNameFromDirElement(entry);
				sqkStick.delFileOnFlash(fileName);
			}
			if (true == requestStickDlForm) {
				requestStickDlForm = false;
				mainPage.enableMainButtons();
				showStickDlForm();
			}

			return 1; // valid command
		}

		
		/**
		 * Runs when the user chooses to keep the files found by the prepare command. It copies
		 * each listed file into private storage and deletes it on the stick, spreading 60 progress
		 * points over the files, then uploads everything. Unlike the download command, only a
		 * negative read result counts as a failure here.
		 */
		private int execStickDlAnalyzeFiles() {

			int res = 0;
			setProgressPortion(60);
			setNbrOfFiles(sqkStick.getNbrDirEntries());
			for (int entryIdx = 0; entryIdx < sqkStick.getNbrDirEntries(); entryIdx++) {
				String entry = sqkStick.getDirEntry(entryIdx);
				String fileName = sqkStick.getFileNameFromDirElement(entry);
								
				res = sqkStick.readFileOnFlash(fileName, fileName);
				if (res < 0) {
					showStickDlFailedDlg();
					return -1;
				}
				sqkStick.delFileOnFlash(fileName);
				
				displayProgressStep();
			}
			dirPrivate(false, true, ".dlb");
			syncFiles();
			
			return 1; // valid command
		}

	}

	private void createConnStickDlg() {
		AlertDialog.Builder connStickDlgBuilder = new AlertDialog.Builder(this);
		connStickDlgBuilder.setTitle(R.string.dlg_conn_stick_title);
		connStickDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		connStickDlgBuilder.setMessage(R.string.dlg_conn_stick_msg);
		connStickDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					// Acknowledging the connection problem returns to an idle main page with the
					// progress bar at 0 and the main buttons enabled.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						hideAllForms();
						showMainPage();
						displayProgress(0);
						mainPage.enableMainButtons();
					}
				});
		connStickDlg = connStickDlgBuilder.create();
	}

	public void showConnStickDlg() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connStickDlg.show();
			}
		});
	}

	private void createStickFullDlg() {
		AlertDialog.Builder stickFullDlgBuilder = new AlertDialog.Builder(this);
		stickFullDlgBuilder.setTitle(R.string.dlg_stick_full_title);
		stickFullDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		stickFullDlgBuilder.setMessage(R.string.dlg_stick_full_msg);
		stickFullDlgBuilder.setPositiveButton(R.string.dlg_button_yes,
				new DialogInterface.OnClickListener() {
					// Yes copies the files still on the stick and uploads them. No deletes them on
					// the stick, and because execDlPrepare set requestStickDlForm, the delete
					// command then opens the download form.
					public void onClick(DialogInterface dialog, int which) {
						if (false == cmdExecThreadStarted) {
							cmdExecThread = new CmdExecThread();
							cmdExecThread.start();
							cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDLAnalyzeFiles);
						} else {
							cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDLAnalyzeFiles);
						}
						dialog.dismiss();
					}
				});
		stickFullDlgBuilder.setNegativeButton(R.string.dlg_button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (false == cmdExecThreadStarted) {
							cmdExecThread = new CmdExecThread();
							cmdExecThread.start();
							cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDelFilesFetch);
						} else {
							cmdExecThread.setCmdSelector(cmdExecThread.eSelectorDelFilesFetch);
						}
						mainPage.enableMainButtons();
						dialog.dismiss();
					}
				});
		stickFullDlg = stickFullDlgBuilder.create();
	}

	public void showStickFullDlg() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stickFullDlg.show();
			}
		});
	}

	private void createStickDlFailedDlg() {
		AlertDialog.Builder stickDlFailedDlgBuilder = new AlertDialog.Builder(this);
		stickDlFailedDlgBuilder.setTitle(R.string.dlg_stick_dl_failed_title);
		stickDlFailedDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
		stickDlFailedDlgBuilder.setMessage(R.string.dlg_stick_dl_failed_msg);
		stickDlFailedDlgBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					// Resets the screen the same way as the connection dialog: main page, progress
					// 0, buttons enabled.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						hideAllForms();
						showMainPage();
						displayProgress(0);
						mainPage.enableMainButtons();
					}
				});
		stickDlFailedDlg = stickDlFailedDlgBuilder.create();
	}

	public void showStickDlFailedDlg() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stickDlFailedDlg.show();
			}
		});
	}

	/**
	 * Replaces the field's text entirely; it is used for both the build info and stick serial
	 * numbers.
	 */
	private void displaySnrDirect(String data) {
		snrText.setText("");
		snrText.append(data);
	}
	
	/**
	 * Worker-thread entry for the serial-number field. The semaphore is held until the UI runnable
	 * has read serialNumberStick.
	 */
	public void displaySnr(String data) {

		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		serialNumberStick = data;
		handlerGui.post(new Runnable() {
			@Override
			public void run() {
				displaySnrDirect(serialNumberStick);
				semaphore.release();
			}
		});

	}

	/**
	 * Worker-thread entry for the main progress bar, handing the value over through result under
	 * the semaphore.
	 */
	public void displayProgress(int progress) {

		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		result = progress;
		handlerGui.post(new Runnable() {
			@Override
			public void run() {
				displayProgressDirect(result);
				semaphore.release();
			}
		});

	}

	private void displayProgressDirect(int progress) {
		mainBar.setProgress(progress);

	}
	
	public void setNbrOfFiles(int nbr) {
		nbrOfFiles = nbr;
	}

	public void setProgressPortion(int portion) {
		progressPortion = portion;
	}
	
	public int getProgressVal() {
		return mainBar.getProgress();
	}

	/**
	 * Adds progressPortion divided by nbrOfFiles to the bar's current value. The zero check avoids
	 * dividing by zero when no file count was set. For example, 60 over 3 files moves the bar from
	 * 20 to 40.
	 */
	public void displayProgressStep() {
		if (nbrOfFiles != 0) {
			progressVal = getProgressVal() + (progressPortion / nbrOfFiles);
			displayProgress(progressVal);
		}
	}

	/**
	 * The blue picture marks the active state and the white one the idle state. The download
	 * command alternates them to blink.
	 */
	private void displayImageDirect(boolean visible) {
		if (true == visible) {
			imgView.setImageResource(R.drawable.pic_blue_10);
		} else {
			imgView.setImageResource(R.drawable.pic_white_10);
		}
	}
	
	/**
	 * Worker-thread entry for the status image, handing the flag over through the visible field
	 * under the semaphore.
	 */
	public void displayImage(boolean v) {
		
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		visible = v;
		handlerGui.post(new Runnable() {
			@Override
			public void run() {
				displayImageDirect(visible);
				semaphore.release();
			}
		});
		
	}
	
}
