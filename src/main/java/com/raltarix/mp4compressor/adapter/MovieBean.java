package com.raltarix.mp4compressor.adapter;

import android.net.Uri;

/** One video of the media store, with its size and duration already as texts. */
public class MovieBean {
    public long id;
    public String sdcardPath;
    public String duration;
    public String size;
    public String title;
    public Uri uri;

    public String getSize() {
        return size;
    }

    public String getDuration() {
        return duration;
    }
}
