/*
 * Callbacks a fragment receives: a message with named arguments, and notices of being paused and
 * resumed.
 */
package com.zendaza.argo.Interface;

import com.zendaza.argo.Others.FragmentMessage;

import java.util.HashMap;

public interface FragmentLifeCycle {
    void onMessage(FragmentMessage msg, HashMap<String, Object> arguments);

    void onPauseFragment();

    void onResumeFragment();
}
