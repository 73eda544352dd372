/*
 * Adapts the SDK's video ad to the aggregator's video contract. loadAd checks appId and zoneId,
 * initialises the SDK, creates a video manager, starts the load and sets the orientation from the
 * activity's current configuration. onReceivedVideo and onFailedReceivedVideo update isReady and
 * inform the delegate. During playback, onVideoFinished records that the video ran to its end, and
 * onVideoClosed uses that flag to report either completion or a skip.
 */
package com.telnodex.zyadaggregate.zyagadview;

import android.content.res.Configuration;

import com.kuaiyou.open.AdManager;
import com.kuaiyou.open.VideoManager;
import com.kuaiyou.open.interfaces.AdViewVideoListener;
import com.telnodex.zyadaggregate.ZYAGAdPlatformVideoAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

public class ZYAGAdviewVideoAdapter extends ZYAGAdPlatformVideoAdapter implements AdViewVideoListener {

    private VideoManager videoManager = null;
    private boolean isReady = false;
    private boolean isFinished = false;
    @Override
    public void showAd() {
        // Uses the manager from the last loadAd; after unload it is null, so check isAdAvailable
        // first.
        videoManager.playVideo(getContainerActivity());
    }

    @Override
    public boolean isAdAvailable() {
        return isReady;
    }

    @Override
    public void onVideoClicked() {

    }

    @Override
    public void onVideoReady() {

    }

    @Override
    public void onReceivedVideo() {
        // The delegate is notified before isReady is set, so a delegate that calls isAdAvailable
        // inside onReceiveAd still sees false.
        getDelegate().onReceiveAd(this);
        isReady = true;
    }

    @Override
    public void onFailedReceivedVideo(String error) {
        getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, error);
        isReady = false;
    }

    @Override
    public void onVideoFinished() {
        // 表示播放完成
        isFinished = true;
    }

    /**
     * 视频 关闭
     */
    @Override
    public void onVideoClosed() {
        // Finish then close gives onComplete and resets the flag for the next play; closing before
        // onVideoFinished gives onSkipped.
        if (isFinished) {
            getDelegate().onComplete(this);
            isFinished = false;
        }
        else {
            getDelegate().onSkipped(this);
        }
    }

    @Override
    public void onVideoStartPlayed() {

    }

    @Override
    public void onPlayedError(String erro) {
        // A playback error is a display error and ends the ad like a skip, without completion.
        getDelegate().onDisplayError(this);
        getDelegate().onSkipped(this);
    }

    @Override
    public void loadAd() {
        if (this.getConfig() == null || this.getConfig().appId == null || this.getConfig().appId.isEmpty() || this.getConfig().zoneId == null || this.getConfig().zoneId.isEmpty()){
            this.getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }
        ZYAGAdPlatformAdview.instance().initSdk();
        videoManager = AdManager.createVideoAd();
        videoManager.loadVideoAd(getContainerActivity(), getConfig().appId, getConfig().zoneId);
        videoManager.setVideoListener(this);
        // 竖屏时传 1，否则传 0
        int orientation = getContainerActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1:0;
        videoManager.setVideoOrientation(orientation);
    }

    @Override
    public void unload() {
        // Dropping the manager and clearing isReady makes isAdAvailable false; isFinished is left
        // unchanged.
        if (videoManager != null){
            videoManager = null;
        }
        isReady = false;
    }
}
