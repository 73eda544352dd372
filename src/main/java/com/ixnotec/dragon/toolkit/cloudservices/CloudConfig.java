package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * A class used to configure the cloud connection.
 *
 */
public class CloudConfig {

    /**
     * The application name.
     */
    public final String appName;

    /**
     * Never null or empty.
     */
    public final String gwHost;

    /**
     * Always greater than 0; no upper bound is checked.
     */
    public final int gwPort;

    /**
     * Required along with asPort and password when appKey is null; otherwise it may be null.
     */
    public final String asHost;

    /**
     * This is -1 when built through the appKey-only deprecated constructor.
     */
    public final int asPort;

    public final String nmaid;

    public final String password;

    /**
     * Null for configs built with a password; then asHost, asPort and password were validated
     * instead.
     */
    public final byte[] appKey;

    /**
     * May be null if setDeviceId was never called.
     */
    public final String deviceId;
    /**
     * Null when no configs were set and no Calllog, SSL or MdsMessage flag was enabled.
     */
    public final List<NMTConfig> configs;
    public final AudioType recorderCodec;
    public final AudioType playerCodec;
    /**
     * True when a password is configured.
     */
    public final boolean newCop;
    public final boolean enableSelfSignedCert;
    public final String certSummary;
    public final String certData;

    /**
     * Builder for {@link CloudConfig} instances.
     *
     */
    public static class Builder {

        /**
         * Builds the {@link CloudConfig} based on the configuration settings.
         *
         * @return a {@link CloudConfig} instance with the provided configuration settings.
         */
        public CloudConfig build() {
            List<NMTConfig> tmpConfigs = null;
            List<NMTConfig> callerConfigs = _configs;

            // Without any of these flags, _configs passes through unchanged and may be null.
            if (_enableCalllog || _enableSSL || _enableMdsMessages) {
                tmpConfigs = new ArrayList<NMTConfig>();

                if (_configs != null) {
                    // Copying into a new list leaves the caller's list unmodified by the additions
                    // below.
                    tmpConfigs.addAll(_configs);
                }

                if (_enableCalllog) {
                    // The resulting order is the caller's configs, then Calllog, then SSL, then
                    // MdsMessage.
                    tmpConfigs.add(new CalllogConfig(false));
                }

                if (_enableSSL) {
                    // SSL settings are read at build time, so setSslSettings must come before
                    // build(). Without enableSSL, these settings only reach the CloudConfig
                    // fields.
                    tmpConfigs.add(new SSLConfig(_enableSelfSignedCert, _certSummary, _certData));
                }

                if (_enableMdsMessages) {
                    tmpConfigs.add(new MdsMessageConfig(true));
                }
            }

            if (tmpConfigs != null) {
                // The builder gets the caller's configs back below, so calling build() again
                // appends the flagged configs only once.
                _configs = tmpConfigs;
            }

            CloudConfig config = new CloudConfig(this);
            _configs = callerConfigs;
            return config;
        }

        /**
         * Allows to provide the builder class with parameters.
         * 
         * @param gwHost
         *            the host name of the server.
         * @param gwPort
         *            the port number associated with the host name of the server.
         * @param nmaid
         *            the client ID for the NMT application.
         * @param appKey
         *            the authentication key for the application.
         * @param recordCodec
         *            the {@link AudioType} associated with the codec used for recording.
         * @param playbackCodec
         *            the {@link AudioType} associated with the codec used for playback.
         * @param enableSSL
         *            whether an SSL config is added.
         */
        public Builder(String gwHost, int gwPort, String nmaid, byte[] appKey, AudioType recordCodec,
                AudioType playbackCodec, boolean enableSSL) {
            // Runs the private constructor so the field defaults apply.
            this();
            this._gwHost = gwHost;
            this._gwPort = gwPort;
            this._nmaid = nmaid;
            this._appKey = appKey;
            // With no password and no way to set asHost here, the built config needs a non-null
            // appKey to pass validation.
            this._password = null;
            this._recorderCodec = recordCodec;
            this._playerCodec = playbackCodec;
            this._enableSSL = enableSSL;
        }

