package com.quatetia.sdk.core;

import org.json.JSONObject;

/**
 * One record of a batched report.
 */
public interface ReportItem {
    JSONObject toJson();
}
