// Stand-in for iFlytek's AIKit SDK (not served here): an ability request. Nothing is authorised, so no ability
// ever reads one: the builder takes its parameters, texts and payloads and keeps none.
package com.iflytek.aikit.core;

public class AiRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder param(String key, Object value) {
            return this;
        }

        public Builder text(String key, String value) {
            return this;
        }

        /** A custom text list, read from path, under the data set id index. */
        public Builder customText(String key, String path, int index) {
            return this;
        }

        public Builder payload(AiData data) {
            return this;
        }

        public AiRequest build() {
            return new AiRequest();
        }
    }
}
