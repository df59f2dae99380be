package com.zendaza.argo.Base;

/**
 * The app's state manager; ArgoConstants.getArgoStateMgr hands out its one instance.
 */
public class ArgoStateMgr {
    private static final ArgoStateMgr instance = new ArgoStateMgr();

    public static ArgoStateMgr getInstance() {
        return instance;
    }
}
