package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * The connection to the cloud: it runs queued {@link Transaction}s one at a time, highest priority first. Create it
 * with {@link #createCloudServices(NMTContext, CloudConfig)}.
 */
public abstract class CloudServices {

    /** Supplies the third-party login an account session is opened for. */
    public interface ThirdPartyLoginRetriever {
        ThirdPartyLogin fetchThirdPartyLogin();
    }

    /**
     * Creates the cloud services of the gateway the config names. They connect when the first transaction is
     * queued: with the config's app key, or else through the account server with its password.
     */
    public static CloudServices createCloudServices(NMTContext context, CloudConfig config) {
        return createCloudServices(context, config, null);
    }

    /**
     * As {@link #createCloudServices(NMTContext, CloudConfig)}; the account session is opened for the login the
     * retriever gives.
     */
    public static CloudServices createCloudServices(NMTContext context, CloudConfig config,
                                                    ThirdPartyLoginRetriever loginRetriever) {
        Checker.checkArgForNull("context", context);
        Checker.checkArgForNull("config", config);
        return new NmspCloudServices(context, config, loginRetriever);
    }

    /** Cancels the running and queued transactions and closes the connection. */
    public abstract void release();

    public abstract void addTransaction(Transaction transaction, int priority);

    public abstract int getTransactionCount();

    /** The running transaction, or null. */
    public abstract Transaction currentTransaction();

    public abstract NMTHandler getMainThreadHandler();

    /** The gateway's id of the session, or null while not connected. */
    public abstract String getSessionID();
}
