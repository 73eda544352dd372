package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice as the native layer hands it over: the constraint, the score, and for each word its surface form,
 * spoken form (null if none), user id and the word class (slot) it came from. The arrays are in step.
 */
class NbestEntryJni {
    private final String _constraintId;
    private final int _score;
    private final String[] _surfaceForms;
    private final String[] _spokenForms;
    private final int[] _userIds;
    private final String[] _classNames;

    NbestEntryJni(String constraintId, int score, String[] surfaceForms, String[] spokenForms, int[] userIds,
            String[] classNames) {
        _constraintId = constraintId;
        _score = score;
        _surfaceForms = surfaceForms;
        _spokenForms = spokenForms;
        _userIds = userIds;
        _classNames = classNames;
    }

    /**
     * @param grammar The grammar the choice was recognized with, or null. A word keeps its slot id only where this
     *        grammar has a slot of that id.
     */
    ElvisNbestList.Entry createRealEntry(Grammar grammar) {
        List<Word> words = new ArrayList<Word>(_surfaceForms.length);
        List<String> slotIds = new ArrayList<String>(_surfaceForms.length);
        for (int i = 0; i < _surfaceForms.length; i++) {
            words.add(new Word(_userIds[i], _surfaceForms[i], _spokenForms[i]));
            String slot = _classNames[i];
            slotIds.add(grammar != null && slot != null && grammar.getWordSlotByName(slot) != null ? slot : null);
        }
        return new ElvisNbestList.Entry(_score, _constraintId, words, slotIds);
    }
}
