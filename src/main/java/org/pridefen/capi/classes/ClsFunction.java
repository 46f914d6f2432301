package org.pridefen.capi.classes;

import java.util.ArrayList;

/**
 * Helpers over the questionnaire rows.
 */
public class ClsFunction {
    /**
     * Returns the indexes of the rows whose column noCol holds questionNo and whose column typeCol
     * holds type, in row order.
     */
    public int[] getQreIndexes(int questionNo, String[][] rows, int noCol, int typeCol, String type) {
        ArrayList<Integer> found = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][noCol].trim().equals(String.valueOf(questionNo)) && rows[i][typeCol].trim().equals(type)) found.add(i);
        }
        int[] indexes = new int[found.size()];
        for (int i = 0; i < indexes.length; i++) indexes[i] = found.get(i);
        return indexes;
    }
}
