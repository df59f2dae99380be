/*
 * Shows the introduction and contact layout, with ArgoConstants.APP_VERSION filled into the
 * version line's string.
 */
package com.zendaza.argo.Activity.main;

import android.os.Bundle;
import android.widget.TextView;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;

/**
 * The app's introduction and contact screen.
 */
public class IntroduseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduse);
        ((TextView) findViewById(R.id.introduse_version)).setText(getString(R.string.LN_INTRODUSE_VERSION, ArgoConstants.APP_VERSION));
    }
}
