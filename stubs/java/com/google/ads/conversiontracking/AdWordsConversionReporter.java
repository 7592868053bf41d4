/* Stand-in for Google's AdWordsConversionReporter (not available here): the conversion report is
   written to android.util.Log (tag "AdWordsConversion"), nothing is sent over the network. */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
        Log.i("AdWordsConversion", "report conversionId=" + conversionId + " label=" + label
                + " value=" + value + " repeatable=" + isRepeatable);
    }
}
