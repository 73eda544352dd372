package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.List;

/**
 * The parameters concerning Elvis wakeup recording engine.
 * 
 */
public class WakeupParam {

    /** Default value for minimum speech detected */
    public static final int DEFAULT_COMMAND_MIN_SPEECH_MS = 200;

    /** Default value for command start bailout */
    public static final int DEFAULT_COMMAND_START_BAILOUT_MS = -1;

    /** Default value for command end bailout */
    public static final int DEFAULT_COMMAND_END_BAILOUT_MS = 900;

    /** Default value for the penalty */
    public static final int DEFAULT_PENALTY = 0;

    /**
     * Elvis wakeup modes.
     */

    public enum WakeupMode {
        WAKEUP_LONG, WAKEUP_SHORT, WAKEUP_COMMAND, WAKEUP_SNAP,
    }

    private final List<String> _phrases;
    private final WakeupMode _mode;
    private final int _penalty;
    private final int _commandStartBailoutMs;
    private final int _commandEndBailoutMs;
    private final int _commandMinSpeechMs;
    private final boolean _isAutoAdapt;

    /**
     * The phrases list is the builder's own list object, not a copy, so later changes to that list
     * show through in this instance.
     */
    private WakeupParam(
            Builder builder) {
        _phrases = builder.phrases;
        _mode = builder.mode;
        _penalty = builder.penalty;
        _commandStartBailoutMs = builder.commandStartBailoutMs;
        _commandEndBailoutMs = builder.commandEndBailoutMs;
        _commandMinSpeechMs = builder.commandMinSpeechMs;
        _isAutoAdapt = builder.isAutoAdapt;
    }

    List<String> getPhrases() {
        return _phrases;
    }

    WakeupMode getMode() {
        return _mode;
    }

    int getPenalty() {
        return _penalty;
    }

    int getCommandStartBailoutMs() {
        return _commandStartBailoutMs;
    }

    int getCommandEndBailoutMs() {
        return _commandEndBailoutMs;
    }

    int getCommandMinSpeechMs() {
        return _commandMinSpeechMs;
    }

    boolean isAutoAdapt() {
        return _isAutoAdapt;
    }

    @Override
    public String toString() {
        return "WakeupParam [_phrases=" + _phrases + ", _mode" + _mode + ", _penalty=" + _penalty
                + ", _commandStartBailoutMs=" + _commandStartBailoutMs + ", _commandEndBailoutMs="
                + _commandEndBailoutMs + ", _commandMinSpeechMs=" + _commandMinSpeechMs + ", _isAutoAdapt="
                + _isAutoAdapt + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _commandEndBailoutMs;
        result = prime * result + _commandMinSpeechMs;
        result = prime * result + _commandStartBailoutMs;
        // 1231 and 1237 are the hash values Boolean.hashCode uses for true and false.
        result = prime * result + (_isAutoAdapt ? 1231 : 1237);
        result = prime * result + _penalty;
        result = prime * result + ((_mode == null) ? 0 : _mode.hashCode());
        result = prime * result + ((_phrases == null) ? 0 : _phrases.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WakeupParam other = (WakeupParam) obj;
        if (_commandEndBailoutMs != other._commandEndBailoutMs)
            return false;
        if (_commandMinSpeechMs != other._commandMinSpeechMs)
            return false;
        if (_commandStartBailoutMs != other._commandStartBailoutMs)
            return false;
        if (_isAutoAdapt != other._isAutoAdapt)
            return false;
        if (_penalty != other._penalty)
            return false;
        // Enum constants are singletons, so an identity comparison is enough.
        if (_mode != other._mode)
            return false;
        if (_phrases == null) {
            if (other._phrases != null)
                return false;
        } else if (!_phrases.equals(other._phrases))
            return false;
        return true;
    }

    /**
     * Builder pattern for WakeupParam object.
     * 
     */
    public static class Builder {
        private List<String> phrases;
        private WakeupMode mode;
        private int penalty;
        private int commandStartBailoutMs;
        private int commandEndBailoutMs;
        private int commandMinSpeechMs;
        private boolean isAutoAdapt;

        /**
         * Every field starts at its default here, so only the setters a caller invokes change
         * anything. A null phrases list is accepted here and only rejected by build().
         */
        public Builder(List<String> phrases) {
            this.phrases = phrases;
            this.mode = WakeupMode.WAKEUP_LONG;
            this.penalty = DEFAULT_PENALTY;
            this.commandStartBailoutMs = DEFAULT_COMMAND_START_BAILOUT_MS;
            this.commandEndBailoutMs = DEFAULT_COMMAND_END_BAILOUT_MS;
            this.commandMinSpeechMs = DEFAULT_COMMAND_MIN_SPEECH_MS;
            this.isAutoAdapt = false;
        }

        /**
         * Set wake-up mode.
         * @param mode The desired mode
         * @return The builder object itself
         */
        public Builder setMode(WakeupMode mode) {
            // The mode is not validated, either here or in build(), so a null mode reaches the
            // built object.
            this.mode = mode;
            return this;
        }

        /**
         * Set wakeup penalty added to rejection.
         * @param penalty The desired penalty
         * @return The builder object itself
         */
        public Builder setPenalty(int penalty) {
            // Any int is accepted; build() places no range on the penalty.
            this.penalty = penalty;
            return this;
        }

        /**
         * Set bailout duration for the command start. Must be at least -1.
         * 
         * @param commandStartBailoutMs the desired command start bailout in milliseconds.
         * @return The builder object itself
         */
        public Builder setCommandStartBailoutDuration(int commandStartBailoutMs) {
            // The range is checked only in build(), so an out-of-range value is accepted here and
            // fails later.
            this.commandStartBailoutMs = commandStartBailoutMs;
            return this;
        }

        /**
         * Set bailout duration to endpoint (terminate voice input) after the command. Must not be negative.
         * @param commandEndBailoutMs the desired command end bailout in milliseconds
         * @return The builder object itself
         */
        public Builder setCommandEndBailoutDuration(int commandEndBailoutMs) {
            // A negative value is accepted here but rejected by build().
            this.commandEndBailoutMs = commandEndBailoutMs;
            return this;
        }

        /**
         * Set Minimum Speech Duration in MS for command side endpointer to allow the engine to endpoint.
         * Must not be negative.
         * 
         * @param commandMinSpeechMs the desired minimum speech duration in milliseconds
         * @return The builder object itself
         */
        public Builder setCommandMinSpeechDuration(int commandMinSpeechMs) {
            // A negative value is accepted here but rejected by build().
            this.commandMinSpeechMs = commandMinSpeechMs;
            return this;
        }

        /**
         * Enable auto-adaptation of the wakeup engine.
         * @return The builder object itself
         */
        public Builder setAutoAdapt() {
            // There is no setter to turn auto-adaptation off again once enabled on this builder.
            this.isAutoAdapt = true;
            return this;
        }

        /**
         * Generate a WakeupParam object.
         * @return A WakeupParam object
         */
        public WakeupParam build() {
            // All range checks live here, so the setters can be called in any order. The builder
            // can be reused, and each built object shares the same phrases list.
            Checker.checkArgForNull("phrases", this.phrases);
            // The default of -1 sits exactly on the lower bound, so the default always passes.
            Checker.checkArgForCondition("commandStartBailoutMs", ">= -1", commandStartBailoutMs >= -1);
            Checker.checkArgForCondition("commandEndBailoutMs", ">= 0", commandEndBailoutMs >= 0);
            Checker.checkArgForCondition("commandMinSpeechMs", ">= 0", commandMinSpeechMs >= 0);
            return new WakeupParam(this);
        }
    }
}