        /**
         * Allows to provide the builder class with parameters.
         * 
         * @param gwHost
         *            the host name of the server.
         * @param gwPort
         *            the port number associated with the host name of the server.
         * @param nmaid
         *            the client ID for the NMT application.
         * @param appKey
         *            the authentication key for the application.
         * @param recordCodec
         *            the {@link AudioType} associated with the codec used for recording.
         * @param playbackCodec
         *            the {@link AudioType} associated with the codec used for playback.
         */
        public Builder(String gwHost, int gwPort, String nmaid, byte[] appKey, AudioType recordCodec,
                AudioType playbackCodec) {
            // SSL is off by default on this path.
            this(gwHost, gwPort, nmaid, appKey, recordCodec, playbackCodec, false);
        }

        /**
         * Allows to provide the builder class with parameters.
         * 
         * @param gwHost
         *            the host name of the server.
         * @param gwPort
         *            the port number associated with the host name of the server.
         * @param asHost
         *            the host name of the server.
         * @param asPort
         *            the port number associated with the host name of the server.
         * @param nmaid
         *            the client ID for the NMT application.
         * @param password
         *            the password for the application.
         * @param recordCodec
         *            the {@link AudioType} associated with the codec used for recording.
         * @param playbackCodec
         *            the {@link AudioType} associated with the codec used for playback.
         */
        public Builder(String gwHost, int gwPort, String asHost, int asPort, String nmaid, String password,
                AudioType recordCodec, AudioType playbackCodec) {
            this();
            this._gwHost = gwHost;
            this._gwPort = gwPort;
            this._asHost = asHost;
            this._asPort = asPort;
            this._nmaid = nmaid;
            // A null appKey makes validation require asHost, a positive asPort and a non-empty
            // password.
            this._appKey = null;
            this._password = password;
            this._recorderCodec = recordCodec;
            this._playerCodec = playbackCodec;
            // This password-based path always adds an SSL config.
            this._enableSSL = true;
        }

        /**
         * Sets an application name.
         * 
         * @param appName
         *            Name of the application.
         * @return This builder, ready for additional modifications.
         */
        public Builder setAppName(String appName) {
            this._appName = appName;
            return this;
        }

        /**
         * Sets an unique device ID associated with the app session.
         * 
         * @param deviceId
         *            An unique identifier of the session.
         * @return This builder, ready for additional modifications.
         */
        public Builder setDeviceId(String deviceId) {
            this._deviceId = deviceId;
            return this;
        }

        /**
         * Add a config for the Calllog NMT Context.
         * 
         * @see CalllogConfig Class
         * @return This builder, ready for additional modifications.
         */
        public Builder enableCalllog() {
            this._enableCalllog = true;
            return this;
        }

        /**
         * Set an SSL config for the SSL NMT Context.
         * 
         * @param enableSelfSignedCert
         *            If true, self-signed certificates are accepted.
         * @param certSummary
         *            certificate summary for the server's self-signed cert
         * @param certData
         *            certificate body of the server's self-signed cert
         * @return This builder, ready for additional modifications.
         */
        public Builder setSslSettings(boolean enableSelfSignedCert, String certSummary, String certData) {
            this._enableSelfSignedCert = enableSelfSignedCert;
            this._certSummary = certSummary;
            this._certData = certData;
            return this;
        }

        /**
         * Allows self-signed certificates, without certificate summary or data.
         * 
         * @return This builder, ready for additional modifications.
         */
        public Builder allowSslSelfSigned() {
            // Any certificate summary or data set earlier are cleared to null.
            return setSslSettings(true, null, null);
        }

        /**
         * Add a config for the MDSMessage NMT Context.
         * 
         * @see MdsMessageConfig Class.
         * @return This builder, ready for additional modifications.
         */
        public Builder enableMdsMessages() {
            this._enableMdsMessages = true;
            return this;
        }

        /**
         * Add a list of {@link NMTConfig}.
         * In addition to specifying config flags for each NMT context, you may want to specify config fields within
         * that context.
         * Subclass NMTConfig to add config fields.
         * 
         * @param configs
         *            The set of configs being used.
         * @return This builder, ready for additional modifications.
         */
        public Builder setConfigs(List<NMTConfig> configs) {
            // The list is not copied here; if no flag is enabled, the built config holds this same
            // list.
            this._configs = configs;
            return this;
        }

