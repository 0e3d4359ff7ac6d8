// Stand-in for the Baidu ad SDK feed request options.
package com.baidu.mobad.feeds;

public class RequestParameters {

    public static class Builder {

        public Builder setAdsType(int type) {
            return this;
        }

        public Builder confirmDownloading(boolean confirm) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
