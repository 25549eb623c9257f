// Stand-in for com.tonyodev.fetch2 (not served): the settings of Fetch.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {

    int downloadConcurrentLimit = 1;

    public static class Builder {
        private final FetchConfiguration configuration = new FetchConfiguration();

        /**
         * This stub ignores the context, which the library's builder keeps.
         */
        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            configuration.downloadConcurrentLimit = limit;
            return this;
        }

        public FetchConfiguration build() {
            return configuration;
        }
    }
}
