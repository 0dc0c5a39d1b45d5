/*
 * Screen that compresses the video at MyVideosActivity.pathFileInput into a new timestamped MP4
 * and reports the result. initView fixes the output path and wires a single button. Its click
 * either starts VideoCompress.compressVideo with the quality picked in the radio group or, once
 * isDone is set by success or failure, moves on to EdittedVideosActivity. The listener callbacks
 * update the progress bar and texts, and on success work out the size reduction and elapsed time.
 * isProcessing, true between onStart and onSuccess or onFail, decides whether back navigation must
 * first confirm cancelling through the static VideoController.isCanceled flag.
 */
package com.raltarix.mp4compressor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltarix.mp4compressor.utils.CommonUtils;
import com.vincent.videocompressor.FileUtils;
import com.vincent.videocompressor.VideoCompress;
import com.vincent.videocompressor.VideoController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CompressVideoActivity extends AppCompatActivity {

    /**
     * Output file path, fixed once in initView from the time the screen was created, so each visit
     * writes a new file; onBackPressed deletes it on cancel.
     */
    private String destPath;
    private Button btn_compress;
    private TextView tv_input,tv_output,tvInData,tvOutData,tv_indicator,tv_progress;
    private ProgressBar pb_compress;
    /**
     * Switches the button from starting compression to leaving the screen; set after either
     * success or failure and never reset here.
     */
    private boolean isDone =false;
    /**
     * Compression level passed to VideoCompress: 1, 2 or 3 for the three radio buttons; it keeps
     * its previous value if none of them is checked.
     */
    private int quality;
    private boolean isProcessing = false;
    /**
     * Handle of the running compression, kept so the back dialog can cancel it; null until the
     * first click.
     */
    private VideoCompress.VideoCompressTask task;
    private long startTime, endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cancel flag is static, so a cancel from an earlier visit of this screen would still
        // be set; it is cleared before anything can start.
        VideoController.isCanceled = false;
        setContentView(R.layout.compress_video_activity);
        // Keeps the display on so the device does not sleep during a long compression.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow goes through onBackPressed, so it gets the same cancel confirmation
        // while compressing.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView(){
        // From Android 10 the output goes to the app's own Movies folder in external storage.
        // Older versions write to FileUtils.getSaveFolder(), creating that folder if absent; mkdir
        // makes only the last directory level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            destPath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath() + File.separator;
            // The name uses two-digit year, month, day, hour, minute and second, formatted with
            // the configuration locale from getLocale.
            destPath+="VID_"+new SimpleDateFormat("yyMMdd_HHmmss", getLocale()).format(new Date())+".mp4";
        } else {
            File file = new File(FileUtils.getSaveFolder());
            if (!file.exists()){
                file.mkdir();
            }
            destPath = FileUtils.getSaveFolder() + "VID_"+new SimpleDateFormat("yyMMdd_HHmmss", getLocale()).format(new Date())+ ".mp4";
        }
        btn_compress = findViewById(R.id.btn_compress);
        btn_compress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a result exists, the click starts compression; after success or failure,
                // it leaves for the edited videos list.
                if (!isDone) {
                    RadioGroup radioGroup = findViewById(R.id.groupRadio);
                    int checkedRadioId = radioGroup.getCheckedRadioButtonId();
                    switch (checkedRadioId) {
                        case R.id.radio1:
                            quality = 1;
                            break;
                        case R.id.radio2:
                            quality = 2;
                            break;
                        case R.id.radio3:
                            quality = 3;
                            break;
                    }
                    // Compresses the picked input into destPath; the returned task is stored for
                    // cancellation from the back dialog.
                    task=VideoCompress.compressVideo(MyVideosActivity.pathFileInput,
                            destPath, new VideoCompress.CompressListener() {
                                @Override
                                public void onStart() {
                                    isProcessing = true;
                                    startTime = System.currentTimeMillis();
                                    btn_compress.setText(getString(R.string.sWait));
                                    tv_indicator.setText(getString(R.string.sProcessing)+getString(R.string.sStartAt)+
                                            new SimpleDateFormat("HH:mm:ss", getLocale()).format(new Date()));
                                    pb_compress.setVisibility(View.VISIBLE);
                                    startTime = System.currentTimeMillis();
                                    // Stays disabled until onSuccess or onFail re-enables it, so a
                                    // second click cannot start another run on the same output
                                    // path.
                                    btn_compress.setEnabled(false);
                                }

                                @Override
                                public void onSuccess() {
                                    btn_compress.setEnabled(true);
                                    Log.e("success","success");
                                    isProcessing = false;
                                    isDone = true;
                                    btn_compress.setText(getString(R.string.sFinish));
                                    endTime = System.currentTimeMillis();
                                    tv_indicator.setText(tv_indicator.getText().toString()+"\n"+getString(R.string.sSucess)
                                            +getString(R.string.sEndtAt)
                                            +new SimpleDateFormat("HH:mm:ss", getLocale()).format(new Date()));

                                    File initial_File = new File(MyVideosActivity.pathFileInput);
                                    long compressedSize = new File(destPath).length();
                                    // From Android 10 the size is read from the
                                    // OpenableColumns.SIZE column of
                                    // VideoController.compressedVideoUri, replacing the length
                                    // read from destPath.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        ContentResolver cr = CompressVideoActivity.this.getContentResolver();
                                        Cursor cursor = cr.query(VideoController.compressedVideoUri, null, null, null, null);
                                        cursor.moveToFirst();
                                        compressedSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                                        cursor.close();
                                    }
                                    // Percent saved relative to the input, computed in float and
                                    // truncated to int. For example, 10,000,000 input bytes and
                                    // 4,000,000 output bytes give 6,000,000 * 100 / 10,000,000 =
                                    // 60.
                                    int reduce = (int) (((initial_File.length() - compressedSize) * 100.0f / initial_File.length()));

                                    tvOutData.setText("File Size: "+ CommonUtils.formatFileSize(compressedSize)+" , Duration: "+MyVideosActivity.fileDuration);
                                    endTime = System.currentTimeMillis();
                                    // Calculate time in HH:MM:SS format
                                    long timeInMilliseconds = endTime - startTime;
                                    // Example: 3,725,000 ms is 3725 s, and 3725 % 60 = 5 s; 62 min
                                    // % 60 = 2 min; 1 h, shown as 01:02:05. Hours are taken modulo
                                    // 24, so a run of a day or more wraps.
                                    long seconds = timeInMilliseconds / 1000 % 60;
                                    long minutes = timeInMilliseconds / (60 * 1000) % 60;
                                    long hours = timeInMilliseconds / (60 * 60 * 1000) % 24;
                                    // An output larger than the input would give a negative
                                    // figure, so 0 is shown instead.
                                    if (reduce<0) reduce = 0;
                                    tv_progress.setText(getString(R.string.sReduce)+reduce+getString(R.string.sConsume) +String.format("%02d:%02d:%02d", hours, minutes,seconds));
                                    indexFile(destPath);
                                }

                                @Override
                                public void onFail() {
                                    btn_compress.setEnabled(true);
                                    Log.e("failed","success");
                                    btn_compress.setText(getString(R.string.sFinish));
                                    isProcessing = false;
                                    isDone = true;
                                    tv_indicator.setText(getString(R.string.sFailed));
                                    pb_compress.setVisibility(View.INVISIBLE);
                                    endTime = System.currentTimeMillis();
                                }

                                @Override
                                public void onProgress(float percent) {
                                    // The raw float text is shown, while the bar gets the value
                                    // truncated to int.
                                    tv_progress.setText(String.valueOf(percent) + getString(R.string.sPercent));
                                    pb_compress.setProgress((int) percent);
                                }
                            },quality);
                }else {
                    Intent intent = new Intent();
                    intent.setClass(CompressVideoActivity.this, EdittedVideosActivity.class);
                    startActivity(intent);
                    MyVideoPlayer.wathCounter = 1;
                    CompressVideoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SplashScreen.showInterAds(CompressVideoActivity.this);}
                    });
                    finish();
                }

            }
        });
        // These lookups come after the listener is set, which works because the listener reads the
        // views only when clicked, after initView has returned.
        tv_indicator = findViewById(R.id.tv_indicator);
        tv_progress = findViewById(R.id.tv_progress);
        pb_compress = findViewById(R.id.pb_compress);
        tv_input = findViewById(R.id.tv_input);
        tv_output = findViewById(R.id.tv_output);
        tvInData = findViewById(R.id.tv_inputSize);
        tvOutData = findViewById(R.id.tv_outputSize);
        // radio3 is checked by default, so an untouched group yields quality 3.
        RadioButton radioButton = findViewById(R.id.radio3);
        radioButton.setChecked(true);
        tv_output.setText(destPath);
        tv_input.setText(MyVideosActivity.pathFileInput);
        // Input size and duration are taken as already formatted by MyVideosActivity; only the
        // output figures are measured on this screen.
        tvInData.setText("File Size: "+ MyVideosActivity.fileSize+" , Duration: "+MyVideosActivity.fileDuration);
    }

    /**
     * Uses the first locale of the configuration on Android 7 and later, and the deprecated single
     * locale field before that; the result drives every date format on this screen.
     */
    private Locale getLocale() {
        Configuration config = getResources().getConfiguration();
        Locale sysLocale;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = getSystemLocale(config);
        } else {
            sysLocale = getSystemLocaleLegacy(config);
        }
        return sysLocale;
    }

    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config){
        return config.getLocales().get(0);
    }

    /**
     * Before Android 10 the file is passed to the media scanner so it enters the media index, and
     * the completion callback does nothing; from Android 10 this method does nothing.
     */
    private void indexFile(String outputPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            MediaScannerConnection.scanFile(this, new String[]{outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While compressing, leaving needs confirmation. The dialog cannot be dismissed from
        // outside, and its Cancel button leaves compression running.
        if (isProcessing){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(getResources().getString(R.string.askStopClose))
                    .setPositiveButton(getResources().getString(R.string.sYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The static flag is set before the task is cancelled, then the
                                // partial output is deleted. Any exception in these steps is only
                                // logged, and the screen stays open.
                                VideoController.isCanceled = true;
                                task.cancel(true);
                                File file = new File(destPath);
                                file.delete();
                                Intent intent = new Intent();
                                intent.setClass(CompressVideoActivity.this, MainMenu.class);
                                startActivity(intent);
                                SplashScreen.showInterAds(CompressVideoActivity.this);
                                finish();
                            } catch (Exception e) {
                                Log.e("Bug",e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.sCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // With no compression running, including after success or failure, back goes to
            // MainMenu and shows the interstitial.
            Intent intent = new Intent();
            intent.setClass(CompressVideoActivity.this, MainMenu.class);
            startActivity(intent);
            SplashScreen.showInterAds(CompressVideoActivity.this);
            finish();
        }
    }
}
