/*
 * Lists the device's external videos whose ALBUM column equals "VideoCompressor_MVS" (ignoring
 * case) in a grid, highest media id first, and lets the user play, share, rate the app or delete
 * one. onCreate clears the cache folder and starts MovieLoader; it wires the grid and adapter,
 * fills listAllMyMVs off the main thread, then hands the list to the adapter. Tapping a cell shows
 * the QuickAction menu and records itemSeleted, which every action then reads. Deletion runs in
 * DeleteTask; from Android Q a RecoverableSecurityException opens a system consent prompt, and an
 * OK result in onActivityResult runs the task again for the same item.
 */
package com.raltarix.mp4compressor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raltarix.mp4compressor.adapter.MovieBean;
import com.raltarix.mp4compressor.adapter.MyVideoAdapter;
import com.raltarix.mp4compressor.utils.CommonUtils;
import com.raltarix.mp4compressor.utils.VoteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class EdittedVideosActivity extends AppCompatActivity {


    /**
     * Request code given to startIntentSenderForResult in DeleteTask and matched in
     * onActivityResult to retry the deletion.
     */
    private static final int REQUEST_DELTE =200;
	/**
	 * Replaced on the background thread by MovieLoader, then shrunk by DeleteTask.onPostExecute,
	 * which rebuilds the adapter from it.
	 */
	private List<MovieBean> listAllMyMVs = new ArrayList<>();
	private GridView gridGallery;
	private MyVideoAdapter adapter;
	private Handler handler;
	private LinearLayout llNoMedia;
	private QuickAction mQuickAction;
	/**
	 * Set by the grid click listener; the menu handlers, the delete dialog and both DeleteTask
	 * launches act on whatever item it holds when they run.
	 */
	private MovieBean itemSeleted;
	private static final int ID_PLAY = 1;
	private static final int ID_SHARE = 2;
	private static final int ID_RATE = 3;
	private static final int ID_DELETE = 4;
	private AdView mAdView;
	AdRequest request;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_movie_act);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		CommonUtils.deleteFilesInFolder(getCacheDir().getPath());
		// execute() runs onPreExecute on this thread before returning, so gridGallery, adapter and
		// llNoMedia are assigned here, before the menu and ads are set up.
		new MovieLoader().execute();
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.sEdited));
		}
		ActionItem playItem= new ActionItem(ID_PLAY,getString(R.string.sPlay), ResourcesCompat.getDrawable(getResources(),android.R.drawable.ic_menu_slideshow,null));
		ActionItem shareItem= new ActionItem(ID_SHARE,getString(R.string.sShare), ResourcesCompat.getDrawable(getResources(),android.R.drawable.ic_menu_share,null));
		ActionItem deleteItem= new ActionItem(ID_DELETE,getString(R.string.sDelete), ResourcesCompat.getDrawable(getResources(),android.R.drawable.ic_menu_delete,null));
		ActionItem rateItem= new ActionItem(ID_RATE,getString(R.string.sRate), ContextCompat.getDrawable(this,android.R.drawable.ic_input_get));

		// Menu order is play, share, rate, delete; the click handler matches on actionId, not on
		// position.
		mQuickAction 	= new QuickAction(this);
		mQuickAction.addActionItem(playItem);
		mQuickAction.addActionItem(shareItem);
		mQuickAction.addActionItem(rateItem);
		mQuickAction.addActionItem(deleteItem);
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == ID_SHARE) {
					// Passes the file path; shareVideo turns it into a content Uri through the
					// media scanner.
					shareVideo(getString(R.string.sShareIt),itemSeleted.sdcardPath);
				}
				else if (actionId == ID_PLAY) {
					// The player reads this static field, so it must be set before the activity is
					// started.
					MyVideoPlayer.targetUri = itemSeleted.uri;
					Intent intent = new Intent();
					intent.setClass(EdittedVideosActivity.this, MyVideoPlayer.class);
					startActivity(intent);
				} else if (actionId == ID_RATE) {
					VoteUtils.openApp(getApplicationContext().getPackageName(),EdittedVideosActivity.this);
				}
				else if (actionId == ID_DELETE) {
					deleteFile();
				}
			}
		});
		mAdView= findViewById(R.id.adView);
		// The SplashScreen flag picks between AdsRequestCreator's request and a default AdRequest.
		if(SplashScreen.isNonePA) {
			request = AdsRequestCreator.createNPA_Request();
		} else {
			request = new AdRequest.Builder().build();
		}
		mAdView.loadAd(request);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the toolbar up arrow is handled; it goes through onBackPressed so it returns to
		// MainMenu like the back key.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Reads the adapter, so it is only meaningful after MovieLoader has added the list.
	 */
	private void checkImageStatus() {
		if (adapter.isEmpty()) {
			llNoMedia.setVisibility(View.VISIBLE);
		} else {
			llNoMedia.setVisibility(View.GONE);
		}
	}
	/**
	 * Queries all external videos ordered by _ID ascending, keeps only the matching album, and
	 * reverses the list. Example: matches with ids 5, 9 and 12 come back as 12, 9, 5. On an
	 * exception it logs and returns whatever was collected so far.
	 */
	private ArrayList<MovieBean> getGalleryMovies() {
		ArrayList<MovieBean> tempMovieFiles = new ArrayList<>();
		Cursor cursor = null;
		try {
			String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.ALBUM};
			cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,projection, null, null, MediaStore.Video.Media._ID);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					MovieBean itemMV = new MovieBean();
					int columnID = cursor.getColumnIndex(MediaStore.Video.Media._ID);
					itemMV.id =cursor.getLong(columnID);
					itemMV.sdcardPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
					itemMV.duration=CommonUtils.longToTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
					itemMV.size=CommonUtils.formatFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
					itemMV.title=cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ALBUM));

					// The content Uri built from the same id is what the play action hands to the
					// player.
					itemMV.uri =  ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,cursor.getLong(columnID));
					Log.e("xxxxxx", itemMV.title + " title");
					// Exact album name, case-insensitive; every other video is skipped.
					if("VideoCompressor_MVS".equalsIgnoreCase(itemMV.title))
					tempMovieFiles.add(itemMV);

				}
			}
		} catch (Exception e) {
			Log.e("xxxxxx", e.toString());
			e.printStackTrace();
		} finally {
			try {
				cursor.close();
			} catch (Exception e1) {
			}
		}
		Collections.reverse(tempMovieFiles);
		return tempMovieFiles;
	}
	class MovieLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			gridGallery = findViewById(R.id.gridGallery);
			gridGallery.setFastScrollEnabled(true);
			adapter = new MyVideoAdapter(getApplicationContext());
			gridGallery.setOnItemClickListener(mItemMulClickListener);
			gridGallery.setAdapter(adapter);
			llNoMedia=findViewById(R.id.llNomedia);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and replaces the list field, which onPostExecute then
			// reads.
			listAllMyMVs = getGalleryMovies();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			adapter.addAll(listAllMyMVs);
			checkImageStatus();
			// On an empty result the toast is shown in addition to the empty view made visible by
			// checkImageStatus.
			if (listAllMyMVs == null || listAllMyMVs.size() <= 0) {
				Toast.makeText(EdittedVideosActivity.this, getString(R.string.sNoFiles), Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
			mQuickAction.show(v);
			// The item is recorded here and read later by the menu click handler, when an action
			// is picked.
			itemSeleted = adapter.getItem(index);
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for this request code retries; a cancelled prompt leaves the item in
		// the list.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DELTE) {
			new DeleteTask(itemSeleted.id, getApplicationContext()).execute();
		}
	}
	/**
	 * Confirmation dialog that back or outside taps cannot dismiss; only Yes starts DeleteTask.
	 */
	private void deleteFile() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setMessage(getString(R.string.askDelete))
		.setPositiveButton(getString(R.string.sYes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				new DeleteTask(itemSeleted.id, getApplicationContext()).execute();
			}
		})
		.setNeutralButton(getString(R.string.sCancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.dismiss();
			}
		})
		.setCancelable(false);
		alertDialogBuilder.show().show();

	}
	
	/**
	 * Deletes the media row for the id and reports true whenever the delete call throws no
	 * SecurityException; the rows-affected count is not checked.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Boolean> {
		Context context;
		long id;

		public DeleteTask(long id, Context context) {
			this.id = id;
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Uri uri;
			try {
				uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				context.getContentResolver().delete(uri, null, null);
			} catch (SecurityException e) {
				// From Android Q the exception carries a user action; its IntentSender opens the
				// system consent prompt, and false keeps the list unchanged until the retry.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
					try {
						startIntentSenderForResult(((RecoverableSecurityException)e).getUserAction().getActionIntent().getIntentSender(),REQUEST_DELTE, null,0, 0, 0,null);
					}catch (Exception ignored){}
					return false;
				}
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Removes itemSeleted from the backing list, then clears and refills the adapter
				// so the grid drops that cell.
				listAllMyMVs.remove(itemSeleted);
				adapter.clear();
				adapter.addAll(listAllMyMVs);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
	@Override
	public void onBackPressed() {
		// Back always opens MainMenu and finishes this screen instead of returning through the
		// task stack.
		Intent targetIntent = new Intent();
		targetIntent.setClass(this, MainMenu.class);
		startActivity(targetIntent);
		finish();
	}
	public void shareVideo(final String title,final String path) {

		// Scanning the path makes the media store supply a content Uri, which the callback
		// attaches to the share intent as EXTRA_STREAM.
		MediaScannerConnection.scanFile(this, new String[]{path}, null,new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("video/*");
						shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
						shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);	
						startActivity(Intent.createChooser(shareIntent, title));
					}
				});

	}
}
