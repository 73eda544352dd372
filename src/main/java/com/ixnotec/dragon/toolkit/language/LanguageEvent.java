package com.ixnotec.dragon.toolkit.language;

/**
 * Something that follows the application's language: it is told when the language changes and reports when it has
 * switched.
 */
public abstract class LanguageEvent {

    public interface Listener {
        /** @param success whether the switch to the new language succeeded */
        void onComplete(boolean success);
    }

    public LanguageEvent() {
    }

    /**
     * @param param what the implementation needs for the switch (for the cloud grammar depot, the CloudServices)
     */
    public abstract void onApplicationLanguageChange(Object param, Listener listener);
}
