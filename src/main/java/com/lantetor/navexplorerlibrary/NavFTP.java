package com.lantetor.navexplorerlibrary;

import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;

/**
 * A file listed by the watch's FTP server, which knows the folder it was listed in.
 */
public class NavFTP extends FTPFile {

    private final String directory;

    public NavFTP(FTPFile file, String directory) {
        setName(file.getName());
        setType(file.getType());
        setSize(file.getSize());
        setTimestamp(file.getTimestamp());
        setRawListing(file.getRawListing());
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    public String getMimeType() {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(getName()).toLowerCase());
    }
}
