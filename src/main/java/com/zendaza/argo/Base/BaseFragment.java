package com.zendaza.argo.Base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
