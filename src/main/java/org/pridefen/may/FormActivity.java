/*
 * Loads the form's settings, questionnaire and saved answers from the assets into the static
 * fields of ClsDeclaration and ClsRotation, then builds the highlighter question on a new layout
 * and shows it. All of that shared state, the question width and an emptied
 * ClsHighlighter.arrHighlighter are set before the ClsHighlighter is created, so the panel reads a
 * complete form. Any failure to read or parse the assets ends creation with a RuntimeException.
 * getalertMsg turns a message code into the text of an alert.
 */
package org.pridefen.may;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import org.pridefen.capi.classes.ClsBaseDesign;
import org.pridefen.capi.classes.ClsDeclaration;
import org.pridefen.capi.classes.ClsHighlighter;
import org.pridefen.capi.classes.ClsRotation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The form: reads the settings (capi/form.properties), the questionnaire (capi/qre.txt) and the
 * saved answers (capi/data.xml) from the assets, then builds and shows the highlighter question.
 */
public class FormActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three streams are closed when the block ends, whether reading succeeds or not.
        try (InputStreamReader settings = new InputStreamReader(getAssets().open("capi/form.properties"), StandardCharsets.UTF_8);
             BufferedReader qre = new BufferedReader(new InputStreamReader(getAssets().open("capi/qre.txt"), StandardCharsets.UTF_8));
             InputStream data = getAssets().open("capi/data.xml")) {
            Properties form = new Properties();
            form.load(settings);
            ClsDeclaration.projectName = form.getProperty("projectName");
            ClsDeclaration.stdLangName = form.getProperty("stdLangName");
            ClsDeclaration.regLangName = form.getProperty("regLangName");
            // A missing or non-numeric value throws here and lands in the catch below.
            ClsDeclaration.standardLangCol = Integer.parseInt(form.getProperty("standardLangCol"));
            ClsDeclaration.regcolumnnumber = Integer.parseInt(form.getProperty("regcolumnnumber"));
            ClsDeclaration.gblnTranslation = Boolean.parseBoolean(form.getProperty("gblnTranslation"));
            ClsDeclaration.mRotateOn = Boolean.parseBoolean(form.getProperty("mRotateOn"));
            ClsDeclaration.mRotateIndex = Integer.parseInt(form.getProperty("mRotateIndex"));
            ClsRotation.mRotateCode = form.getProperty("mRotateCode").split(",");
            HashMap<String, String> question = new HashMap<>();
            // A key absent from the file is stored as null.
            for (String key : new String[]{"Qname", "QuestionNo", "QREStart", "QREScStart", "QREScEnd", "langDisplay", "mViewZoom"})
                question.put(key, form.getProperty(key));
            // A new list each time, so a recreated activity does not append a second question;
            // this map becomes index 0.
            ClsDeclaration.ParentViewCollection = new ArrayList<>();
            ClsDeclaration.ParentViewCollection.add(question);

            ArrayList<String[]> rows = new ArrayList<>();
            for (String line = qre.readLine(); line != null; line = qre.readLine())
                if (!line.isEmpty()) rows.add(line.split("\t", -1));
            ClsDeclaration.arrQre = rows.toArray(new String[0][]);

            ClsDeclaration.gdataRow = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(data).getDocumentElement();
        } catch (Exception e) {
            throw new RuntimeException("cannot read the form's assets under capi/", e);
        }
        ClsHighlighter.arrHighlighter = new ArrayList<>();
        // the text panel's left and right margins are 20 and 5
        ClsBaseDesign.QuestionWd = getResources().getDisplayMetrics().widthPixels - 25;
        RelativeLayout layout = new RelativeLayout(this);
        // Index 0 is the settings map added above.
        new ClsHighlighter(this, 0, layout, 0).CreateHighlighterPanel();
        setContentView(layout);
    }

    /**
     * The alert text of a message code; code 4 is the maximum of selections reached.
     */
    public static String getalertMsg(int code, String text) {
        switch (code) {
            case 4:
                // The text follows the sentence directly: code 4 with empty text gives only the
                // sentence, and any other code returns the text unchanged.
                return "You have reached the maximum number of selections for this scale." + text;
            default:
                return text;
        }
    }
}
