package com.zendaza.argo.Base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    // TEMPORARY (matching branch): the purchase branch writes this.
    public void GotoPurchaseActivity() {
    }
}
