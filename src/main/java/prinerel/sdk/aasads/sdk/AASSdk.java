/*
 * Process-wide entry point of the SDK: one lazily created instance holds the active configuration.
 * initialize creates that configuration once from ready settings and starts it on the remote
 * loader's executor. Further initialize calls only hand new settings to the existing
 * configuration, while a failed start destroys it and empties the slot so a later call can try
 * again. Most getters and updateSettings forward to the configuration, returning null or doing
 * nothing until one exists. AASSettings is an immutable snapshot taken from its Builder, which
 * loses its context once Build has run.
 */
package prinerel.sdk.aasads.sdk;

import prinerel.sdk.aasads.core.AASConfiguration;
import prinerel.sdk.aasads.core.AASRemoteLoader;

import android.content.Context;
import android.util.Log;

public class AASSdk {

    /**
     * Volatile so the unlocked first check in getInstance sees either null or a fully constructed
     * instance.
     */
    private static volatile AASSdk instance;
    /**
     * Guards both singleton creation and the configuration field.
     */
    private static final Object lock = new Object();
    private AASConfiguration configuration;

    // lazy, double-checked instantiation
    public static AASSdk getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new AASSdk();
            }
        }
        return instance;
    }

    //----------------------------------------------------------------------------------------------

    // Call this method to manually initialize
    public void initialize(final AASSettings settings, final AASSdkListener listener) {
        // Ready means a non-null context and an app id longer than one character; otherwise only a
        // warning is logged and the listener is not called.
        if (settings != null &&
                settings.isReady()) {
            // The configuration is set here, not on the executor, so a second call before the
            // first init has run updates this one instead of making another.
            final AASConfiguration newConfiguration;
            synchronized (lock) {
                // A repeat call stops after updating settings, so its listener is never called;
                // only the first call's listener hears the outcome.
                if (configuration != null) {
                    configuration.updateSettings(settings);
                    return;
                }
                // Held in a local so the runnable and its callbacks refer to this attempt's
                // configuration even if the field changes later.
                newConfiguration = configuration = new AASConfiguration(settings);
            }
            // dispatch init
            AASRemoteLoader.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    newConfiguration.initialize(new AASSdkListener() {
                        @Override
                        public void onInitialized() {
                            if (listener != null)
                                listener.onInitialized();
                        }

                        @Override
                        public void onFail() {
                            newConfiguration.destroy();
                            synchronized (lock) {
                                // Clears the field only if it still holds this attempt's
                                // configuration, so a failure never removes a different one.
                                if (configuration == newConfiguration)
                                    configuration = null;
                            }
                            if (listener != null)
                                listener.onFail();
                        }
                    });
                }
            });

        } else {
            Log.w("AASLOG", "Check initialization parameters, application id or context is null ..!");
        }
    }

    /**
     * Does nothing until initialize has stored a configuration; settings passed before that are
     * dropped.
     */
    public void updateSettings(AASSettings settings) {
        if (configuration != null) {
            configuration.updateSettings(settings);
        }
    }

    /**
     * False while the executor is still running the start, and true only once the configuration
     * itself reports being initialised.
     */
    public boolean isInitialised() {
        return configuration != null && configuration.isInitialised();
    }

    public String getVersion() {
        return "1.2.2";
    }

    public Context getContext() {
        if (configuration != null)
            return configuration.getContext();
        return null;
    }

    public AASSettings getSettings() {
        if (configuration != null)
            return configuration.getSettings();
        return null;
    }

    //----------------------------------------------------------------------------------------------
    //--------------------------------------- CLASS MODEL -----------------------------------------|

    public interface AASSdkListener {
        void onInitialized();

        void onFail();
    }

    /**
     * Fields are final and copied from the builder, so a settings object does not change after
     * construction; changes reach a running SDK through updateSettings.
     */
    public static class AASSettings {
        private final Context context;
        private final String appId, idfa;
        private final String consent, country, state;
        private final String subjectToCCPA;
        private final String subjectToGDPR;
        private final String externalUserId;
        private final String adServerUrl;

        public Context getContext() {
            return context;
        }

        public String getAppId() {
            return appId;
        }

        public String getConsent() {
            return consent;
        }

        public String getSubjectToGDPR() {
            return subjectToGDPR;
        }

        public String getSubjectToCCPA() {
            return subjectToCCPA;
        }

        public String getCountry() {
            return country;
        }

        public String getIdfa() {
            return idfa;
        }

        public String getState() {
            return state;
        }

        /**
         * A missing user id is returned as an empty string, so callers need no null check.
         */
        public String getExternalUserId() {
            return externalUserId == null ? "" : externalUserId;
        }

        public String getAdServerUrl() {
            return adServerUrl;
        }

        /**
         * After copying, the builder's context is cleared; a second Build on the same builder
         * yields settings with a null context, so isReady fails and initialize only warns.
         */
        public AASSettings(Builder builder) {
            context = builder.context;
            appId = builder.appId;
            idfa = builder.idfa;
            consent = builder.consent;
            country = builder.country;
            state = builder.state;
            subjectToCCPA = builder.subjectToCCPA;
            subjectToGDPR = builder.subjectToGDPR;
            externalUserId = builder.externalUserId;
            adServerUrl = builder.adServerUrl;
            // data transfer done ..
            builder.destroy();
        }

        /**
         * An app id of "a" fails this check, while "ab" passes.
         */
        public boolean isReady() {
            return context != null && appId != null && appId.length() > 1;
        }

        public static class Builder {
            private Context context;
            private String appId;
            private String consent;
            private String country, idfa;
            private String state;
            private String subjectToCCPA;
            private String subjectToGDPR;
            private String externalUserId;
            private String adServerUrl;

            public Builder setContext(Context context) {
                this.context = context;
                return this;
            }

            public Builder setAppId(String appId) {
                this.appId = appId;
                return this;
            }

            public Builder setConsent(String consent) {
                this.consent = consent;
                return this;
            }

            public Builder setSubjectToGDPR(String subjectToGDPR) {
                this.subjectToGDPR = subjectToGDPR;
                return this;
            }

            public Builder setSubjectToCCPA(String subjectToCCPA) {
                this.subjectToCCPA = subjectToCCPA;
                return this;
            }

            public Builder setCountry(String country) {
                this.country = country;
                return this;
            }

            public Builder setIdfa(String idfa) {
                this.idfa = idfa;
                return this;
            }

            public Builder setState(String state) {
                this.state = state;
                return this;
            }

            /**
             * set optional user id info
             *
             * @param externalUserId the user id
             * @return this builder
             */
            public Builder setExternalUserId(String externalUserId) {
                this.externalUserId = externalUserId;
                return this;
            }

            /**
             * set the address of the ad server that ads are requested from
             *
             * @param adServerUrl the server's base URL
             * @return this builder
             */
            public Builder setAdServerUrl(String adServerUrl) {
                this.adServerUrl = adServerUrl;
                return this;
            }

            public AASSettings Build() {
                return new AASSettings(this);
            }

            /**
             * Only the context is cleared; the string values stay on the builder.
             */
            public void destroy() {
                this.context = null;
            }
        }
    }
}
