/*
 * Base activity whose only addition is a no-argument completion callback.
 */
package com.zendaza.argo.Base;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public interface DoneListener {
        void done();
    }
}
