package com.ixnotec.dragon.toolkit.vocon;

/**
 * A word a grammar rebuild left out. The rebuild reports none: every word goes in or the rebuild fails.
 */
public class SkippedWord {
    SkippedWord() {
    }
}
