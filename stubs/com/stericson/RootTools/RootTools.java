/*
 * Stand-in for RootTools 3.x (com.stericson.RootTools, not served), a device's root shell. Each
 * command runs with sh as this process's user, off the caller's thread, one after another in the order added;
 * its output lines and exit code go to the command's callbacks. isRootAvailable says whether an su
 * binary is on the PATH.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootTools {
    private static final Shell shell = new Shell();

    public static boolean isRootAvailable() {
        for (String dir : String.valueOf(System.getenv("PATH")).split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute()) return true;
        }
        return false;
    }

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        return shell;
    }

    public static Shell getShell(boolean root, int timeout) throws IOException, TimeoutException, RootDeniedException {
        return shell;
    }

    /** Remounts the mount at path with mode ("rw" or "ro"); true when mount succeeded. */
    public static boolean remount(String path, String mode) {
        try {
            return new ProcessBuilder("mount", "-o", "remount," + mode, path).redirectErrorStream(true)
                    .start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }
}
