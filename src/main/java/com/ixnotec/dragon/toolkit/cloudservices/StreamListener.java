package com.ixnotec.dragon.toolkit.cloudservices;

/** Told when a {@link StreamParam} has sent all its data. */
public interface StreamListener {
    void onStreamComplete(StreamParam param, boolean error);
}
