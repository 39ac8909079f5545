/*
 * Static entry point that returns a new RecallFetcherImpl for the given context and options on
 * every call.
 */
package app.recall;

import android.content.Context;

public abstract class RecallClientFactory {

    public static RecallFetcher create(Context context, RecallOptions options) {
        return new RecallFetcherImpl(context, options);
    }
}
