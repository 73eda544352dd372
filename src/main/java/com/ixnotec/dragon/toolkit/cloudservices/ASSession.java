package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * A session the account server opened; the gateway accepts its id in place of an app key.
 */
public class ASSession {
    public interface SessionListener {
        void onGetSessionSucceeded(ASSession session);

        void onGetSessionFailed(ASError error);
    }

    private final String _sessionId;

    ASSession(String sessionId) {
        _sessionId = sessionId;
    }

    public String getSessionId() {
        return _sessionId;
    }
}
