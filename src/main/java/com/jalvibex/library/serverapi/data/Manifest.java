package com.jalvibex.library.serverapi.data;

import java.util.List;

/**
 * manifest.json of a bundle: one Stream for each file in the zip besides the manifest.
 */
public class Manifest {
    public int version;
    public String id;
    public List<Stream> files;
    public String no_video_reason;
    public TimeStamps time;
}
