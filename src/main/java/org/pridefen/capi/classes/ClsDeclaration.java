package org.pridefen.capi.classes;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The form's shared state: questions' settings, the questionnaire, the saved data row and the
 * language and rotation in use. FormActivity fills it from the assets under capi/.
 */
public class ClsDeclaration {
    // one map of settings per question, indexed by parentId
    public static ArrayList<HashMap<String, String>> ParentViewCollection = new ArrayList<>();
    // the interview's saved answers
    public static Element gdataRow;
    // the questionnaire: one row a line, one column a tab-separated field
    public static String[][] arrQre;
    public static int standardLangCol, regcolumnnumber;
    public static boolean gblnTranslation;
    public static String stdLangName = "", regLangName = "";
    public static boolean mRotateOn;
    public static int mRotateIndex;
    public static String ImageCapiPath = "capi/";
    public static int[] DKCSQREIndex;
    public static String selectionMsg = "", projectName = "";
}
