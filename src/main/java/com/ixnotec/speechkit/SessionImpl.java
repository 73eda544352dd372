/*
 * Implements Session by building one CloudServices object per session and passing this session
 * into every transaction it creates; getCloudServices gives them access to it. Recognitions become
 * RecogTransaction objects, whose last three arguments are the service id, the app server data and
 * the audio, each null when not used. Service requests without audio become ServiceTransaction
 * objects.
 */
package com.ixnotec.speechkit;

import android.content.Context;

import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.oem.impl.ContextOem;

import org.json.JSONObject;

/**
 * The session over the toolkit's cloud services, opened from a CloudConfig.
 */
class SessionImpl implements Session {
    private final CloudServices _cloudServices;

    SessionImpl(Context context, CloudConfig config) {
        // The Android context is wrapped in a ContextOem before the toolkit builds the cloud
        // services from it and the config.
        _cloudServices = CloudServices.createCloudServices(new ContextOem(context), config);
    }

    CloudServices getCloudServices() {
        return _cloudServices;
    }

    @Override
    public Transaction recognize(Transaction.Options options, Transaction.Listener listener)
            throws RecognitionException {
        // Service id, server data and audio are all null, so this is a plain recognition of the
        // microphone.
        return new RecogTransaction(this, options, listener, null, null, null);
    }

    @Override
    public Transaction recognize(Audio audio, Transaction.Options options, Transaction.Listener listener)
            throws RecognitionException {
        // Only the audio is set, so the given recording is recognized instead of the microphone.
        return new RecogTransaction(this, options, listener, null, null, audio);
    }

    @Override
    public Transaction recognizeWithService(String serviceId, JSONObject appServerData, Transaction.Options options,
                                            Transaction.Listener listener) throws RecognitionException {
        return new RecogTransaction(this, options, listener, serviceId, appServerData, null);
    }

    @Override
    public Transaction transactionWithService(String serviceId, JSONObject appServerData,
                                              Transaction.Options options, Transaction.Listener listener) {
        return new ServiceTransaction(this, options, listener, serviceId, appServerData);
    }
}
