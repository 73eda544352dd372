package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * A parameter whose value is streamed: {@link #send} announces it, {@link #stream} sends what is there and keeps
 * sending until the stream ends, then tells the {@link StreamListener}.
 */
public abstract class StreamParam extends Param {
    protected StreamParam(int type, String key) {
        super(type, key);
    }

    abstract void send(CommandContext ctx) throws Exception;

    abstract void cancelStreaming();

    /** @return true if the stream has already ended (the listener was told) */
    abstract boolean stream(CommandContext ctx, StreamListener listener) throws Exception;

    abstract boolean isStreaming();
}
