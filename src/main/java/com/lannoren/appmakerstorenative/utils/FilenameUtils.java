package com.lannoren.appmakerstorenative.utils;

/**
 * Utilities for reading parts of file names.
 */
public class FilenameUtils {

    /**
     * The text after the last dot of the name, without the dot: "photo.jpg" gives "jpg"; a name
     * without a dot gives "".
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        // A dot before the last slash or backslash belongs to a folder: "dir.v2/file" gives "",
        // not "v2/file".
        if (dot < 0 || dot < separator) {
            return "";
        }
        return fileName.substring(dot + 1);
    }
}
