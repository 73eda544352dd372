/*
 * Callbacks an adapter makes about its ad. The aggregate's zone implements them, ignores calls
 * from an adapter it no longer holds, and passes each one on to the host's delegate when one is
 * set.
 */
package com.telnodex.zyadaggregate;

/**
 * What an adapter tells the aggregate about its ad.
 */
public interface ZYAGAdPlatformAdapterDelegate {
    void onReceiveAd(ZYAGAdPlatformAdapter adapter);

    /**
     * Acts as the three-argument form with no message.
     */
    void onFailToReceiveAd(ZYAGAdPlatformAdapter adapter, ZYAdAggregate.ErrorType errorType);

    void onFailToReceiveAd(ZYAGAdPlatformAdapter adapter, ZYAdAggregate.ErrorType errorType, String message);

    void onClicked(ZYAGAdPlatformAdapter adapter);

    void onComplete(ZYAGAdPlatformAdapter adapter);

    void onSkipped(ZYAGAdPlatformAdapter adapter);

    void onDisplay(ZYAGAdPlatformAdapter adapter);

    void onDisplayError(ZYAGAdPlatformAdapter adapter);
}
