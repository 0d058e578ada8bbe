package com.lantetor.navexplorer.util;

import android.os.Handler;
import android.os.Looper;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;
import com.lantetor.navexplorer.model.WearSelectedFiles;
import com.lantetor.navexplorerlibrary.NavFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.vrallev.android.cat.Cat;

/**
 * Runs file operations through a root shell from RootTools. Every command is queued with id 0, and
 * results arrive only through the CommandCapture callbacks.
 */
public class RootHelper {

    public static void CreateDirectory(NavFile des, String name, WearSelectedFiles wearSelectedFiles)
    {
        // The full path is quoted as a single argument, so a name with spaces or quotes creates
        // one directory.
        String command = "mkdir " + shellQuote(des.getFile().getAbsolutePath() + "/" + name);
        Cat.d("Running command " + command);

        // /system is remounted read-write before each command in case the target lies on that
        // mount.
        simpleRemount();

        CommandCapture mkdirCommand = new CommandCapture(0, command) {
            @Override
            public void commandOutput(int id, String line) {
                Cat.d(line);
            }

            @Override
            public void commandTerminated(int id, String reason) {
            }

            @Override
            public void commandCompleted(int id, int exitcode) {
                Cat.d("Completed command");
                // The adapter refresh is posted to the main looper so it runs on the UI thread,
                // not the shell callback's thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(wearSelectedFiles::updateAdapters);
            }
        };
        try {
            RootTools.getShell(true).add(mkdirCommand);
        } catch (IOException | TimeoutException | RootDeniedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method deletes all selected files,
     *
     */
    public static void DeleteFiles(ArrayList<NavFile> deletedFiles, WearSelectedFiles wearSelectedFiles) {
        // delete files:
        for (final NavFile file : deletedFiles) {
            // check if the file is directory, if it is we
            // need to delete all the files inside it
            String baseDeleteFile;

            // The remount is repeated for every file in the list.
            simpleRemount();

            if (file.isDirectory()) {
                baseDeleteFile = "rm " + shellQuote(file.getFile().getAbsolutePath()) + "/*";
            } else {
                baseDeleteFile = "rm " + shellQuote(file.getFile().getAbsolutePath());
            }

            CommandCapture command;
            if(file.isDirectory())
            {
                // if file is directory then also the directory itself needs to be deleted
                String deleteDirectoryCommand = "rm -r " + shellQuote(file.getFile().getAbsolutePath());

                // Both commands go into one CommandCapture, so the directory's contents are
                // removed before "rm -r" removes the directory itself.
                command = new CommandCapture(0, baseDeleteFile, deleteDirectoryCommand) {
                    @Override
                    public void commandOutput(int id, String line) {
                        Cat.d(line);
                    }

                    @Override
                    public void commandTerminated(int id, String reason) {
                    }

                    @Override
                    public void commandCompleted(int id, int exitcode)
                    {
                        Cat.d("Completed command");
                        onMainThread(wearSelectedFiles);
                    }

                };
            }
            else
            {
                command = new CommandCapture(0, baseDeleteFile) {
                    @Override
                    public void commandOutput(int id, String line) {
                        Cat.d(line);
                    }

                    @Override
                    public void commandTerminated(int id, String reason) {
                    }

                    @Override
                    public void commandCompleted(int id, int exitcode)
                    {
                        Cat.d("Completed command");
                        onMainThread(wearSelectedFiles);
                    }

                };
            }
            try {
                RootTools.getShell(true).add(command);
            } catch (IOException | TimeoutException | RootDeniedException e) {
                e.printStackTrace();
            }
        }
        // This refresh runs right after queueing, before the shell has finished. The callbacks
        // refresh again on completion.
        wearSelectedFiles.updateAdapters();
    }


    /**
     * Method pastes all the files from the src directory  to the des directory
     *
     * @param sourceFile
     * @param des
     */
    public static void PasteFiles(ArrayList<NavFile> sourceFile, NavFile des,
                                                WearSelectedFiles wearSelectedFiles, boolean cut) {
        for (final NavFile f : sourceFile) {

            // Each source item gets its own remount and its own copy command.
            simpleRemount();
            // now we have the source files we are copying the files
            String command = "cp -r " + shellQuote(f.getFile().getAbsolutePath()) + " " + shellQuote(des.getFile().getAbsolutePath());

            CommandCapture copyCommand = new CommandCapture(0, command) {
                @Override
                public void commandCompleted(int id, int exitcode)
                {
                    Cat.d("Completed command");
                    onMainThread(wearSelectedFiles);

                    // For a cut, the source is deleted only from the completion callback, so the
                    // copy command has finished before deletion starts, and only once it succeeded.
                    if(cut && exitcode == 0)
                    {

                        ArrayList<NavFile> navFiles = new ArrayList<NavFile>();

                        navFiles.add(f);
                        DeleteFiles(navFiles, wearSelectedFiles);
                    }

                }
            };

            try {
                RootTools.getShell(true).add(copyCommand);
            } catch (IOException | TimeoutException | RootDeniedException e) {
                e.printStackTrace();
            }
        }

        // Clearing the caller's list does not affect queued callbacks, since each one holds its
        // own reference to f.
        sourceFile.clear();

    }

    public static void simpleRemount()
    {
        // Requests a read-write remount of /system through RootTools, then issues the same remount
        // as a raw shell command.
        RootTools.remount("/system/", "rw");

        CommandCapture remountCommand = new CommandCapture(0, "mount -o rw,remount /system");

        try
        {
            RootTools.getShell(true).add(remountCommand);
        }
        catch (IOException | TimeoutException | RootDeniedException e) {
            e.printStackTrace();
        }
    }

    public static void RenameFile(NavFile navFile, String name,  WearSelectedFiles wearSelectedFiles, ArrayList<NavFile> selectedFiles)
    {
        simpleRemount();

        // The new name is joined to the file's folder, so the file is renamed in place.
        CommandCapture renameCommand = new CommandCapture(0, "mv " + shellQuote(navFile.getFile().getAbsolutePath()) + " " + shellQuote(navFile.getFile().getParent() + "/" + name)) {
            @Override
            public void commandCompleted(int id, int exitcode)
            {
                Cat.d("Completed rename");
                // The selection is cleared only after the rename completes.
                selectedFiles.clear();
                onMainThread(wearSelectedFiles);
            }
        };
        try {
            RootTools.getShell(true).add(renameCommand);
        } catch (IOException | TimeoutException | RootDeniedException e) {
            e.printStackTrace();
        }
    }

    // The shell's callbacks run off the main thread, so the menu and lists are updated on it
    private static void onMainThread(WearSelectedFiles wearSelectedFiles)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            wearSelectedFiles.updateMenu();
            wearSelectedFiles.updateAdapters();
        });
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String value)
    {
        // Each embedded quote closes the string, adds an escaped quote and reopens. For example,
        // it's becomes 'it'\''s'. A null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

}
