package com.quatetia.sdk.netanalysis.listener;

import com.quatetia.sdk.netanalysis.model.NetworkStatus;

/**
 * Receives the outcome of one NetworkAnalyzer run. Both methods are called on the analysis
 * worker thread: first the network state, then the single result text.
 */
public interface NetworkListener {

    void onNetworkStatusChanged(NetworkStatus status);

    /**
     * @param networkInfo the analysis as a JSON object text
     */
    void onAnalysisResult(String networkInfo);
}
