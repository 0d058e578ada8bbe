/*
 * Keeps one shared selection and clipboard for a two-pane file browser: a local (mobile) pane and
 * a remote pane, backed by either an FTP adapter or a Bluetooth adapter. It turns that state into
 * menu flags, floating-button actions and service requests. Each change to the selection goes
 * through addFile, removeFile, copy, cut or a select method, and then updateMenu recomputes the
 * flags, sets each pane's button to add, transfer, copy or paste, and invalidates the options
 * menu. Transfers, deletes, renames, folder creation and opens are sent as intents to FTPService
 * or BluetoothService, picked by whichever remote adapter is set. progressReceiver is registered
 * to drive the progress bars and, on completion, to clear the selection and clipboard and refresh
 * both panes. The context must be a MainActivity, and the buttons, pane icons and adapters are
 * wired in through setters after construction.
 */
package com.lantetor.navexplorer.model;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Vibrator;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.activity.MainActivity;
import com.lantetor.navexplorer.adapter.BluetoothFileAdapter;
import com.lantetor.navexplorer.adapter.MobileFileAdapter;
import com.lantetor.navexplorer.adapter.WearFileAdapter;
import com.lantetor.navexplorer.service.BluetoothService;
import com.lantetor.navexplorer.service.FTPService;
import com.lantetor.navexplorer.util.SettingsUtil;
import com.lantetor.navexplorer.util.TutorialHelper;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.BluetoothFile;
import com.lantetor.navexplorerlibrary.NavFTP;
import com.lantetor.navexplorerlibrary.NavFile;
import com.lantetor.navexplorerlibrary.NavFiles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vrallev.android.cat.Cat;

import org.apache.commons.net.ftp.FTPFile;

/**
 * An instance is tied to one activity context. The selection list mixes NavFile, NavFTP and
 * BluetoothFile objects, which are told apart by exact class through isFile, isFTPFile and
 * isBluetoothFile.
 */
public class SelectedFiles
{
    /**
     * Quick-action codes for a pane's floating button. lastMobileAction and lastWearAction each
     * hold one of these, so the setters can pick the morph drawable that animates from the old
     * icon to the new one.
     */
    private static final int ACTION_ADD = 0;
    private static final int ACTION_TRANSFER = 1;
    private static final int ACTION_COPY = 2;
    private static final int ACTION_PASTE = 3;
    /**
     * Drawable resource last installed as the home indicator by changeHomeIcon. It starts at -1 so
     * the first call installs an icon. Being static, it is shared by every instance in the
     * process.
     */
    private static int currentHomeResource = -1;
    /**
     * Static like currentHomeResource, so a new instance starts from the button state the previous
     * one left. Both start at 0, which is ACTION_ADD.
     */
    private static int lastMobileAction = 0;
    private static int lastWearAction = 0;
    private Context context;
    private FloatingActionButton mobileFAB;
    private FloatingActionButton wearFAB;
    private CircularProgressBar mobileProgressBar;
    private CircularProgressBar wearProgressBar;
    private LinearLayout mobileSelectedIcon;
    private LinearLayout wearSelectedIcon;
    private MobileFileAdapter mobileFileAdapter;
    private WearFileAdapter wearFileAdapter;
    private BluetoothFileAdapter bluetoothFileAdapter;
    /**
     * Current selection across both panes. Local and remote entries can sit in it together, and
     * updateMenu reads its mix to choose the buttons.
     */
    private ArrayList<Object> selectedFiles = new ArrayList<>();
    /**
     * Entries captured by copy or cut. While it is non-empty, updateMenu puts both buttons in
     * paste mode whatever is selected. The duplicate walks prune this same list and clear it once
     * a request goes out.
     */
    private ArrayList<Object> clipboard = new ArrayList<>();
    /**
     * Menu visibility flags. Each updateMenu call resets them all to false and switches some back
     * on; the getters below expose them.
     */
    private boolean displayAddAction;
    private boolean displayCopyAction;
    private boolean displayCutAction;
    private boolean displayDeleteAction;
    private boolean displayClearClipboardAction;
    private boolean displayDeselectAllAction;
    private boolean displayRenameAction;
    private boolean displayAddSyncFolder;
    private boolean displayRemoveSyncFolder;
    /**
     * Set by cut and cleared by copy. It is sent to the service as the cut extra and reset to
     * false as soon as a transfer request is sent.
     */
    private boolean cut;
    /**
     * Which pane is active: true for the local pane, false for the remote one. It decides the
     * target of goUp, addFolder, isRootDir and selectAll, which progress bar receives updates, and
     * which pane icon is highlighted.
     */
    private boolean mobileListening = true;
    /**
     * Watches the remote file last opened, so that its saves go back; held here because a
     * collected FileObserver stops sending events.
     */
    private FileObserver openFileObserver;
    /**
     * Keeps registerProgressReceiver and unregisterProgressReceiver from registering or
     * unregistering progressReceiver twice.
     */
    private boolean progressListenerRegistered;
    /**
     * Handles broadcasts from the remote service that is in use. Any action other than an update
     * counts as completion, and the filter built in registerProgressReceiver adds only update and
     * complete actions.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent or a null action is ignored entirely.
            if(intent != null && intent.getAction() != null)
            {
                if(intent.getAction().equals(FTPService.BROADCAST_UPDATE) |
                    intent.getAction().equals(BluetoothService.BROADCAST_UPDATE))
                {
                    // The extra key follows the remote adapter that is set, FTP first. With
                    // neither adapter set, progress stays 0.
                    int progress = 0;
                    if(wearFileAdapter != null)
                    {
                        progress = intent.getIntExtra(FTPService.EXTRA_PROGRESS, 0);
                    }
                    else if(bluetoothFileAdapter != null)
                    {
                        progress = intent.getIntExtra(BluetoothService.EXTRA_PROGRESS, 0);
                    }
                    Cat.d("Got progress "+progress);

                    // Progress goes to the bar of the pane that is active when the broadcast
                    // arrives, not the pane that was active when the operation started.
                    // -1 means the progress isn't known yet.
                    CircularProgressBar progressBar = mobileListening ? mobileProgressBar : wearProgressBar;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminateMode(progress == -1);
                    if(progress != -1)
                    {
                        progressBar.setProgressWithAnimation(progress);
                    }
                }
                else
                {
                    Cat.d("Got complete");
                    // Unregistering first means later broadcasts are missed until the next request
                    // registers the receiver again.
                    unregisterProgressReceiver();
                    mobileProgressBar.setVisibility(View.GONE);
                    wearProgressBar.setVisibility(View.GONE);
                    mobileProgressBar.setProgressWithAnimation(0);
                    wearProgressBar.setProgressWithAnimation(0);
                    // An indeterminate bar keeps animating while hidden.
                    mobileProgressBar.setIndeterminateMode(false);
                    wearProgressBar.setIndeterminateMode(false);

                    // A finished operation ends both the selection and the clipboard. Both panes
                    // and the menu are then refreshed so the selected highlights and paste buttons
                    // go away.
                    selectedFiles.clear();
                    clipboard.clear();
                    mobileFileAdapter.updateFiles();
                    updateWearFiles();
                    updateMenu();
                    // A file extra on the completion broadcast selects the open-and-watch path:
                    // the named local file is opened in a viewer and watched for saves. Without it
                    // only the refresh above happens.
                    String fileToOpen = intent.getStringExtra(FTPService.EXTRA_FILE);
                    if(fileToOpen != null)
                    {
                        NavFile thisFile = NavFile.fromSingleUri(context,Uri.parse(fileToOpen));
                        // A close after writing re-uploads the file. A close without writing is
                        // accepted by the outer test but leads to no action.
                        FileObserver observer = new FileObserver(fileToOpen)
                        {
                            @Override
                            public void onEvent(int event, String path)
                            {
                                if(event == FileObserver.CLOSE_WRITE ||
                                        event == FileObserver.CLOSE_NOWRITE)
                                {
                                    // Upload the opened file again once it has been written
                                    if(event == FileObserver.CLOSE_WRITE)
                                    {
                                        // The remote original is read back from the files extra of
                                        // the same completion broadcast and wrapped in a
                                        // one-element list, because the upload action takes a
                                        // list. It is sent with cut false.
                                        Intent serviceIntent = null;
                                        ArrayList<Object> files = new ArrayList<>();
                                        if(wearFileAdapter != null)
                                        {
                                            files.add((FTPFile) intent.getSerializableExtra(FTPService.EXTRA_FILES));
                                            serviceIntent = new Intent(App.getAppContext(), FTPService.class);
                                            serviceIntent.setAction(FTPService.ACTION_UPLOAD);
                                            serviceIntent.putExtra(FTPService.EXTRA_FILES,files);
                                            serviceIntent.putExtra(FTPService.EXTRA_CUT,false);
                                        }
                                        else if(bluetoothFileAdapter != null)
                                        {
                                            files.add((BluetoothFile) intent.getParcelableExtra(BluetoothService.EXTRA_FILES));
                                            serviceIntent = new Intent(App.getAppContext(), BluetoothService.class);
                                            serviceIntent.setAction(BluetoothService.ACTION_UPLOAD);
                                            serviceIntent.putExtra(BluetoothService.EXTRA_FILES,files);
                                            serviceIntent.putExtra(BluetoothService.EXTRA_CUT,false);
                                        }

                                        if(serviceIntent != null)
                                        {
                                            // The re-upload runs from the local side, so its
                                            // progress goes to the local pane's bar.
                                            mobileListening = true;
                                            registerProgressReceiver();
                                            App.getAppContext().startService(serviceIntent);
                                            cut = false;
                                        }
                                    }
                                }
                            }
                        };
                        // Watching starts before the viewer is launched, so a save made right
                        // after opening is still seen.
                        observer.startWatching();
                        openFileObserver = observer;
                        // The viewer is started from the activity, not the receiver's context.
                        OpenFile(SelectedFiles.this.context,thisFile);
                        Cat.d("Got file");
                    }
                    else
                    {
                        Cat.d("Didn't get file");
                    }
                }
            }
        }
    };

    /**
     * The context is later cast to MainActivity in addFile and updateMenu. It is also used to
     * start services, register the receiver and show dialogs.
     */
    public SelectedFiles(Context context)
    {
        this.context = context;
    }

