/*
 * An immutable set of start values made by the nested Builder: set what is needed, then Build
 * copies the builder's fields into a new configuration. Nothing is checked here; PrineRel.init
 * checks the context and app id.
 */
package prinerel.sdk.base;

import android.content.Context;

/**
 * What PrineRel is started with. The events server URL is where events are sent; the SDK names no
 * server of its own.
 */
public class PrineRelConfiguration {
    private final Context context;
    private final String appId;
    private final String eventsServerUrl;
    private final boolean eventsActive;

    /**
     * Fields are read from the builder at this moment, so changing the builder later leaves this
     * configuration as it is.
     */
    public PrineRelConfiguration(Builder builder) {
        context = builder.context;
        appId = builder.appId;
        eventsServerUrl = builder.eventsServerUrl;
        eventsActive = builder.eventsActive;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getEventsServerUrl() {
        return eventsServerUrl;
    }

    public boolean eventsActive() {
        return eventsActive;
    }

    public static class Builder {
        private Context context;
        private String appId;
        private String eventsServerUrl;
        /**
         * Events are on unless setEventsActive(false) is called.
         */
        private boolean eventsActive = true;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setEventsServerUrl(String eventsServerUrl) {
            this.eventsServerUrl = eventsServerUrl;
            return this;
        }

        public Builder setEventsActive(boolean eventsActive) {
            this.eventsActive = eventsActive;
            return this;
        }

        /**
         * Each call makes a new configuration, so one builder can make several.
         */
        public PrineRelConfiguration Build() {
            return new PrineRelConfiguration(this);
        }
    }
}
