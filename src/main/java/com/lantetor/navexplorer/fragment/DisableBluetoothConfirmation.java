/*
 * Wear confirmation page whose accept button turns Bluetooth off when it is on, then asks the
 * ConnectFragment given by setConnectFragment to request Wi-Fi. Accept, deny and a swipe all end
 * by removing the page; deny and the swipe change nothing else.
 */
package com.lantetor.navexplorer.fragment;

import androidx.fragment.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.wear.widget.SwipeDismissFrameLayout;

import com.lantetor.navexplorer.R;

import net.vrallev.android.cat.Cat;

/**
 * Confirmation shown before Wi-Fi is requested. It is an androidx Fragment, so removal goes
 * through the support fragment manager.
 */
public class DisableBluetoothConfirmation extends Fragment {

    private ConnectFragment connectFragment;
    /**
     * Set to this in onCreateView, so the listeners can name the fragment to remove.
     */
    private DisableBluetoothConfirmation disableBluetoothConfirmation;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_disable_bluetooth_confirmation, container, false);

        disableBluetoothConfirmation = this;

        SwipeDismissFrameLayout swipeDismissFrameLayout = view.findViewById(R.id.swipe_dismiss);
        ImageButton denyButton = view.findViewById(R.id.deny_button);
        ImageButton acceptButton = view.findViewById(R.id.accept_button);

        // Hides the swiped layout at once, since the removal transaction is committed
        // asynchronously.
        swipeDismissFrameLayout.addCallback(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void onDismissed(SwipeDismissFrameLayout layout) {
                super.onDismissed(layout);
                swipeDismissFrameLayout.setVisibility(View.GONE);
                dismissThis();
            }
        });

        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissThis();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDefaultAdapter returns null on a device without Bluetooth; the page is still
                // dismissed.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    Cat.e("Not able to get Bluetooth adapter");
                } else {
                    // Wi-Fi is requested only when Bluetooth was on, so accepting with Bluetooth
                    // already off just dismisses. connectFragment is used without a check, so
                    // setConnectFragment must have been called first.
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();

                        ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (mConnectivityManager != null) {
                            connectFragment.askForWifi(mConnectivityManager);
                        }

                    }
                }
                dismissThis();
            }
        });

        return view;
    }

    /**
     * Must be called before the accept button is pressed.
     */
    public void setConnectFragment(ConnectFragment connectFragment) {
        this.connectFragment = connectFragment;
    }

    private void dismissThis(){
        // commitAllowingStateLoss lets the removal run even after the activity has saved its
        // state, though then the removal can be lost when that state is restored.
        getActivity().getSupportFragmentManager().beginTransaction().remove(disableBluetoothConfirmation).commitAllowingStateLoss();
    }
}
