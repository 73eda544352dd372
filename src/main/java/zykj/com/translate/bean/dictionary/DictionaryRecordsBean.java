/*
 * Holds one dictionary-table record in memory: the looked-up word, the joined definition text, the
 * raw JSON answer, the source type and the glossary flag. All values come through the constructor,
 * and only collection can change afterwards.
 */
package zykj.com.translate.bean.dictionary;

import java.io.Serializable;

/**
 * 词典查过的一个词（表dictionary的一行）：原词、释义、查词服务的JSON、来源类型（"bing"）、是否在生词本里（1在）。
 */
public class DictionaryRecordsBean implements Serializable {
    private String fromstr;
    private String result;
    private String details;
    private String type;
    /**
     * Holds 1 when the word is in the glossary and 0 otherwise, matching the value that
     * DictionaryFragment writes into the collection column.
     */
    private int collection;

    public DictionaryRecordsBean(String fromstr, String result, String details, String type, int collection) {
        this.fromstr = fromstr;
        this.result = result;
        this.details = details;
        this.type = type;
        this.collection = collection;
    }

    public String getFromstr() {
        return fromstr;
    }

    public String getResult() {
        return result;
    }

    public String getDetails() {
        return details;
    }

    public String getType() {
        return type;
    }

    public int getCollection() {
        return collection;
    }

    /**
     * Changes only this object; the dictionary table row keeps its old value until it is updated
     * separately.
     */
    public void setCollection(int collection) {
        this.collection = collection;
    }
}
