/*
 * Home screen with two entries, one leading to MyVideosActivity and one to EdittedVideosActivity,
 * plus a privacy policy button. An entry click stores its choice in the static selected field.
 * From Android M it then checks read access: READ_EXTERNAL_STORAGE below Android 13,
 * READ_MEDIA_VIDEO from 13. If granted it navigates at once; if a rationale is due it offers the
 * app settings; otherwise it requests the permissions, and onRequestPermissionsResult uses
 * selected to choose the destination. Each navigation through goNext finishes this activity.
 */
package com.raltarix.mp4compressor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raltarix.mp4compressor.utils.CommonUtils;

public class MainMenu extends AppCompatActivity implements View.OnClickListener {
	private static String TAG = "Home Menu";
	private int permission;
	/**
	 * Values stored in selected to remember which entry was tapped; they are not request codes.
	 */
	public static final int goCompressVideo = 100;
	public static final int goMyVideos = 200;
	private static final int REQUEST_WRITE_STORAGE = 112;
	/**
	 * Written in onClick before the permission flow and read in onRequestPermissionsResult, which
	 * has no other way to know the destination.
	 */
	static int selected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		CommonUtils.deleteFilesInFolder(getCacheDir().getPath());
		findViewById(R.id.rlmenu1).setOnClickListener(this);
		findViewById(R.id.rlmenu2).setOnClickListener(this);
		findViewById(R.id.btnPolicy).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {

		// Yes sits on the negative button and finishes the activity; Cancel only dismisses.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name).setMessage("Are you sure to close?")
				.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();

					}
				}).setCancelable(false);
		alertDialogBuilder.show().show();

	}

	/**
	 * Starts the target from the application context and finishes the menu.
	 */
	private void goNext(Class c) {
		Intent targetIntent = new Intent();
		targetIntent.setClass(getApplicationContext(), c);
		startActivity(targetIntent);
		finish();
	}
	/**
	 * The class argument is used only on the already-granted path; after a permission request the
	 * destination comes from selected.
	 */
	private void checkPermissionOfApp(Class c) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			}else {
				permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO);
			}
			if (permission != PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "Permission to record denied");
				boolean showRationale;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
					showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				}else {
					showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_VIDEO);
				}
				if (showRationale) { // rationale needed: send the user to the app settings
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.permission_rationale_storage)
							.setTitle(R.string.permission_rationale_title)
							.setIcon(android.R.drawable.ic_dialog_alert);
					// Opens this app's details page in system settings; the menu entry must be
					// tapped again afterwards to re-run the check.
					builder.setPositiveButton("Open Setting", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Log.e(TAG, "Clicked");

							Toast.makeText(MainMenu.this, "Permission denied, you must enable to continue", Toast.LENGTH_LONG).show();
							Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.parse("package:" + getPackageName()));
							settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(settingsIntent);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					
				}else {
					makeRequest();
				}
			} else {
				goNext(c);
			}
		}
		private void makeRequest() {
			// Requests the read permission together with WRITE_EXTERNAL_STORAGE, but the callback
			// only checks grantResults[0], the read permission.
			ActivityCompat.requestPermissions(this, new String[]{
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)?	Manifest.permission.READ_EXTERNAL_STORAGE:Manifest.permission.READ_MEDIA_VIDEO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, REQUEST_WRITE_STORAGE);
			
		}
		@Override
		public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
			switch (requestCode) {
				case REQUEST_WRITE_STORAGE: {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(MainMenu.this, "Permission denied, you must enable to continue", Toast.LENGTH_LONG).show();
					}else {
						// selected, set in onClick, decides where to go once the read permission
						// is granted.
						switch (selected) {
							case goCompressVideo:
								goNext(MyVideosActivity.class);
								break;
							case goMyVideos:
								// wathCounter is set to 2 on every way into EdittedVideosActivity.
								MyVideoPlayer.wathCounter=2;
								goNext(EdittedVideosActivity.class);
								break;
							default:
								break;
						}
					}
					break;
				}
			}
			
		}
	@Override
	public void onClick(View v) {
		Intent targetIntent = new Intent();
		switch (v.getId()) {
		case R.id.rlmenu1:
			selected=goCompressVideo;
			// Runtime permissions do not exist below Android M, so the entry navigates directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
				goNext(MyVideosActivity.class);
					return;
			} else {
				checkPermissionOfApp(MyVideosActivity.class);
			}
			

			break;
			
		case R.id.rlmenu2:
				selected=goMyVideos;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
					goNext(EdittedVideosActivity.class);
					MyVideoPlayer.wathCounter=2;
					return;
				} else {
					// Set before the check so it is already 2 when access is already granted and
					// goNext runs at once.
					MyVideoPlayer.wathCounter=2;
					checkPermissionOfApp(EdittedVideosActivity.class);
				}
			
			

			break;
			
		case R.id.btnPolicy:
			// The privacy policy opens without finishing the menu, so back returns here.
			targetIntent.setClass(this, PrivacyPolicy.class);
			startActivity(targetIntent);
			break;

		default:
			break;
		}
	}



}