    /**
     * Expects the layout's first child to be the FloatingActionButton and its second the progress
     * bar. The updateMenu call then binds the button's current action.
     */
    public void setMobileFAB(FrameLayout layout)
    {
        mobileFAB = (FloatingActionButton) layout.getChildAt(0);
        mobileProgressBar = (CircularProgressBar) layout.getChildAt(1);
        updateMenu();
    }

    /**
     * Same layout contract as setMobileFAB, for the remote pane.
     */
    public void setWearFAB(FrameLayout layout)
    {
        wearFAB = (FloatingActionButton) layout.getChildAt(0);
        wearProgressBar = (CircularProgressBar) layout.getChildAt(1);
        updateMenu();
    }

    /**
     * Tapping the local pane's icon makes that pane active. updateMenu then recolors both icons.
     */
    public void setMobileSelectedIcon(LinearLayout selectedIcon)
    {
        mobileSelectedIcon = selectedIcon;
        mobileSelectedIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Cat.d("Selected mobile");
                mobileListening = true;
                updateMenu();
            }
        });
    }

    /**
     * Tapping the remote pane's icon makes that pane active and recolors both icons.
     */
    public void setWearSelectedIcon(LinearLayout selectedIcon)
    {
        wearSelectedIcon = selectedIcon;
        wearSelectedIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Cat.d("Selected wear");
                mobileListening = false;
                updateMenu();
            }
        });
    }

    public void setMobileFileAdapter(MobileFileAdapter mobileFileAdapter)
    {
        this.mobileFileAdapter = mobileFileAdapter;
    }

    /**
     * Only one remote adapter is meant to be in use. Wherever the code checks both, the FTP
     * adapter is tested first and wins.
     */
    public void setWearFileAdapter(WearFileAdapter wearFileAdapter)
    {
        this.wearFileAdapter = wearFileAdapter;
    }

    public void setBluetoothFileAdapter(BluetoothFileAdapter bluetoothFileAdapter)
    {
        this.bluetoothFileAdapter = bluetoothFileAdapter;
    }

    /**
     * Like the other getters, this returns the value left by the last updateMenu call.
     */
    public boolean getDisplayAddAction()
    {
        return displayAddAction;
    }

    public boolean getDisplayCopyAction()
    {
        return displayCopyAction;
    }

    public boolean getDisplayCutAction()
    {
        return displayCutAction;
    }

    public boolean getDisplayDeleteAction()
    {
        return displayDeleteAction;
    }

    public boolean getDisplayClearClipboardAction()
    {
        return displayClearClipboardAction;
    }

    public boolean getDisplayDeselectAllAction()
    {
        return displayDeselectAllAction;
    }

    public boolean getDisplayRenameAction()
    {
        return displayRenameAction;
    }

    public boolean getDisplayAddSyncFolder()
    {
        return displayAddSyncFolder;
    }

    public boolean getDisplayRemoveSyncFolder()
    {
        return displayRemoveSyncFolder;
    }

    /**
     * Matches by location rather than by object. Remote entries match on name and directory, local
     * entries on Uri, and each is compared only with selected entries of the same class. Example:
     * a freshly listed NavFTP named a.txt in /docs matches a selected NavFTP a.txt in /docs even
     * when the two are different objects.
     */
    public boolean isFileSelected(Object thisFile)
    {
        if(isFTPFile(thisFile))
        {
            NavFTP file = (NavFTP) thisFile;
            for(int i = 0; i < selectedFiles.size(); i++)
            {
                if(isFTPFile(selectedFiles.get(i)))
                {
                    NavFTP selectedFile = (NavFTP) selectedFiles.get(i);
                    if(selectedFile.getName().equals(file.getName()) &&
                            selectedFile.getDirectory().equals(file.getDirectory()))
                    {
                        return true;
                    }
                }
            }
        }
        else if(isBluetoothFile(thisFile))
        {
            BluetoothFile file = (BluetoothFile) thisFile;
            for(int i = 0; i < selectedFiles.size(); i++)
            {
                if(isBluetoothFile(selectedFiles.get(i)))
                {
                    BluetoothFile selectedFile = (BluetoothFile) selectedFiles.get(i);
                    if(selectedFile.getName().equals(file.getName()) &&
                            selectedFile.getDirectory().equals(file.getDirectory()))
                    {
                        return true;
                    }
                }
            }
        }
        else if(isFile(thisFile))
        {
            NavFile file = (NavFile) thisFile;
            for(int i = 0; i < selectedFiles.size(); i++)
            {
                if(isFile(selectedFiles.get(i)))
                {
                    if(((NavFile)selectedFiles.get(i)).getUri().equals(file.getUri()))
                    {
                        return true;
                    }
                }
            }
        }
        // Reached when no field match was found. It falls back to equals, which also covers
        // entries of any other class.
        return selectedFiles.contains(thisFile);
    }

    /**
     * updateMenu reads this count too, to decide whether rename is offered and what the title
     * shows.
     */
    public int getSelectedFilesSize()
    {
        return selectedFiles.size();
    }

    /**
     * Only the active pane is checked. Mobile root is the external storage directory, or on a card
     * the picked tree, the document with no parent (a document has no File). Remote root
     * is an empty directory or "/" for FTP, and an empty directory for Bluetooth. Returns false
     * when the active pane has no adapter.
     */
    public boolean isRootDir()
    {
        if(mobileListening && mobileFileAdapter != null)
        {
            NavFile directory = mobileFileAdapter.getCurrentDirectory();
            // Example: with external storage at /storage/emulated/0, a directory at exactly that
            // path is root, while /storage/emulated/0/Download is not.
            if(directory.getFile() == null ? directory.getParentFile() == null
                    : directory.getFile().getAbsolutePath().equals(
                    Environment.getExternalStorageDirectory().getAbsolutePath()))
                return true;
        }

        // Both remote checks can run in turn; when the FTP pane is not at root, the Bluetooth
        // adapter is still consulted before false is returned.
        if(!mobileListening && wearFileAdapter != null)
        {
            if(wearFileAdapter.getCurrentDirectory().isEmpty() ||
                    wearFileAdapter.getCurrentDirectory().equals("/"))
                return true;
        }

        if(!mobileListening && bluetoothFileAdapter != null)
        {
            if(bluetoothFileAdapter.getCurrentDirectory().getDirectory().isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Switching panes through here keeps the icon colors and buttons in step with the new active
     * pane.
     */
    public void setMobileListening(boolean mobileListening)
    {
        this.mobileListening = mobileListening;
        updateMenu();
    }

    /**
     * Moves the active pane to its parent directory. The local pane refreshes its list explicitly,
     * while the remote adapters are only handed the new directory. No root check is made here;
     * isRootDir is the separate test.
     */
    public void goUp()
    {
        if(mobileListening && mobileFileAdapter != null)
        {
            mobileFileAdapter.setDir(mobileFileAdapter.getCurrentDirectory().getParentFile());
            mobileFileAdapter.updateFiles();
        }
        else if( !mobileListening && wearFileAdapter != null)
        {
            wearFileAdapter.setCurrentDirectory(wearFileAdapter.getParentDir());
        }
        else if(!mobileListening && bluetoothFileAdapter != null)
        {
            bluetoothFileAdapter.setCurrentDirectory(bluetoothFileAdapter.getCurrentDirectory()
                    .getParentDir());
        }
    }

    /**
     * Adds an entry unless an equal one is already selected. It then shows the first-selection
     * tutorial on the button of the entry's pane, refreshes the menu and gives a short vibration.
     * Adding an equal entry again changes nothing and does not vibrate.
     */
    public void addFile(Object thisFile)
    {
        if(!selectedFiles.contains(thisFile))
        {
            selectedFiles.add(thisFile);
            MainActivity activity = (MainActivity) context;
            // Remote entries point the tutorial at the remote button. Only an exact NavFile
            // switches it to the local one.
            FloatingActionButton fab = wearFAB;
            if(isFile(thisFile))
            {
                fab = mobileFAB;
            }
            TutorialHelper tutorial = new TutorialHelper(activity);
            tutorial.showFirstSelection(fab);

            updateMenu();
            vibrate();
        }
    }

    /**
     * Removes the first equal entry. An absent entry leaves the menu untouched.
     */
    public void removeFile(Object thisFile)
    {
        if(selectedFiles.contains(thisFile))
        {
            selectedFiles.remove(thisFile);
            updateMenu();
        }
    }

    /**
     * Returns true if any selected local directory has the same File path as a saved sync folder;
     * remote entries and plain files are ignored. Example: with sync folder /sdcard/Music, a
     * selected directory /sdcard/Music gives true, while a selected file /sdcard/Music/a.mp3 does
     * not.
     */
    private boolean isSyncSelected()
    {
        ArrayList<NavFile> syncFolders = SettingsUtil.INSTANCE.getSyncFolders(context);
        for(NavFile syncFolder : syncFolders)
        {
            for(Object thisFile : selectedFiles)
            {
                //check if a sync folder was long clicked
                if(isFile(thisFile))
                {
                    NavFile file = (NavFile) thisFile;
                    if(file.isDirectory() && syncFolder.getFile().getPath().equals(
                                file.getFile().getPath()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Prompts for a folder name and creates it in the active pane. Locally the folder is created
     * straight through the current directory. Remotely a create request goes to the service, and
     * the completion broadcast refreshes the remote list. The keyboard is forced open when the
     * dialog shows and hidden by either button.
     */
    public void addFolder()
    {
        final EditText input = new EditText(context);
        // The padding comes from a dimension resource, truncated to whole pixels.
        int padding = (int) context.getResources().getDimension(R.dimen.edit_text_padding);
        input.setPadding(padding,padding,padding,padding);
        new AlertDialog.Builder(context).setTitle(R.string.new_folder_title)
                .setMessage(R.string.folder_prompt)
                .setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String value = input.getText().toString();
                // The target pane is decided when Ok is pressed, not when the dialog opened.
                if(mobileListening)
                {
                    NavFile dir = getMobileDirectory(mobileFileAdapter);
                    dir.createDirectory(context, value);
                    mobileFileAdapter.updateFiles();
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(),0);
                }
                else
                {
                    // With no remote adapter set, no request is sent, but the log line and
                    // keyboard hiding still run.
                    if(wearFileAdapter != null)
                    {
                        Intent intent = new Intent(context, FTPService.class);
                        intent.setAction(FTPService.ACTION_CREATE);
                        intent.putExtra(FTPService.EXTRA_NAME,value);
                        // The receiver is registered before the service starts, so a fast
                        // completion broadcast is not missed.
                        registerProgressReceiver();
                        context.startService(intent);
                    }
                    else if(bluetoothFileAdapter != null)
                    {
                        Intent intent = new Intent(context, BluetoothService.class);
                        intent.setAction(BluetoothService.ACTION_CREATE);
                        intent.putExtra(BluetoothService.EXTRA_DIRECTORY,value);
                        registerProgressReceiver();
                        context.startService(intent);
                    }
                    Cat.d("Sent create intent");
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(),0);
                }
                // The menu refreshes at once, but the remote listing changes only when the
                // completion broadcast arrives.
                updateMenu();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(input.getWindowToken(),0);
            }
        }).show();
        // Focus plus a forced keyboard lets the user start typing without tapping the field.
        input.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Renames the first selected entry, so it needs a non-empty selection. updateMenu offers
     * rename only when exactly one entry is selected.
     */
    public void renameFile()
    {
        final EditText input = new EditText(context);
        int padding = (int) context.getResources().getDimension(R.dimen.edit_text_padding);
        input.setPadding(padding,padding,padding,padding);
        String current = "";
        // A local entry is recognised by its class. A remote entry is cast according to whichever
        // remote adapter is set.
        if(isFile(selectedFiles.get(0)))
            current = ((NavFile) selectedFiles.get(0)).getName();
        else if(wearFileAdapter != null)
            current = ((NavFTP) selectedFiles.get(0)).getName();
        else if(bluetoothFileAdapter != null)
            current = ((BluetoothFile) selectedFiles.get(0)).getName();
        input.setText(current);
        // Pre-selects the name up to its last dot, so typing replaces the stem and keeps the
        // extension. Example: "report.final.pdf" selects 0 to 12, which is "report.final". A name
        // without a dot is selected whole.
        if(current.indexOf('.') != -1)
        {
            input.setSelection(0,current.lastIndexOf('.'));
        }
        else
        {
            input.setSelection(0,current.length());
        }
        new AlertDialog.Builder(context).setTitle(R.string.rename_file_title)
                .setMessage(R.string.rename_prompt)
                .setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String value = input.getText().toString();
                // A local rename runs synchronously through NavFiles, so the selection and the
                // list can be refreshed immediately.
                if(isFile(selectedFiles.get(0)))
                {
                    NavFile file = (NavFile) selectedFiles.get(0);

                    NavFiles.renameFile(context, file, value);
                    selectedFiles.clear();
                    mobileFileAdapter.updateFiles();
                    updateMenu();
                }
                else
                {
                    // A remote rename sends the old name, the new name and the directory. The
                    // completion broadcast later refreshes both panes and the menu.
                    if(wearFileAdapter != null)
                    {
                        NavFTP file = (NavFTP) selectedFiles.get(0);
                        Intent intent = new Intent(context, FTPService.class);
                        intent.setAction(FTPService.ACTION_RENAME);
                        intent.putExtra(FTPService.EXTRA_FILE,file.getName());
                        intent.putExtra(FTPService.EXTRA_NAME,value);
                        intent.putExtra(FTPService.EXTRA_DIRECTORY,file.getDirectory());
                        context.startService(intent);
                    }
                    else if(bluetoothFileAdapter != null)
                    {
                        BluetoothFile file = (BluetoothFile) selectedFiles.get(0);
                        Intent intent = new Intent(context, BluetoothService.class);
                        intent.setAction(BluetoothService.ACTION_RENAME);
                        intent.putExtra(BluetoothService.EXTRA_FILE,file.getName());
                        intent.putExtra(BluetoothService.EXTRA_NAME,value);
                        intent.putExtra(BluetoothService.EXTRA_DIRECTORY,file.getDirectory());
                        context.startService(intent);
                    }
                    // The remote pane becomes active so progress shows on its bar. The selection
                    // is cleared here without a menu update; the completion broadcast calls
                    // updateMenu.
                    registerProgressReceiver();
                    mobileListening = false;
                    selectedFiles.clear();
                }
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(input.getWindowToken(),0);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Canceled.
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(input.getWindowToken(),0);
            }
        }).show();
        input.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Starts the duplicate walk at index 0 with an empty skip list. download means remote to
     * local; otherwise local to remote. The walk prunes and clears the very list passed in, so
     * handing over selectedFiles or clipboard empties it once a request is sent.
     */
    private void checkForExisting(ArrayList<Object> thisFiles, boolean download)
    {
        final ArrayList<Object> files = thisFiles;
        ArrayList<Object> skippedFiles = new ArrayList<>();
        if(download)
            checkForDuplicateDownload(0,skippedFiles,files);
        else
            checkForDuplicateUpload(0,skippedFiles,files);
    }

    /**
     * Walks the files one at a time. When a name already exists in the local current directory, it
     * shows a Replace dialog and continues from the chosen button, so the walk proceeds
     * asynchronously on the UI thread. Yes keeps the file; No adds it to skips. Past the end, the
     * skipped files are removed and one download request for the rest goes to the service that
     * matches the remote adapter.
     */
    private void checkForDuplicateDownload(final int index, final ArrayList<Object> skips,
                                           final ArrayList<Object> files)
    {
        Cat.d("index "+index+" : "+files.size());
        if(index < files.size())
        {
            String name;
            if(isFile(files.get(index)))
                name = ((NavFile) files.get(index)).getName();
            else
                name = GetFileName(files.get(index));
            // Names are compared with the local pane's current directory, which is also the
            // download target.
            if(getMobileDirectory(mobileFileAdapter).hasFileWithName(context,name))
            {
                Cat.d("file exists");

                String message = "A file with the name "+name+" already exists.";
                new AlertDialog.Builder(context).setTitle("Replace File?")
                        .setMessage(message)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        checkForDuplicateDownload(index+1,skips,files);
                                    }
                                })
                        .setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                skips.add(files.get(index));
                                checkForDuplicateDownload(index+1,skips,files);
                            }
                        }).show();
            }
            else
            {
                Cat.d("File does not exist");
                checkForDuplicateDownload(index+1,skips,files);
            }
        }
        else
        {
            // Example: files [a, b, c] with No answered for b become [a, c] before the request is
            // built.
            files.removeAll(skips);
            Intent intent = null;
            if(wearFileAdapter != null)
            {
                intent = new Intent(context, FTPService.class);
                intent.setAction(FTPService.ACTION_DOWNLOAD);
                intent.putExtra(FTPService.EXTRA_FILES, files);
                // The target directory is the local pane's current directory, passed as a Uri
                // string.
                intent.putExtra(FTPService.EXTRA_DIRECTORY,
                        getMobileDirectory(mobileFileAdapter).getUri().toString());
                intent.putExtra(FTPService.EXTRA_CUT, cut);
            }
            else if(bluetoothFileAdapter != null)
            {
                intent = new Intent(context, BluetoothService.class);
                intent.setAction(BluetoothService.ACTION_DOWNLOAD);
                intent.putExtra(BluetoothService.EXTRA_FILES, files);
                intent.putExtra(BluetoothService.EXTRA_DIRECTORY,
                        getMobileDirectory(mobileFileAdapter).getUri().toString());
                intent.putExtra(BluetoothService.EXTRA_CUT, cut);
            }
            // Nothing is cleared when no request went out.
            if(intent != null)
            {
                context.startService(intent);
                cut = false;
                registerProgressReceiver();
                // Clearing here empties the caller's own selection or clipboard list.
                files.clear();
            }
        }
    }

    /**
     * Gates the upload walk, which needs a remote listing to compare against.
     */
    private boolean hasAdapter()
    {
        return wearFileAdapter != null || bluetoothFileAdapter != null;
    }

    /**
     * Dispatches on exact class. Anything that is neither a BluetoothFile nor a NavFTP is cast to
     * NavFile.
     */
    public static String GetFileName(Object thisObject)
    {
        if(isBluetoothFile(thisObject))
        {
            return ((BluetoothFile) thisObject).getName();
        }
        else if(isFTPFile(thisObject))
        {
            return ((NavFTP) thisObject).getName();
        }
        else
            return ((NavFile) thisObject).getName();
    }

    /**
     * Looks for an exact name match in the remote adapter's current listing, FTP first. With
     * neither adapter set it returns false.
     */
    private boolean fileExists(String filename)
    {
        if(wearFileAdapter != null)
        {
            ArrayList<NavFTP> files = wearFileAdapter.getFiles();
            for(int i = 0; i < files.size(); i++)
            {
                if(files.get(i).getName().equals(filename))
                {
                    return true;
                }
            }
        }
        else if(bluetoothFileAdapter != null)
        {
            ArrayList<BluetoothFile> files = bluetoothFileAdapter.getFiles();
            for(int i = 0; i < files.size(); i++)
            {
                if(files.get(i).getName().equals(filename))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows the same dialog-driven walk as downloads, but compares names with the remote
     * listing. Without an adapter it goes straight to the send branch, where no intent is built,
     * so nothing is sent or cleared.
     */
    private void checkForDuplicateUpload(final int index, final ArrayList<Object> skips,
                                         final ArrayList<Object> files)
    {
        Cat.d("index "+index+" : "+files.size());
        if(index < files.size() && hasAdapter())
        {
            final Object thisObject = files.get(index);
            String thisFilename = GetFileName(thisObject);
            if(fileExists(thisFilename))
            {
                Cat.d("file exists");

                // The replace message is a format string resource that takes the file name.
                final String message = String.format(App.getAppContext().getString(
                        R.string.replace_message),thisFilename);
                new AlertDialog.Builder(context).setTitle(R.string.replace_file)
                        .setMessage(message)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        checkForDuplicateUpload(index+1,skips,files);
                                    }
                                })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                skips.add(thisObject);
                                checkForDuplicateUpload(index+1,skips,files);
                            }
                        }).show();
            }
            else
            {
                Cat.d("File does not exist");
                checkForDuplicateUpload(index+1,skips,files);
            }
        }
        else
        {
            files.removeAll(skips);
            Intent intent = null;
            if(wearFileAdapter != null)
            {
                intent = new Intent(context, FTPService.class);
                intent.setAction(FTPService.ACTION_UPLOAD);
                intent.putExtra(FTPService.EXTRA_FILES,files);
                intent.putExtra(FTPService.EXTRA_CUT, cut);
            }
            else if(bluetoothFileAdapter != null)
            {
                intent = new Intent(context, BluetoothService.class);
                intent.setAction(BluetoothService.ACTION_UPLOAD);
                intent.putExtra(BluetoothService.EXTRA_FILES, files);
                intent.putExtra(BluetoothService.EXTRA_CUT,cut);
            }
            if(intent != null)
            {
                // The local pane becomes active so upload progress shows on its bar.
                mobileListening = true;
                registerProgressReceiver();
                context.startService(intent);
                cut = false;
                files.clear();
            }
        }
    }

    /**
     * Copies the selection into a new clipboard list, so later selection changes don't alter it,
     * then clears the selection. Both panes refresh to drop their highlights, and updateMenu
     * switches both buttons to paste.
     */
    public void copy()
    {
        clipboard = new ArrayList<>(selectedFiles);
        selectedFiles.clear();
        updateWearFiles();
        mobileFileAdapter.updateFiles();
        cut = false;
        updateMenu();
    }

    /**
     * Same as copy, but sets cut, so the next transfer request carries the cut flag.
     */
    public void cut()
    {
        clipboard = new ArrayList<>(selectedFiles);
        selectedFiles.clear();
        updateWearFiles();
        mobileFileAdapter.updateFiles();
        cut = true;
        updateMenu();
    }

    /**
     * Pasting into the local pane downloads the clipboard, and the walk then prunes and clears the
     * clipboard list itself.
     */
    private void pasteMobile()
    {
        checkForExisting(clipboard, true);
    }

    /**
     * Pasting into the remote pane uploads the clipboard through the same walk.
     */
    private void pasteWear()
    {
        checkForExisting(clipboard, false);
    }

    /**
     * After confirmation, sends the selection to the service that matches the remote adapter. With
     * no remote adapter set, Yes does nothing.
     */
    public void delete()
    {
        new AlertDialog.Builder(context).setTitle(R.string.delete_files)
                .setMessage(R.string.confirm_delete)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = null;
                        if(wearFileAdapter != null)
                        {
                            intent = new Intent(context, FTPService.class);
                            intent.setAction(FTPService.ACTION_DELETE);
                            // The selection list is passed as it stands. It is cleared only when
                            // the completion broadcast arrives.
                            intent.putExtra(FTPService.EXTRA_FILES,selectedFiles);
                        }
                        else if(bluetoothFileAdapter != null)
                        {
                            intent = new Intent(context, BluetoothService.class);
                            intent.setAction(BluetoothService.ACTION_DELETE);
                            intent.putExtra(BluetoothService.EXTRA_FILES,selectedFiles);
                        }
                        if(intent != null)
                        {
                            context.startService(intent);
                            mobileListening = true;
                            registerProgressReceiver();
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // nothing
            }
        }).show();
    }

    /**
     * Once the clipboard is empty, updateMenu falls back to the selection-based buttons.
     */
    public void clearClipboard()
    {
        clipboard.clear();
        updateMenu();
    }

    /**
     * Adds every entry of the active pane's current directory. Equal entries are removed first so
     * nothing is listed twice, and selections in the other pane are kept.
     */
    public void selectAll()
    {
        if(mobileListening)
        {
            if(mobileFileAdapter != null)
            {
                // The local list is fetched fresh from storage rather than taken from the adapter.
                ArrayList<NavFile> all = NavFiles.fetchList(context, mobileFileAdapter.getCurrentDirectory());
                selectedFiles.removeAll(all);
                selectedFiles.addAll(all);
                mobileFileAdapter.updateFiles();
            }
        }
        else
        {
            ArrayList<?> wearFiles = getAllWearFiles();
            selectedFiles.removeAll(wearFiles);
            selectedFiles.addAll(wearFiles);
            updateWearFiles();
        }
        updateMenu();
        // The local adapter is refreshed again after updateMenu, even when the remote pane was the
        // target.
        if(mobileFileAdapter != null)
        {
            mobileFileAdapter.updateFiles();
        }
    }

    /**
     * Replaces the selection with the active pane's entries that were not selected. Locally: fetch
     * the directory and drop entries equal to a selected NavFile. Remotely: take the listing plus
     * the selection through a set, minus the selection. In both branches, entries from the other
     * pane leave the selection. Example: listing [a, b, c] with b selected becomes [a, c].
     */
    public void selectInverse()
    {
        if(mobileListening)
        {
            try
            {
                List<NavFile> list = NavFiles.fetchList(context, mobileFileAdapter.getCurrentDirectory());
                List<NavFile> mediaFiles = new ArrayList<>();
                for(Object selectedFile : selectedFiles)
                {
                    if(isFile(selectedFile))
                    {
                        mediaFiles.add((NavFile) selectedFile);
                    }
                }
                List<NavFile> filesToRemove = new ArrayList<>();
                for(NavFile currentFile : list)
                {
                    for(NavFile mediaFile : mediaFiles)
                    {
                        if(currentFile.equals(mediaFile))
                        {
                            filesToRemove.add(currentFile);
                            Cat.d("Found file to remove "+currentFile.getUri().toString());
                        }
                    }
                }
                selectedFiles.clear();
                selectedFiles.addAll(list);
                selectedFiles.removeAll(filesToRemove);
                mobileFileAdapter.updateFiles();
            }
            catch(NullPointerException e)
            {
                // The exception is printed and the method carries on to updateMenu.
                e.printStackTrace();
            }
        }
        else
        {
            ArrayList deselectedFiles = getAllWearFiles();
            ArrayList<?> selected = new ArrayList<>(selectedFiles);
            //Append selected to the list
            deselectedFiles.addAll(selected);
            //Make a set to filter out dupes
            Set<Object> filePathsSet = new HashSet<>();
            // A HashSet keeps no order, so the new selection's order need not follow the listing.
            filePathsSet.addAll(deselectedFiles);
            //Put file paths back into array list
            final ArrayList<Object> filePaths = new ArrayList<>(filePathsSet);
            //Remove selected, leaving the inverse
            filePaths.removeAll(new HashSet<>(selected));
            selectedFiles.clear();
            selectedFiles.addAll(filePaths);
            updateWearFiles();
        }
        updateMenu();
    }

    /**
     * FTP listing first, then Bluetooth. With neither adapter set, a new empty list is returned.
     */
    public ArrayList<?> getAllWearFiles()
    {
        if(wearFileAdapter != null)
        {
            return wearFileAdapter.getFiles();
        }
        else if(bluetoothFileAdapter != null)
        {
            return bluetoothFileAdapter.getFiles();
        }
        return new ArrayList<>();
    }

    /**
     * Needs the local adapter to be set, since it refreshes that adapter unconditionally.
     */
    public void deselectAll()
    {
        selectedFiles.clear();
        updateWearFiles();
        mobileFileAdapter.updateFiles();
        updateMenu();
    }

    /**
     * Uploads the selection with the local pane active, so progress appears on its bar.
     */
    private void transferFilesToServer()
    {
        mobileListening = true;
        checkForExisting(selectedFiles, false);
    }

    /**
     * Downloads the selection with the remote pane active, so progress appears on the remote bar.
     */
    private void transferFilesFromServer()
    {
        mobileListening = false;
        checkForExisting(selectedFiles, true);
    }

    /**
     * Saves each selected local directory as a sync folder; files and remote entries are skipped.
     * The menu is not refreshed here.
     */
    public void addSyncFolder()
    {
        for(Object thisFile : selectedFiles)
        {
            if(isFile(thisFile))
            {
                NavFile file = (NavFile) thisFile;
                if(file.isDirectory())
                {
                    SettingsUtil.INSTANCE.addSyncFolder(context, file);
                }
            }
        }
    }

    /**
     * Removes each selected local directory from the sync folders. As with adding, files and
     * remote entries are skipped and the menu is not refreshed.
     */
    public void removeSyncFolder()
    {
        for(Object thisFile : selectedFiles)
        {
            if(isFile(thisFile))
            {
                NavFile file = (NavFile) thisFile;
                if(file.isDirectory())
                {
                    SettingsUtil.INSTANCE.removeSyncFolder(context, file);
                }
            }
        }
    }

    private static NavFile getMobileDirectory(MobileFileAdapter mobileFileAdapter)
    {
        return mobileFileAdapter.getCurrentDirectory();
    }

    /**
     * Recomputes everything from the clipboard and the selection, in priority order. A non-empty
     * clipboard puts both buttons in paste mode. Otherwise a selection chooses transfer, add or
     * copy by which panes it comes from. With neither, both buttons go back to add folder. It ends
     * by invalidating the options menu so the flags are read again.
     */
    public void updateMenu()
    {
        // Every flag starts false, so each branch only switches on what it needs.
        displayAddAction = false;
        displayCutAction = false;
        displayCopyAction = false;
        displayDeleteAction = false;
        displayClearClipboardAction = false;
        displayDeselectAllAction = false;
        displayRenameAction = false;
        displayAddSyncFolder = false;
        displayRemoveSyncFolder = false;

        MainActivity context = (MainActivity) this.context;
        // Icons are recolored only once both are set. The active pane gets the primary color and
        // the other the dark variant.
        if(mobileSelectedIcon != null && wearSelectedIcon != null)
        {
            if(mobileListening)
            {
                mobileSelectedIcon.setBackgroundColor(context.getResources().getColor(
                        R.color.colorPrimary));
                wearSelectedIcon.setBackgroundColor(context.getResources().getColor(
                        R.color.colorPrimaryDark));
            }
            else
            {
                mobileSelectedIcon.setBackgroundColor(context.getResources().getColor(
                        R.color.colorPrimaryDark));
                wearSelectedIcon.setBackgroundColor(context.getResources().getColor(
                        R.color.colorPrimary));
            }
        }


        // The clipboard beats the selection: with anything copied, no count is shown and the home
        // icon returns to its menu state.
        if(clipboard.size() > 0)
        {
            setQuickActionPasteMobile();
            setQuickActionPasteWear();
            displayCopyAction = true;
            displayCutAction = true;
            displayAddAction = true;
            displayClearClipboardAction = true;
            showMenu(context);
        }
        else if(selectedFiles.size() > 0)
        {
            if(isSyncSelected())
            {
                displayRemoveSyncFolder = true;
            }
            // Example: two local files give upload on the local button and add folder on the
            // remote one. Two remote files give add on local and download on remote. A mix gives
            // copy on both.
            if(onlyMobileSelected())
            {
                setQuickActionTransferMobile();
                setQuickActionAddWear();
                displayCopyAction = true;
                displayAddSyncFolder = true;
            }
            else if(onlyWearSelected())
            {
                setQuickActionAddMobile();
                setQuickActionTransferWear();
                displayCopyAction = true;
            }
            else
            {
                setQuickActionCopyMobile();
                setQuickActionCopyWear();
                displayAddSyncFolder = true;
            }
            displayCutAction = true;
            displayAddAction = true;
            displayDeleteAction = true;
            displayDeselectAllAction = true;
            // This branch already has at least one entry, so rename appears for exactly one.
            if(selectedFiles.size() < 2)
            {
                displayRenameAction = true;
            }
            // The home icon becomes a clear control and the title shows the count, for example "3"
            // with three entries selected.
            changeHomeIcon(context, R.drawable.menu_clear_anim);
            if(context.getSupportActionBar() != null)
            {
                context.getSupportActionBar().setTitle(String.valueOf(selectedFiles.size()));
                context.getSupportActionBar().setHomeActionContentDescription(
                        R.string.clear_selection);
            }
        }
        else
        {
            setQuickActionAddMobile();
            // The outer check leaves lastWearAction unchanged while there is no remote button.
            // Without it, setQuickActionAddWear would record ACTION_ADD even when wearFAB is null.
            if(wearFAB != null)
            {
                setQuickActionAddWear();
            }
            showMenu(context);
        }
        context.supportInvalidateOptionsMenu();
    }

    /**
     * Restores the idle home icon, the app title and the navigation-menu description.
     */
    private void showMenu(MainActivity context)
    {
        changeHomeIcon(context, R.drawable.clear_menu_anim);
        if(context.getSupportActionBar() != null)
        {
            context.getSupportActionBar().setTitle("NavExplorer");
            context.getSupportActionBar().setHomeActionContentDescription(R.string.open_nav_menu);
        }
    }

    /**
     * Does nothing when the requested drawable is already installed, so repeated updateMenu calls
     * don't replay the animation. Otherwise it re-attaches the toolbar, enables the home button
     * and plays the animated drawable tinted white.
     */
    private void changeHomeIcon(MainActivity dualPaneActivity, int currentResource)
    {
        if(currentResource != currentHomeResource)
        {
            currentHomeResource = currentResource;
            Toolbar toolbar = dualPaneActivity.findViewById(R.id.toolbar);
            dualPaneActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = dualPaneActivity.getSupportActionBar();
            if(actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                AnimatedVectorDrawableCompat animatedVectorDrawableCompat =
                        AnimatedVectorDrawableCompat.create(dualPaneActivity, currentResource);
                if(animatedVectorDrawableCompat != null)
                {
                    animatedVectorDrawableCompat.setColorFilter(new PorterDuffColorFilter(
                            Color.WHITE, PorterDuff.Mode.SRC_IN));
                    actionBar.setHomeAsUpIndicator(animatedVectorDrawableCompat);
                    animatedVectorDrawableCompat.start();
                }
            }
        }
    }

    /**
     * Animates to an absolute angle: going from 0 to 360 spins one full turn, and a second call
     * with the same angle shows no movement.
     */
    private void rotateButton(FloatingActionButton fab, float rotation)
    {
        fab.animate().rotation(rotation).start();
    }

    /**
     * Switches the local button to add folder, choosing the morph drawable from the previous
     * action. Unlike the transfer, copy and paste setters, it runs even when the action is already
     * add. Then no case matches and resource stays -1; a failed drawable load is caught and the
     * current icon stays.
     */
    private void setQuickActionAddMobile()
    {
        if(mobileFAB != null)
        {
            rotateButton(mobileFAB, 0);
            int resource = -1;
            switch(lastMobileAction)
            {
                case ACTION_TRANSFER:
                    resource = R.drawable.arrow_add_anim;
                    break;
                case ACTION_COPY:
                    resource = R.drawable.copy_add_anim;
                    break;
                case ACTION_PASTE:
                    resource = R.drawable.paste_add_anim;
                    break;
            }
            try
            {
                AnimatedVectorDrawableCompat animatedVectorDrawableCompat =
                        AnimatedVectorDrawableCompat.create(context, resource);
                if(animatedVectorDrawableCompat != null)
                {
                    animatedVectorDrawableCompat.setColorFilter(new PorterDuffColorFilter(
                            Color.WHITE, PorterDuff.Mode.SRC_IN));
                    mobileFAB.setImageDrawable(animatedVectorDrawableCompat);
                    animatedVectorDrawableCompat.start();
                }
            }
            catch(Exception e)
            {
                // keep the current icon if the animation can't be loaded
            }
            // The listener is replaced on every call, dropping whichever action was bound before.
            mobileFAB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Cat.d("Adding folder button");
                    addFolder();
                }
            });
            mobileFAB.setContentDescription(App.getAppContext().getString(R.string.add_mobile_folder));
        }
        else
        {
            Cat.d("mobile fab is null or it is already add");
        }
        // Recorded even when the button is absent, so the next transition starts from add.
        lastMobileAction = ACTION_ADD;
    }

    /**
     * Same as setQuickActionAddMobile for the remote button, which also records ACTION_ADD whether
     * or not the button exists.
     */
    private void setQuickActionAddWear()
    {
        if(wearFAB != null)
        {
            rotateButton(wearFAB, 0);
            int resource = -1;
            switch(lastWearAction)
            {
                case ACTION_TRANSFER:
                    resource = R.drawable.arrow_add_anim;
                    break;
                case ACTION_COPY:
                    resource = R.drawable.copy_add_anim;
                    break;
                case ACTION_PASTE:
                    resource = R.drawable.paste_add_anim;
                    break;
            }
            try
            {
                final AnimatedVectorDrawableCompat animatedVectorDrawableCompat =
                        AnimatedVectorDrawableCompat.create(context, resource);
                if(animatedVectorDrawableCompat != null)
                {
                    animatedVectorDrawableCompat.setColorFilter(new PorterDuffColorFilter(
                            Color.WHITE, PorterDuff.Mode.SRC_IN));
                    wearFAB.setImageDrawable(animatedVectorDrawableCompat);
                    animatedVectorDrawableCompat.start();
                }
            }
            catch(Exception e)
            {
                // keep the current icon if the animation can't be loaded
            }
            wearFAB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // addFolder reads mobileListening to pick the pane, so the remote pane is made
                    // active first.
                    mobileListening = false;
                    addFolder();
                }
            });
            wearFAB.setContentDescription(App.getAppContext().getString(R.string.add_wear_folder));

        }
        lastWearAction = ACTION_ADD;
    }

    /**
     * Turns the local button into upload. It is skipped when the button is already in transfer
     * mode, so the animation isn't replayed. The angle depends on orientation: 360 in portrait,
     * 270 in landscape.
     */
    private void setQuickActionTransferMobile()
    {
        if(mobileFAB != null && lastMobileAction != ACTION_TRANSFER)
        {
            if(isPortrait())
            {
                rotateButton(mobileFAB, 360);
            }
            else
            {
                rotateButton(mobileFAB, 270);
            }
            int resource = -1;
            switch(lastMobileAction)
            {
                case ACTION_ADD:
                    resource = R.drawable.add_arrow_anim;
                    break;
                case ACTION_COPY:
                    resource = R.drawable.copy_arrow_anim;
                    break;
                case ACTION_PASTE:
                    resource = R.drawable.paste_arrow_anim;
                    break;
            }
            final AnimatedVectorDrawableCompat animatedVectorDrawableCompat =
                    AnimatedVectorDrawableCompat.create(context, resource);
            if(animatedVectorDrawableCompat != null)
            {
                animatedVectorDrawableCompat.setColorFilter(new PorterDuffColorFilter(Color.WHITE,
                        PorterDuff.Mode.SRC_IN));
                mobileFAB.setImageDrawable(animatedVectorDrawableCompat);
                animatedVectorDrawableCompat.start();
            }
            mobileFAB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    transferFilesToServer();
                }
            });
            mobileFAB.setContentDescription(App.getAppContext().getString(R.string.transfer_to_wear));
        }
        // Recorded even when the button is absent.
        lastMobileAction = ACTION_TRANSFER;
    }

    /**
     * Turns the remote button into download, rotated 180 in portrait and 90 in landscape.
     * lastWearAction changes only when the button exists.
     */
    private void setQuickActionTransferWear()
    {
        if(wearFAB != null && lastWearAction != ACTION_TRANSFER)
        {
            if(isPortrait())
            {
                rotateButton(wearFAB, 180);
            }
            else
            {
                rotateButton(wearFAB, 90);
            }
            int resource = -1;
            switch(lastWearAction)
            {
                case ACTION_ADD:
                    resource = R.drawable.add_arrow_anim;
                    break;
                case ACTION_COPY:
                    resource = R.drawable.copy_arrow_anim;
                    break;
                case ACTION_PASTE:
                    resource = R.drawable.paste_arrow_anim;
                    break;
            }
            final AnimatedVectorDrawableCompat animatedVectorDrawableCompat =
                    AnimatedVectorDrawableCompat.create(context, resource);
            if(animatedVectorDrawableCompat != null)
            {
                animatedVectorDrawableCompat.setColorFilter(new PorterDuffColorFilter(Color.WHITE,
                        PorterDuff.Mode.SRC_IN));
                wearFAB.setImageDrawable(animatedVectorDrawableCompat);
                animatedVectorDrawableCompat.start();
            }
            wearFAB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    transferFilesFromServer();
                }
            });
            wearFAB.setContentDescription(App.getAppContext().getString(R.string.transfer_to_mobile));
            lastWearAction = ACTION_TRANSFER;
        }
    }

    /**
     * Used for a mixed selection. The rotation returns to 0, and a tap moves the selection to the
     * clipboard, which in turn switches both buttons to paste.
     */
    private void setQuickActionCopyMobile()
    {
        if(mobileFAB != null && lastMobileAction != ACTION_COPY)
        {
            rotateButton(mobileFAB, 0);
            int resource = -1;
            switch(lastMobileAction)
            {
                case ACTION_ADD:
                    resource = R.drawable.add_copy_anim;
                    break;
                case ACTION_TRANSFER:
                    resource = R.drawable.arrow_copy_anim;
                    break;
                case ACTION_PASTE:
                    resource = R.drawable.paste_copy_anim;
                    break;
            }
            final AnimatedVectorDrawableCompat animatedVectorDrawableCompat =
                    AnimatedVectorDrawableCompat.create(context, resource);
            if(animatedVectorDrawableCompat != null)
            {
                animatedVectorDrawableCompat.setColorFilter(new PorterDuffColorFilter(Color.WHITE,
                        PorterDuff.Mode.SRC_IN));
                mobileFAB.setImageDrawable(animatedVectorDrawableCompat);
                animatedVectorDrawableCompat.start();
            }
            mobileFAB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    copy();
                }
            });
            mobileFAB.setContentDescription(App.getAppContext().getString(R.string.copy_selection));
            lastMobileAction = ACTION_COPY;
        }
    }

    /**
     * Remote counterpart of setQuickActionCopyMobile; either button copies the same shared
     * selection.
     */
    private void setQuickActionCopyWear()
    {
        if(wearFAB != null && lastWearAction != ACTION_COPY)
        {
            rotateButton(wearFAB, 0);
            int resource = -1;
            switch(lastWearAction)
            {
                case ACTION_ADD:
                    resource = R.drawable.add_copy_anim;
                    break;
                case ACTION_TRANSFER:
                    resource = R.drawable.arrow_copy_anim;
                    break;
                case ACTION_PASTE:
                    resource = R.drawable.paste_copy_anim;
                    break;
            }
            final AnimatedVectorDrawableCompat animatedVectorDrawableCompat =
                    AnimatedVectorDrawableCompat.create(context, resource);
            if(animatedVectorDrawableCompat != null)
            {
                animatedVectorDrawableCompat.setColorFilter(new PorterDuffColorFilter(Color.WHITE,
                        PorterDuff.Mode.SRC_IN));
                wearFAB.setImageDrawable(animatedVectorDrawableCompat);
                animatedVectorDrawableCompat.start();
            }
            wearFAB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    copy();
                }
            });
            wearFAB.setContentDescription(App.getAppContext().getString(R.string.copy_selection));
            lastWearAction = ACTION_COPY;
        }
    }

    /**
     * A tap downloads the clipboard into the local pane's current directory.
     */
    private void setQuickActionPasteMobile()
    {
        if(mobileFAB != null && lastMobileAction != ACTION_PASTE)
        {
            rotateButton(mobileFAB, 0);
            int resource = -1;
            switch(lastMobileAction)
            {
                case ACTION_ADD:
                    resource = R.drawable.add_paste_anim;
                    break;
                case ACTION_TRANSFER:
                    resource = R.drawable.arrow_paste_anim;
                    break;
                case ACTION_COPY:
                    resource = R.drawable.copy_paste_anim;
                    break;
            }
            final AnimatedVectorDrawableCompat animatedVectorDrawableCompat =
                    AnimatedVectorDrawableCompat.create(context, resource);
            if(animatedVectorDrawableCompat != null)
            {
                animatedVectorDrawableCompat.setColorFilter(new PorterDuffColorFilter(Color.WHITE,
                        PorterDuff.Mode.SRC_IN));
                mobileFAB.setImageDrawable(animatedVectorDrawableCompat);
                animatedVectorDrawableCompat.start();
            }
            mobileFAB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pasteMobile();
                }
            });
            mobileFAB.setContentDescription(context.getString(R.string.paste_to_mobile));
            lastMobileAction = ACTION_PASTE;
        }
    }

    /**
     * A tap uploads the clipboard to the remote side.
     */
    private void setQuickActionPasteWear()
    {
        if(wearFAB != null && lastWearAction != ACTION_PASTE)
        {
            rotateButton(wearFAB, 0);
            int resource = -1;
            switch(lastWearAction)
            {
                case ACTION_ADD:
                    resource = R.drawable.add_paste_anim;
                    break;
                case ACTION_TRANSFER:
                    resource = R.drawable.arrow_paste_anim;
                    break;
                case ACTION_COPY:
                    resource = R.drawable.copy_paste_anim;
                    break;
            }
            final AnimatedVectorDrawableCompat animatedVectorDrawableCompat =
                    AnimatedVectorDrawableCompat.create(context, resource);
            if(animatedVectorDrawableCompat != null)
            {
                animatedVectorDrawableCompat.setColorFilter(new PorterDuffColorFilter(Color.WHITE,
                        PorterDuff.Mode.SRC_IN));
                wearFAB.setImageDrawable(animatedVectorDrawableCompat);
                animatedVectorDrawableCompat.start();
            }
            wearFAB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pasteWear();
                }
            });
            wearFAB.setContentDescription(context.getString(R.string.paste_to_wear));
            lastWearAction = ACTION_PASTE;
        }
    }

    /**
     * Decides which rotation angles the transfer buttons use.
     */
    private boolean isPortrait()
    {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * True unless an entry is a NavFTP or a BluetoothFile. An empty list also gives true, but
     * updateMenu calls this only with a non-empty selection.
     */
    private boolean onlyMobileSelected()
    {
        for(int i = 0; i < selectedFiles.size(); i++)
        {
            if(isFTPFile(selectedFiles.get(i)))
                return false;
            if(isBluetoothFile(selectedFiles.get(i)))
                return false;
        }
        return true;
    }

    /**
     * True unless an entry is exactly a NavFile, so entries of any other class count as remote.
     */
    private boolean onlyWearSelected()
    {
        for(int i = 0; i < selectedFiles.size(); i++)
        {
            if(isFile(selectedFiles.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Exact class match, so subclasses of NavFile are not counted. null gives false.
     */
    public static boolean isFile(Object file)
    {
        return (file != null && file.getClass().equals(NavFile.class));
    }

    public static boolean isFTPFile(Object file)
    {
        return (file != null && file.getClass().equals(NavFTP.class));
    }

    /**
     * Exact class match, like isFile.
     */
    public static boolean isBluetoothFile(Object file)
    {
        return file.getClass().equals(BluetoothFile.class);
    }

    /**
     * A 1 ms pulse as selection feedback; skipped when the system returns no vibrator.
     */
    private void vibrate()
    {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if(v != null)
        {
            v.vibrate(1);
        }
    }

    /**
     * Swaps each freshly listed NavFTP for the already selected object with the same name and
     * timestamp, so equality checks against the selection keep matching after a reload. Example: a
     * new listing entry a.txt with the same timestamp as a selected a.txt is replaced in place by
     * the selected instance. A changed timestamp leaves it as is.
     */
    public void replaceWithPreExisting(ArrayList<NavFTP> files)
    {
        for(int i = 0; i < files.size(); i++)
        {
            NavFTP file = files.get(i);
            for(int j = 0; j < selectedFiles.size(); j++)
            {
                if(isFTPFile(selectedFiles.get(j)))
                {
                    NavFTP thisFile = (NavFTP) selectedFiles.get(j);
                    if(file.getName().equals(thisFile.getName()))
                    {
                        if(file.getTimestamp().equals(thisFile.getTimestamp()))
                        {
                            // indexOf finds the slot through equals, and the break stops at the
                            // first selected match.
                            files.set(files.indexOf(file), thisFile);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads whichever remote adapter is set, FTP first.
     */
    private void updateWearFiles()
    {
        if(wearFileAdapter != null)
        {
            wearFileAdapter.updateDirectoryContents();
        }
        else if(bluetoothFileAdapter != null)
        {
            bluetoothFileAdapter.updateDirectoryContents();
        }
    }

    /**
     * Listens for the update and complete actions of the service that matches the adapter.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    private void registerProgressReceiver()
    {
        if(!progressListenerRegistered)
        {
            progressListenerRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            if(wearFileAdapter != null)
            {
                intentFilter.addAction(FTPService.BROADCAST_UPDATE);
                intentFilter.addAction(FTPService.BROADCAST_COMPLETE);
            }
            else if(bluetoothFileAdapter != null)
            {
                intentFilter.addAction(BluetoothService.BROADCAST_UPDATE);
                intentFilter.addAction(BluetoothService.BROADCAST_COMPLETE);
            }
            ContextCompat.registerReceiver(context, progressReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Does nothing when not registered, so it can be called more than once.
     */
    public void unregisterProgressReceiver()
    {
        if(progressListenerRegistered)
        {
            context.unregisterReceiver(progressReceiver);
            progressListenerRegistered = false;
        }
    }

    /**
     * Asks the FTP service to fetch the file. The receiver then opens and watches the file named
     * in the completion broadcast's file extra. The local pane becomes active so download progress
     * shows on its bar.
     */
    public void openFile(NavFTP file)
    {
        Intent intent = new Intent(context, FTPService.class);
        intent.setAction(FTPService.ACTION_OPEN);
        intent.putExtra(FTPService.EXTRA_FILE,file);
        registerProgressReceiver();
        context.startService(intent);
        Cat.d("Request sent to open file");
        mobileListening = true;
    }

    /**
     * Bluetooth counterpart of the FTP open, going through the same receiver path.
     */
    public void openFile(BluetoothFile file)
    {
        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction(BluetoothService.ACTION_OPEN);
        intent.putExtra(BluetoothService.EXTRA_FILE,file);
        registerProgressReceiver();
        context.startService(intent);
        Cat.d("Request sent to open file");
        mobileListening = true;
    }

    /**
     * Opens a local file in another app through this app's FileProvider, a card's document through
     * its own Uri. The authority is the package name plus ".provider" and must match the provider
     * declaration.
     */
    public static void OpenFile(final Context thisContext, final NavFile thisFile)
    {
        // The MIME type is read once, before either path runs, and shared by both; getType returns
        // null for an unknown type.
        final String mime = thisContext.getContentResolver().getType(thisFile.getParsedUri());


        try
        {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, which sends control to the cache-copy branch.
            Uri contentUri = thisFile.getFile() == null ? thisFile.getParsedUri()
                    : FileProvider.getUriForFile(thisContext,
                    thisContext.getApplicationContext().getPackageName()+".provider",
                    thisFile.getFile());

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, mime);
            // The write grant lets the viewer save changes, which the observer set up by the
            // receiver then picks up.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The listener service opens files too, and a service starts activities in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                thisContext.startActivity(intent);
            }
            catch(ActivityNotFoundException | AndroidRuntimeException e)
            {
                e.printStackTrace();
                Toast.makeText(thisContext, "Couldn't open file", Toast.LENGTH_SHORT).show();
            }
        }
        catch(IllegalArgumentException e)
        {
            // File is not reachable by the provider, so open a copy from the cache directory
            new Thread()
            {
                // The copy runs on a new thread and is placed in the external cache directory
                // before a provider Uri is made for it.
                public void run()
                {
                    final NavFile tempFileDirectory = NavFile.fromFile(
                            thisContext.getExternalCacheDir());

                    final NavFile tempFile = NavFiles.paste(thisContext, thisFile,
                            tempFileDirectory, false);
                    Uri contentUri = FileProvider.getUriForFile(thisContext,
                            thisContext.getApplicationContext().getPackageName()+".provider",
                            tempFile.getFile());
                    // Grants this app's own package access to the new Uri; the viewer gets its
                    // access from the intent flags.
                    thisContext.grantUriPermission(thisContext.getApplicationContext()
                            .getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(contentUri, mime);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try
                    {
                        thisContext.startActivity(intent);
                    }
                    catch(ActivityNotFoundException | AndroidRuntimeException e)
                    {
                        e.printStackTrace();
                        // The toast is guarded because this runs on a plain background thread,
                        // where showing a toast can throw.
                        try
                        {
                            Toast.makeText(thisContext, "Couldn't open file", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        catch(RuntimeException toastException)
                        {
                            toastException.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }


}
