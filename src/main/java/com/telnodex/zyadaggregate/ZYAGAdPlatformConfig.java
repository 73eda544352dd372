package com.telnodex.zyadaggregate;

/**
 * One platform's entry in a zone of the remote configuration: the platform's app id and ad unit id.
 */
public class ZYAGAdPlatformConfig {
    public String appId;
    public String zoneId;
    public ZYAdAggregate.ZoneType zoneType;

    public ZYAGAdPlatformConfig(String appId, String zoneId, ZYAdAggregate.ZoneType zoneType) {
        this.appId = appId;
        this.zoneId = zoneId;
        this.zoneType = zoneType;
    }
}
