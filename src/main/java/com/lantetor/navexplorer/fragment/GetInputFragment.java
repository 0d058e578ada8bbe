/*
 * Collects one line of text, by speech recognition or by a stacked keyboard fragment, and uses it
 * to rename the file given through setFile or, when none was given, to create a folder through the
 * shared selected-files model. The microphone button starts the system recognizer, and
 * onActivityResult takes its reply; the keyboard button adds a KeyboardInputFragment that calls
 * sendResult back on this fragment. Both paths end in sendResult, which applies the change and
 * then removes this fragment. A swipe dismiss removes it with no change.
 */
package com.lantetor.navexplorer.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.wear.widget.SwipeDismissFrameLayout;

import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.model.WearSelectedFiles;
import com.lantetor.navexplorerlibrary.NavFile;

import java.util.List;

import net.vrallev.android.cat.Cat;

public class GetInputFragment extends Fragment {

    /**
     * Matched in onActivityResult to pick out the recognizer's reply.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    private WearSelectedFiles selectedFiles;
    private NavFile file;
    private SwipeDismissFrameLayout swipeDismissFrameLayout;
    /**
     * Holds this same fragment so removeThis can name it in the removal transaction.
     */
    private GetInputFragment getInputFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_get_input, container, false);
        this.getInputFragment = GetInputFragment.this;
        swipeDismissFrameLayout = rootView.findViewById(R.id.dismiss_layout);
        ImageButton micButton = rootView.findViewById(R.id.mic_button);
        ImageButton keyboardButton = rootView.findViewById(R.id.keyboard_button);

        swipeDismissFrameLayout.addCallback(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void onDismissed(SwipeDismissFrameLayout layout) {
                removeThis();
            }
        });

        micButton.setOnClickListener((view) -> displaySpeechRecognizer());

        keyboardButton.setOnClickListener((view) -> displayKeyboard());

        // On API 23 only, input goes straight to speech and the layout is hidden, so nothing shows
        // while the recognizer runs; on that version a missing result also removes the fragment.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            displaySpeechRecognizer();
            rootView.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    // Create an intent that can start the Speech Recognizer activity
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    private void displayKeyboard() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        KeyboardInputFragment keyboardInputFragment = new KeyboardInputFragment();
        keyboardInputFragment.setGetInputFragment(this);
        fragmentTransaction.add(R.id.drawer_layout, keyboardInputFragment);
        fragmentTransaction.commit();
    }

    // This callback is invoked when the Speech Recognizer returns.
    // This is where you process the intent and extract the speech text from the intent.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Cat.d("Got Request Code " + SPEECH_REQUEST_CODE + "  " + requestCode);
        Cat.d("Got Result Code " + resultCode + " 0");
        if (requestCode == SPEECH_REQUEST_CODE) {
            try {
                // When data or its results list is null, as on a canceled recognition, the
                // NullPointerException below is treated as no result; otherwise the first,
                // best-ranked match is used.
                List<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                String spokenText = results.get(0);
                sendResult(spokenText);
            } catch (NullPointerException e) {
                Cat.d("No result received");
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    removeThis();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requires setSelectedFiles first. A rename keeps the old extension from the last dot: input
     * "track" for "song.mp3" becomes "track.mp3", and for "a.tar.gz" only ".gz" is added. A name
     * without a dot takes the input unchanged.
     */
    public void sendResult(String input) {
        Cat.d("Got result back");
        if (file != null) {
            if (file.getName().contains(".") && file.getName().length() > 0) {
                input = input + file.getName().substring(file.getName().lastIndexOf('.'), file.getName().length());
            }
            selectedFiles.renameFile(file, input);
        } else {
            selectedFiles.createFolder(input);
        }
        removeThis();
    }

    /**
     * Hides the dismiss layout so the view vanishes at once, then removes the fragment with
     * commitAllowingStateLoss so removal works even after state is saved; a null activity is
     * caught and logged.
     */
    private void removeThis() {
        swipeDismissFrameLayout.setVisibility(View.GONE);
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(getInputFragment).commitAllowingStateLoss();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setSelectedFiles(WearSelectedFiles selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public void setFile(NavFile file) {
        this.file = file;
    }
}
