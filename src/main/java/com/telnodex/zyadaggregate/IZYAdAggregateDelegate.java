package com.telnodex.zyadaggregate;

/**
 * What the host hears from the aggregate: the remote configuration and each zone's ads.
 */
public interface IZYAdAggregateDelegate {
    void onRefreshRemoteConfigSucccess();

    void onRefreshRemoteConfigFailed(String error);

    void onAdRequest(ZYAGAdPlatformConfig config);

    void onAdReceived(ZYAGAdPlatformConfig config);

    void onAdDisplay(ZYAGAdPlatformConfig config);

    void onAdClick(ZYAGAdPlatformConfig config);

    void onAdDisplayError(ZYAGAdPlatformConfig config);

    void onFailToReceiveAd(ZYAGAdPlatformConfig config, ZYAdAggregate.ErrorType errorType);

    void onAdComplete(ZYAGAdPlatformConfig config);

    void onAdSkipped(ZYAGAdPlatformConfig config);
}
