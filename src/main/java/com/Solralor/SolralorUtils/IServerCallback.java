package com.Solralor.SolralorUtils;

/**
 * Receives the reply text of an {@link AsyncToServer} request, or a text describing the failure.
 */
public interface IServerCallback {
    void onServerCallback(String data);
}
