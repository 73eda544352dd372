package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The filtering Elvis results get by default: of choices with the same text only the best (first) one stays.
 */
class DefaultResultFilter {

    /** @return the result with its filtered n-best list, or the result itself if nothing was filtered out */
    ElvisResult applyFilter(ElvisResult result) {
        ElvisNbestList nbest = result.getChoiceList();
        ArrayList<ElvisNbestList.Entry> kept = new ArrayList<ElvisNbestList.Entry>(nbest.size());
        Set<String> texts = new HashSet<String>();
        for (int i = 0; i < nbest.size(); i++) {
            if (texts.add(nbest.get(i).getText())) {
                kept.add(nbest.get(i));
            }
        }
        if (kept.size() == nbest.size()) {
            return result;
        }
        return new ElvisResult(new ElvisNbestList(kept), result.getGateConfidence(), result.getWakeupStartTimestamp(),
                result.getWakeupEndTimestamp(), result.getWakeupCommandStartTimestamp(),
                result.getWakeupCommandEndTimestamp(), result.getWakeupStatus(), result.getMiscLogging());
    }
}
