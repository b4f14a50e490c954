package com.libraries.directories;

import java.io.File;

/**
 * The app's folder on external storage, with a sub folder for camera pictures and one for data.
 */
public class Directory {
    private static final String CAMERA_TAKEN = "CameraTaken";
    private static final String DATA = "Data";
    private final File root;

    public Directory(String path) {
        root = new File(path);
    }

    public boolean isExist() {
        return root.isDirectory();
    }

    public boolean createDir() {
        return root.mkdirs();
    }

    public boolean createSubDirCameraTaken() {
        return new File(root, CAMERA_TAKEN).mkdirs();
    }

    public boolean createSubDirData() {
        return new File(root, DATA).mkdirs();
    }

    /** The camera folder's path, ending in "/" so a file name can follow it. */
    public String getPFCameraTakenPath() {
        return new File(root, CAMERA_TAKEN).getPath() + File.separator;
    }
}
