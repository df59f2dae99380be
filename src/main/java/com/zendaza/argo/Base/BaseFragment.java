/*
 * A fragment base that adds a way to open the purchase screen from its hosting activity.
 */
package com.zendaza.argo.Base;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zendaza.argo.Activity.PurchaseActivity;

public class BaseFragment extends Fragment {

    /** Opens the gem purchase screen. */
    public void GotoPurchaseActivity() {
        startActivity(new Intent(getActivity(), PurchaseActivity.class));
    }
}