        /** A private constructor. */
        private Builder() {
        }

        private String _appName = null;
        private String _deviceId = null;
        private List<NMTConfig> _configs = null;
        private boolean _enableCalllog = false;
        private boolean _enableSSL = false;
        private boolean _enableSelfSignedCert = false;
        private String _certSummary = null;
        private String _certData = null;
        private boolean _enableMdsMessages = false;
        private String _gwHost;
        private int _gwPort;
        private String _asHost;
        private int _asPort;
        private String _nmaid;
        private byte[] _appKey;
        private String _password;
        private AudioType _recorderCodec;
        private AudioType _playerCodec;
    }

    /** Init constructor set to protected. */
    protected CloudConfig(Builder builder) {
        this(builder._appName, builder._gwHost, builder._gwPort, builder._asHost, builder._asPort, builder._nmaid,
                builder._appKey, builder._password, builder._configs, builder._deviceId, builder._recorderCodec,
                builder._playerCodec, builder._enableSelfSignedCert, builder._certSummary, builder._certData);
    }

    /** @deprecated Recommend using the {@link CloudConfig.Builder} class instead. */
    @Deprecated
    protected CloudConfig(String appName, String gwHost, int gwPort, String asHost, int asPort, String nmaid,
            String password, List<NMTConfig> configs, String deviceId, AudioType recorderCodec, AudioType playerCodec) {
        this(appName, gwHost, gwPort, asHost, asPort, nmaid, null, password, configs, deviceId, recorderCodec,
                playerCodec, false, null, null);
    }

    /** @deprecated Recommend using the {@link CloudConfig.Builder} class instead. */
    @Deprecated
    protected CloudConfig(String appName, String gwHost, int gwPort, String nmaid, byte[] appKey,
            List<NMTConfig> configs, String deviceId, AudioType recorderCodec, AudioType playerCodec) {
        // An asPort of -1 passes only because a non-null appKey skips the asHost and asPort
        // checks.
        this(appName, gwHost, gwPort, null, -1, nmaid, appKey, null, configs, deviceId, recorderCodec, playerCodec,
                false, null, null);
    }

    /**
     * A private constructor that validates and stores all settings.
     */
    private CloudConfig(final String appName, final String gwHost, final int gwPort, final String asHost,
            final int asPort, final String nmaid, final byte[] appKey, final String password,
            final List<NMTConfig> configs, final String deviceId, final AudioType recorderCodec,
            final AudioType playerCodec, final boolean enableSelfSignedCert, final String certSummary,
            final String certData) {

        Checker.checkStringArgForNullOrEmpty("nmaid", nmaid);

        Checker.checkStringArgForNullOrEmpty("gwHost", gwHost);
        // A port of 0 or below is rejected.
        Checker.checkArgForCondition("gwPort", "greater than 0", gwPort > 0);

        if (appKey != null) {
            Checker.checkArgForNull("appKey", appKey);
        } else {
            // Without an appKey, asHost, asPort and password are required
            Checker.checkStringArgForNullOrEmpty("asHost", asHost);
            Checker.checkArgForCondition("asPort", "greater than 0", asPort > 0);
            Checker.checkStringArgForNullOrEmpty("password", password);
        }

        Checker.checkArgForNull("recorderCodec", recorderCodec);
        Checker.checkArgForNull("playerCodec", playerCodec);

        this.appName = appName;
        this.gwHost = gwHost;
        this.gwPort = gwPort;
        this.asHost = asHost;
        this.asPort = asPort;
        this.configs = configs;
        this.nmaid = nmaid;
        this.appKey = appKey;
        this.password = password;
        this.deviceId = deviceId;
        this.recorderCodec = recorderCodec;
        this.playerCodec = playerCodec;
        // For example, the appKey builder constructor passes a null password, so newCop is false.
        this.newCop = (password != null);
        this.enableSelfSignedCert = enableSelfSignedCert;
        this.certSummary = certSummary;
        this.certData = certData;
    }

}
