/*
 * Shows a text field with the soft keyboard raised and, when the user presses Done, hands the
 * typed text to the GetInputFragment set through setGetInputFragment and removes itself. A file
 * set through setFile prefills the field with its name.
 */
package com.lantetor.navexplorer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lantetor.navexplorer.R;

import java.io.File;

import net.vrallev.android.cat.Cat;

public class KeyboardInputFragment extends Fragment {

    /**
     * Must be set before Done is pressed, since the editor listener calls sendResult on it without
     * a null check.
     */
    private GetInputFragment getInputFragment;
    private File file;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_keyboard_input, container, false);
        EditText search = rootView.findViewById(R.id.search_input);
        if (file != null) {
            search.setText(file.getName());
            // Selects the name up to its first dot so typing replaces only the stem: for
            // "photo.jpg" the selection runs from 0 to 5, covering "photo".
            if (file.getName().indexOf('.') != -1) {
                search.setSelection(0, file.getName().indexOf('.'));
            }
        }
        KeyboardInputFragment fragment = KeyboardInputFragment.this;
        search.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                getInputFragment.sendResult(search.getText().toString());
                handled = true;
                // Removes only this keyboard fragment; sendResult has already removed the
                // GetInputFragment.
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            return handled;
        });
        showSoftKeyboard(search);
        return rootView;
    }

    public void setGetInputFragment(GetInputFragment getInputFragment) {
        this.getInputFragment = getInputFragment;
    }

    private void showSoftKeyboard(View view) {
        // The keyboard is requested only if the field took focus; otherwise nothing is shown and
        // nothing is logged.
        if(view.requestFocus()) {
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                imm.toggleSoftInput(0, 0);
            } else {
                Cat.e("Couldn't open keyboard");
            }
        }
    }

    public void setFile(File file) {
        this.file = file;
    }

}
