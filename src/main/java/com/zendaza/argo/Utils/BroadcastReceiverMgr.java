/*
 * Wraps one receiver, its filter and an activity so that each register or unregister call acts
 * only when the tracked flag says the opposite state. register skips an activity that is finishing
 * or destroyed. unregister clears the flag before calling the platform and swallows the
 * IllegalArgumentException raised for a receiver the platform does not hold. Both methods lock on
 * the class object, so every instance shares one lock.
 */
package com.zendaza.argo.Utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public class BroadcastReceiverMgr {

    private static final String TAG = BroadcastReceiverMgr.class.getSimpleName();

    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mFilter;
    private Activity mActivity;

    /**
     * Flips to true just before registerReceiver and to false just before unregisterReceiver, so
     * repeated calls in the same state do nothing.
     */
    private boolean mIsRegister = false;

    public BroadcastReceiverMgr(
            final Activity activity,
            final BroadcastReceiver broadcastReceiver,
            final IntentFilter filter
    ) {
        // Rejecting nulls here means every field is set for the life of the object.
        if (activity == null) throw new RuntimeException("[BroadcastReceiverMgr] activity is null");
        if (broadcastReceiver == null) throw new RuntimeException("[BroadcastReceiverMgr] broadcastReceiver is null");
        if (filter == null) throw new RuntimeException("[BroadcastReceiverMgr] filter is null");

        mActivity = activity;
        mBroadcastReceiver = broadcastReceiver;
        mFilter = filter;
    }

    public void register() {
        synchronized (BroadcastReceiverMgr.class) {
            if (mActivity != null
                    && !mActivity.isFinishing()
                    && !mActivity.isDestroyed() ) {
                if (!mIsRegister) {
                    mIsRegister = true;
                    mActivity.registerReceiver(mBroadcastReceiver, mFilter);
                }
            }
        }
    }

    public void unregister() {
        synchronized (BroadcastReceiverMgr.class) {
            if (mActivity != null) {
                if (mIsRegister) {
                    mIsRegister = false;
                    // IllegalArgumentExceptionをcatch
                    try {
                        mActivity.unregisterReceiver(mBroadcastReceiver);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads the flag without taking the class lock.
     */
    public boolean isRegister() {
        return mIsRegister;
    }
}
