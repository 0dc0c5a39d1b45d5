// Stand-in for the video-compressor library's entry point: runs VideoController's work in an
// AsyncTask and reports to the listener on the main thread.
package com.vincent.videocompressor;

import android.os.AsyncTask;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /**
     * Compresses the input that VideoController.context and videoUri name into destPath; quality
     * 1 gives the smallest file, 3 the best picture. srcPath is the same input as a path.
     */
    public static VideoCompressTask compressVideo(String srcPath, String destPath, CompressListener listener, int quality) {
        VideoCompressTask task = new VideoCompressTask(listener, quality);
        task.execute(destPath);
        return task;
    }

    public static class VideoCompressTask extends AsyncTask<String, Float, Boolean> {
        private final CompressListener listener;
        private final int quality;

        VideoCompressTask(CompressListener listener, int quality) {
            this.listener = listener;
            this.quality = quality;
        }

        @Override
        protected void onPreExecute() {
            listener.onStart();
        }

        @Override
        protected Boolean doInBackground(String... destPath) {
            return VideoController.convertVideo(destPath[0], quality, this);
        }

        void progress(float percent) {
            publishProgress(percent);
        }

        @Override
        protected void onProgressUpdate(Float... percent) {
            listener.onProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        }
    }
}
