package com.tordator.lagu.djbadliar.fullbass;

import java.io.Serializable;

/**
 * One track of a playlist. A track type of "file" means the track is a path on the device;
 * any other type means a URL.
 */
public class AudioItem implements Serializable {
    static final String TRACK_TYPE_FILE = "file";

    public String title;
    public String description;
    public String url;
    public String path;
    public String trackType;

    AudioItem(final String file, final String title, final String description, final String trackType) {
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        if (TRACK_TYPE_FILE.equals(trackType)) {
            path = file;
        } else {
            url = file;
        }
    }
}
