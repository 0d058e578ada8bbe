/*
 * Adds a fragment over the drawer layout of the host MainActivityWear with a slide-in animation.
 * First it tells the activity that the fragment opened and, for any class other than
 * DismissibleExplorerFragment, closes the action drawer. The context must be that activity, or the
 * casts throw ClassCastException.
 */
package com.lantetor.navexplorer.util;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.activity.MainActivityWear;
import com.lantetor.navexplorer.fragment.DismissibleExplorerFragment;

public class TransactionHelper
{
    public static void SlideIn(Context context, Fragment explorerFragment)
    {
        FragmentTransaction fragmentTransaction = ((MainActivityWear)context).getSupportFragmentManager().beginTransaction();
        ((MainActivityWear)context).notifyFragmentOpened(explorerFragment);
        // The exact class is compared, so a subclass of DismissibleExplorerFragment still closes
        // the drawer.
        if (!explorerFragment.getClass().equals(DismissibleExplorerFragment.class)) {
            ((MainActivityWear)context).getWearableActionDrawer().getController().closeDrawer();
        }
        fragmentTransaction.setCustomAnimations(R.animator.slide_in, 0);
        fragmentTransaction.add(R.id.drawer_layout, explorerFragment);
        // The commit goes through even after the activity's state has been saved, though the add
        // can then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }


}
