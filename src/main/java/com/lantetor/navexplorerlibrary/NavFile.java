package com.lantetor.navexplorerlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

/**
 * A file that is either a java.io.File or a document reached through a content Uri (a picked
 * tree, such as an SD card). It only names the file, so lists of it travel in intent extras;
 * a document is looked up again through the given Context for each operation.
 */
public class NavFile implements Serializable {

    private final File file;
    private final String uri;
    private final String name;
    private final boolean directory;
    private final NavFile parent;

    private NavFile(File file, String uri, String name, boolean directory, NavFile parent) {
        this.file = file;
        this.uri = uri;
        this.name = name;
        this.directory = directory;
        this.parent = parent;
    }

    public static NavFile fromFile(File file) {
        return new NavFile(file, Uri.fromFile(file).toString(), file.getName(), false, null);
    }

    /** A file:// Uri or a bare absolute path gives a file, any other Uri a document. */
    public static NavFile fromSingleUri(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return fromFile(new File(uri.getPath()));
        }
        return fromDocument(DocumentFile.fromSingleUri(context, uri), null);
    }

    public static NavFile fromTreeUri(Context context, Uri treeUri) {
        return fromDocument(DocumentFile.fromTreeUri(context, treeUri), null);
    }

    private static NavFile fromDocument(DocumentFile document, NavFile parent) {
        if (document == null) return null;
        return new NavFile(null, document.getUri().toString(), document.getName(), document.isDirectory(), parent);
    }

    private DocumentFile document(Context context) {
        // Children listed from a tree keep the tree in their Uri, so fromTreeUri reaches them.
        return directory ? DocumentFile.fromTreeUri(context, getParsedUri())
                : DocumentFile.fromSingleUri(context, getParsedUri());
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return file != null ? file.isDirectory() : directory;
    }

    /** Whether the file lies outside external storage, where only root may change it. */
    public boolean isRootDirectory() {
        return file != null && !file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public File getFile() {
        return file;
    }

    public String getUri() {
        return uri;
    }

    public Uri getParsedUri() {
        return Uri.parse(uri);
    }

    public NavFile getParentFile() {
        if (file == null) return parent;
        File parentFile = file.getParentFile();
        return parentFile == null ? null : fromFile(parentFile);
    }

    public long length() {
        if (file != null) return file.length();
        DocumentFile document = document(App.getAppContext());
        return document == null ? 0 : document.length();
    }

    public NavFile[] listFiles(Context context) {
        if (file != null) {
            File[] files = file.listFiles();
            NavFile[] result = new NavFile[files == null ? 0 : files.length];
            for (int i = 0; i < result.length; i++) result[i] = fromFile(files[i]);
            return result;
        }
        DocumentFile[] documents = document(context).listFiles();
        NavFile[] result = new NavFile[documents.length];
        for (int i = 0; i < result.length; i++) result[i] = fromDocument(documents[i], this);
        return result;
    }

    public boolean hasFileWithName(Context context, String displayName) {
        for (NavFile child : listFiles(context)) {
            if (displayName.equals(child.getName())) return true;
        }
        return false;
    }

    public NavFile createDirectory(Context context, String displayName) {
        if (file != null) {
            File newDir = new File(file, displayName);
            return newDir.mkdirs() || newDir.isDirectory() ? fromFile(newDir) : null;
        }
        return fromDocument(document(context).createDirectory(displayName), this);
    }

    /**
     * As a document provider does, the mime type's extension is added to a name whose own
     * extension doesn't stand for that type.
     */
    public NavFile createFile(Context context, String mimeType, String displayName) {
        if (file != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            int dot = displayName.lastIndexOf('.');
            String ownType = dot < 0 ? null : MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(displayName.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (extension != null && !mimeType.equals(ownType)) {
                displayName = displayName + "." + extension;
            }
            File newFile = new File(file, displayName);
            try {
                newFile.createNewFile();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            return newFile.isFile() ? fromFile(newFile) : null;
        }
        return fromDocument(document(context).createFile(mimeType, displayName), this);
    }

    public boolean delete(Context context) {
        return file != null ? file.delete() : document(context).delete();
    }

    public boolean renameTo(Context context, String displayName) {
        return file != null ? file.renameTo(new File(file.getParentFile(), displayName))
                : document(context).renameTo(displayName);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NavFile && uri.equals(((NavFile) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
