/*
 * Lists the device's MP4 videos from the MediaStore in a grid and lets the user compress, share or
 * delete one through a popup menu. MovieLoader queries the store off the main thread through
 * getGalleryMovies and fills the adapter. Tapping a cell records itemSeleted and opens the popup,
 * whose handler reads that field. Compression hands the chosen path, size and duration to
 * CompressVideoActivity through public static fields and VideoController statics, after first
 * copying the file into the cache on Android Q. Deletion runs DeleteTask; on Q or later a user
 * permission prompt may pass through onActivityResult before the delete goes through.
 */
package com.raltarix.mp4compressor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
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
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raltarix.mp4compressor.adapter.MovieBean;
import com.raltarix.mp4compressor.adapter.MyVideoAdapter;
import com.raltarix.mp4compressor.utils.CommonUtils;
import com.vincent.videocompressor.VideoController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class MyVideosActivity  extends AppCompatActivity {

    private GridView gridGallery;
    private MyVideoAdapter adapter;
    private LinearLayout llNoMedia;
    /**
     * Backing list for the adapter; MovieLoader replaces it wholesale, and DeleteTask edits it
     * before the adapter is rebuilt from it.
     */
    private List<MovieBean> listAllMyMVs = new ArrayList<>();
    private QuickAction mQuickAction;
    private AdView mAdView;
    AdRequest request;
    /**
     * Request code that ties the delete-permission prompt launched in DeleteTask to the retry in
     * onActivityResult.
     */
    private static final int REQUEST_DELTE = 200;

    private static final int ID_COMPRESS = 1;
    private static final int ID_SHARE = 2;
    private static final int ID_RATE = 3;
    private static final int ID_DELETE = 4;
    /**
     * Written just before CompressVideoActivity is started; being static, they keep their values
     * after this activity finishes.
     */
    public static String fileSize, fileDuration, pathFileInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs a VM policy with no checks enabled, which turns off the default detection of
        // file URIs passed to other apps, such as the file URI built in CopyFileTask.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_movie_act);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // execute runs onPreExecute at once on this thread, so the grid and adapter exist before
        // the list arrives; the popup built below is ready before any cell can be tapped, since
        // input comes only after onCreate returns.
        new MovieLoader().execute();

        ActionItem compressItem = new ActionItem(ID_COMPRESS, getString(R.string.sCompress),
                ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_crop, null));

        ActionItem shareItem = new ActionItem(ID_SHARE, getString(R.string.sShare), ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_share, null));
        ActionItem deleteItem = new ActionItem(ID_DELETE, getString(R.string.sDelete), ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_delete, null));

        mQuickAction = new QuickAction(this);
        mQuickAction.addActionItem(compressItem);
        mQuickAction.addActionItem(shareItem);
        mQuickAction.addActionItem(deleteItem);

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ID_SHARE) {
                    shareVideo(getString(R.string.sShareIt), itemSeleted.sdcardPath);
                } else if (actionId == ID_COMPRESS) {
                    // Only API level 29 exactly takes the copy path, where the video is read
                    // through its content URI into the cache first; every other level passes the
                    // MediaStore path straight on.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        //fix for android Q
                        String ext = itemSeleted.sdcardPath;
                        // Keeps the text after the last dot, e.g. "/sdcard/DCIM/clip.mp4" gives
                        // "mp4"; a path with no dot has lastIndexOf -1, so the whole path becomes
                        // the extension.
                        ext = ext.substring(ext.lastIndexOf(".")+1, ext.length());
                        new CopyFileTask(itemSeleted.uri, ext).execute();
                    } else {
                        pathFileInput = itemSeleted.sdcardPath;
                        fileSize = itemSeleted.getSize();
                        fileDuration = itemSeleted.getDuration();

                        // VideoController gets this activity as context and the item's content
                        // URI; finish() then closes this screen once the compressor is started.
                        VideoController.context = MyVideosActivity.this;
                        VideoController.videoUri = itemSeleted.uri;
                        Intent intent = new Intent();
                        intent.setClass(MyVideosActivity.this, CompressVideoActivity.class);
                        MyVideosActivity.this.startActivity(intent);
                        finish();
                        return;
                    }

                } else if (actionId == ID_RATE) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                    startActivity(intent);
                } else if (actionId == ID_DELETE) {
                    deleteFile();
                }
            }

        });


        mAdView = findViewById(R.id.adView);
        // The flag from SplashScreen chooses between the request built by
        // AdsRequestCreator.createNPA_Request and a default request; both are loaded into the same
        // banner.
        if (SplashScreen.isNonePA) {
            request = AdsRequestCreator.createNPA_Request();
            mAdView.loadAd(request);
        } else {
            request = new AdRequest.Builder().build();
            mAdView.loadAd(request);
        }

    }

    AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The popup is anchored to the tapped cell, and the bean at that grid position becomes
            // the target of whichever action is picked next.
            mQuickAction.show(v);
            itemSeleted = adapter.getItem(position);

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    class MovieLoader extends AsyncTask<Void, Void, Void> {

        public MovieLoader() {

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, wiring the empty adapter and click
            // listener to the grid.
            gridGallery = findViewById(R.id.gridGallery);
            gridGallery.setFastScrollEnabled(true);
            adapter = new MyVideoAdapter(getApplicationContext());
            gridGallery.setOnItemClickListener(mItemMulClickListener);
            gridGallery.setAdapter(adapter);
            llNoMedia = findViewById(R.id.llNomedia);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a worker thread; the list reaches the adapter only in onPostExecute, back on
            // the main thread.
            listAllMyMVs = getGalleryMovies();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            adapter.addAll(listAllMyMVs);
            // Shows the no-media placeholder when the adapter ended up empty, and hides it
            // otherwise.
            checkImageStatus();

            if (listAllMyMVs == null || listAllMyMVs.size() <= 0) {
                Toast.makeText(MyVideosActivity.this, getString(R.string.sNoFiles), Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(v);

        }

    }

    private void checkImageStatus() {
        if (adapter.isEmpty()) {
            llNoMedia.setVisibility(View.VISIBLE);
        } else {
            // media exists!
            llNoMedia.setVisibility(View.GONE);
        }
    }

    private ArrayList<MovieBean> getGalleryMovies() {
        ArrayList<MovieBean> tempMovies = new ArrayList<MovieBean>();
        MovieBean itemMV;
        Cursor cursor = null;
        try {
            String[] projection = {
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.ALBUM
            };

            // Asks the external video store for path, id, duration, size and album, sorted by
            // ascending _ID.
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Video.VideoColumns._ID);

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    itemMV = new MovieBean();

                    int idColumnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                    itemMV.id = cursor.getLong(idColumnIndex);

                    itemMV.sdcardPath = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    // Duration and size are turned into display strings by CommonUtils while
                    // loading; the bean keeps only those strings.
                    itemMV.duration = CommonUtils.longToTime(cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Video.VideoColumns.DURATION)));
                    itemMV.size = CommonUtils.formatFileSize(cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Video.VideoColumns.SIZE)));
                    // The content URI is the external video URI with this row's id appended as its
                    // last path segment.
                    itemMV.uri = ContentUris.withAppendedId(
                            android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(idColumnIndex));

                    int columnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.ALBUM);
                    itemMV.title = cursor.getString(columnIndex);
                    Log.e("xxxxxx", "tt "+itemMV.title);
                    // Only rows whose file path CommonUtils.containsIgnoreCase matches with ".mp4"
                    // are listed; all other videos are skipped.
                    if (CommonUtils.containsIgnoreCase(itemMV.sdcardPath, ".mp4")) {
                        tempMovies.add(itemMV);
                    }
                }
            }
        } catch (final Exception e) {
            // A failure while reading stops the scan but keeps the items already collected; the
            // cursor is closed in either case.
            Log.e("xxxxx", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reversing the ascending _ID order puts the most recently added rows first.
        Collections.reverse(tempMovies);// order by desc
        return tempMovies;
    }

    /**
     * Set by the grid click listener and read by every popup action, the delete retry and
     * CopyFileTask.
     */
    private MovieBean itemSeleted;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the user grants the delete prompt, the same selected item's delete is run again,
        // now with permission.
        if (resultCode == Activity.RESULT_OK && requestCode==REQUEST_DELTE){
            new DeleteTask(itemSeleted.id, getApplicationContext()).execute();
        }
    }

    /**
     * Only the Yes button starts DeleteTask; because the dialog is not cancelable, back or an
     * outside tap cannot close it, only the two buttons.
     */
    private void deleteFile() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.askDelete))
                .setPositiveButton(getString(R.string.sYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new DeleteTask(itemSeleted.id, getApplicationContext()).execute();
                    }
                })
                .setNeutralButton(getString(R.string.sCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false).show().show();

    }

    class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        long id;
        Context context;
        public DeleteTask(long id, Context context){
            this.id = id;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Deletes by MediaStore id rather than by file path.
                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                context.getContentResolver().delete(deleteUri, null, null);
                return true;
            }catch (SecurityException ex){
                // On Android Q and later, a RecoverableSecurityException carries an action that
                // asks the user for permission; its result returns to onActivityResult under
                // REQUEST_DELTE.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q &&
                ex instanceof RecoverableSecurityException){
                    try {
                        RecoverableSecurityException recEx = (RecoverableSecurityException) ex;
                        IntentSender intentSender = recEx.getUserAction().getActionIntent().getIntentSender();
                        startIntentSenderForResult(intentSender,
                                REQUEST_DELTE, null, 0,
                                0, 0, null);
                    } catch (Exception e) {
                    }
                }
            }
            // Reached after any security failure, including when the prompt was launched, so the
            // list stays unchanged until a later delete succeeds.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
           if (result){
               // Drops the selected bean from the backing list, then refills the adapter from that
               // list so the grid matches it.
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
        // Back always opens MainMenu and then finishes this screen through the default handling.
        Intent intent = new Intent();
        intent.setClass(this, MainMenu.class);
        startActivity(intent);
        super.onBackPressed();
    }

    public void shareVideo(final String title, String filepath) {
        // Scanning the path makes the media scanner return a content URI for it, and the share
        // chooser is built with that URI inside the completion callback.
        MediaScannerConnection.scanFile(MyVideosActivity.this,
                new String[]{filepath},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // These flags start the chooser in a new task and clear that task first.
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MyVideosActivity.this.startActivity(Intent.createChooser(shareIntent, title));
                    }
                });
    }

    /**
     * Copies the selected video into the app cache so the compressor gets a plain file path, and
     * shows a progress dialog while copying.
     */
    class CopyFileTask extends AsyncTask<Void, Void, Boolean>{
        Uri uri;
        String destinationFilename;
        String extension;
        private Dialog saveprogress;
        public CopyFileTask(Uri uri, String extension){
            this.uri = uri;
            this.extension = extension;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saveprogress = new Dialog(MyVideosActivity.this);
            saveprogress.setContentView(R.layout.dialog_save);
            saveprogress.setTitle(getString(R.string.app_name));
            saveprogress.setCanceledOnTouchOutside(false);
            saveprogress.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            //copy video to cache folder before compress
            destinationFilename = getCacheDir().getPath()+File.separatorChar+"tmp."+extension;
            // The fixed name tmp.<ext> in the cache directory is overwritten on each copy; the
            // descriptor and both streams close automatically, and any failure, including a null
            // descriptor, returns false.
            try (ParcelFileDescriptor parcelFileDescriptor =
                         getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream inStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                 FileOutputStream outStream = new FileOutputStream(destinationFilename)) {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                // Copies from byte 0 for the source's full size into the cache file; one
                // transferTo call may copy only a part, so it goes on from where that stopped.
                for (long copied = 0; copied < inChannel.size(); )
                    copied += inChannel.transferTo(copied, inChannel.size() - copied, outChannel);
            }catch (Exception ex){
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                // The dialog is dismissed only while it is still showing and the activity is not
                // finishing; errors from dismissing are ignored.
                if (this.saveprogress != null && this.saveprogress.isShowing()
                        && !MyVideosActivity.this.isFinishing()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveprogress.dismiss();
                            }catch (Exception ex){}
                        }
                    });

                }
            } catch (Exception ignored) {
            }
            // On a failed copy the dialog closes and nothing else happens, with no message to the
            // user.
            if (success) {
                pathFileInput = destinationFilename;
                fileSize = itemSeleted.getSize();
                fileDuration = itemSeleted.getDuration();

                VideoController.context = MyVideosActivity.this;
                Log.e("input file", ""+pathFileInput);
                try {
                    // Uri.fromFile gives a file URI for the cached copy; Uri.parse of the raw path
                    // is tried only if that throws.
                    VideoController.videoUri = Uri.fromFile(new File(destinationFilename));
                }catch (Exception ex){
                    try {
                        VideoController.videoUri = Uri.parse(destinationFilename);
                    }catch (Exception e){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyVideosActivity.this, "File error! Please select another file", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                }
                Intent intent = new Intent();
                intent.setClass(MyVideosActivity.this, CompressVideoActivity.class);
                MyVideosActivity.this.startActivity(intent);
                finish();
            }

            super.onPostExecute(success);
        }
    }
}
