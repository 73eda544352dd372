package com.ixnotec.speechkit;

/**
 * What a service made of a request: the service (its context tag), the language and the literal text it worked on.
 */
public class Interpretation {
    private final String _serviceId;
    private final String _language;
    private final String _literal;

    Interpretation(String serviceId, String language, String literal) {
        _serviceId = serviceId;
        _language = language;
        _literal = literal;
    }

    public String getServiceId() {
        return _serviceId;
    }

    public String getLanguage() {
        return _language;
    }

    public String getLiteral() {
        return _literal;
    }

    @Override
    public String toString() {
        return _literal;
    }
}
