package org.pridefen.capi.model;

import java.util.HashMap;

/**
 * One highlighter scale: its saved field name, the highlighted words ("start:end" -> word), the
 * number selected, its maximum and minimum, its text and its don't-know/can't-say flag.
 */
public class Model_Highlighter {
    private HashMap<String, String> hsWords;
    private String mFieldname;
    private int maxCount, minCount, noSelection;
    private String mOptText;
    private boolean DKCS;

    public HashMap<String, String> getHsWords() {
        return hsWords;
    }

    public void setHsWords(HashMap<String, String> hsWords) {
        this.hsWords = hsWords;
    }

    public String getmFieldname() {
        return mFieldname;
    }

    public void setmFieldname(String mFieldname) {
        this.mFieldname = mFieldname;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public void setmOptText(String mOptText) {
        this.mOptText = mOptText;
    }

    public int getNoSelection() {
        return noSelection;
    }

    public void setNoSelection(int noSelection) {
        this.noSelection = noSelection;
    }

    public void setDKCS(boolean DKCS) {
        this.DKCS = DKCS;
    }
}
