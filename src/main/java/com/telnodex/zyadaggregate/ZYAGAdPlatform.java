package com.telnodex.zyadaggregate;

import java.util.ArrayList;

/**
 * An ad platform: its type id (the key the remote configuration names it by) and the adapter classes it
 * offers, one for each zone type it serves.
 */
public abstract class ZYAGAdPlatform {

    public abstract String typeEnumName();

    public abstract int typeId();

    public abstract String analyticsName();

    public abstract String sdkVersion();

    public abstract ArrayList<Class> getAdapterClasses();
}
