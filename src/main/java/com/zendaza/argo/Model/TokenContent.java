package com.zendaza.argo.Model;

/**
 * A token answer from the server (Gson field names): the balance after the use or purchase.
 */
public class TokenContent {
    private int tokenBalances;

    public int getTokenBalances() {
        return tokenBalances;
    }
}
