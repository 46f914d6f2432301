/*
 * Builds a word-highlighting question on Android: a row of colored scale buttons, a clear button,
 * a status label and a scrollable question text whose words are colored by tapping.
 * CreateHighlighterPanel first runs AddHighlighterScale, which reads questionnaire rows from
 * ClsDeclaration.arrQre and fills one Model_Highlighter per scale. It then runs
 * AddHighlighterBody, which adds the views the handlers later look up by tag, and finally restores
 * saved answers from ClsDeclaration.gdataRow. A scale button stores the chosen color and code in
 * static fields; a short tap on the text then calls HighlightByWord, which finds the word bounds,
 * toggles its spans and records a "start:end" key and a count in that scale's model. The clear
 * icon, the clear-all button and the checkbox labelled from a DKCS row drop recorded highlights
 * through OnDKCS and clearModelWords.
 */
package org.pridefen.capi.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.pridefen.capi.model.Model_Highlighter;
import org.pridefen.may.FormActivity;
import org.pridefen.may.R;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClsHighlighter {
    Context mContext;
    /**
     * mParentId keys ClsDeclaration.ParentViewCollection and arrHighlighter and suffixes the text
     * view tag "HighlightLabel"; mPreViewId is the id of the last view added, and each new view is
     * placed relative to it and takes the next id.
     */
    int mParentId, mPreViewId;
    RelativeLayout mParentLayout;
    /**
     * Scale row range in arrQre, start inclusive and end exclusive; set by AddHighlighterScale and
     * reused by the clear-all handler and clearModelWords, so both depend on it having run.
     */
    int ScStart = 0, ScEnd = 0;
    /**
     * Static, so the selected scale is shared by all instances: HighlighterState 1 means a scale
     * is selected and taps highlight, 0 means taps do nothing; HighlighterColorId is that scale's
     * background color and HighlighterScaleCode its code, reset to 0 and "" on every clear.
     */
    public static int HighlighterState, HighlighterColorId;
    public static String HighlighterScaleCode = "";
    /**
     * Maps scale code to model for this panel; each model holds the recorded words keyed
     * "start:end", their count in NoSelection, the min and max counts and the DKCS flag.
     */
    public HashMap<String, Model_Highlighter> hsHighlighter;
    /**
     * Never created in this class, so it must exist and hold at least mParentId entries before
     * AddHighlighterScale inserts into it at index mParentId.
     */
    public static ArrayList<HashMap<String, Model_Highlighter>> arrHighlighter;

    /**
     * Each panel has its own hsHighlighter, which its handlers read; arrHighlighter holds them all.
     */
    public ClsHighlighter(Context context, int parentId, RelativeLayout parentLayout, int preViewId) {
        // The constructor only stores its arguments; no view exists until CreateHighlighterPanel
        // is called.
        this.mContext = context;
        this.mParentId = parentId;
        this.mParentLayout = parentLayout;
        this.mPreViewId = preViewId;
        hsHighlighter = new HashMap<>();
    }

    /**
     * Adds the panel views and returns the id of the last one, so the caller can place further
     * views below it. With mPreViewId 10 on entry, the scale row gets 11, the clear button 12, the
     * indicator 13 and the scroll view 14, and 14 is returned.
     */
    public int CreateHighlighterPanel() {
        AddHighlighterScale();
        AddHighlighterBody();
        // Saved answers are restored only when the stored language is non-empty, langDisplay is
        // "1" and the current language name (regional when translating, else standard) matches it
        // ignoring case; with any other langDisplay, LanguageName stays "" and never matches. The
        // saved offsets index characters of the label text, whose language is picked by the same
        // gblnTranslation flag.
        String Qname = ClsDeclaration.ParentViewCollection.get(mParentId).get("Qname");
        NodeList lang = ClsDeclaration.gdataRow.getElementsByTagName(Qname + "_Language");
        String eleLang = lang.item(0).getTextContent();
        if (eleLang == null) eleLang = "";
        String LanguageName = "";
        boolean LangFlag = false;
        if (!eleLang.equals("")) {
            if (ClsDeclaration.ParentViewCollection.get(mParentId).get("langDisplay").equals("1"))
                LanguageName = ClsDeclaration.gblnTranslation ? ClsDeclaration.regLangName : ClsDeclaration.stdLangName;
            LangFlag = (LanguageName.equalsIgnoreCase(eleLang));
        }
        // for set data Highlighter
        if (LangFlag) {
            // Needs both earlier steps: the map is read back from arrHighlighter, and the
            // checkboxes, buttons and label are found by tag.
            SetDataHighlighter();
        }
        return mPreViewId;
    }

    /**
     * Builds one column per scale row from ScStart up to ScEnd, for example rows 5 to 8 when
     * QREScStart is 5 and QREScEnd is 9, and registers a Model_Highlighter for each under its code
     * in hsHighlighter.
     */
    private void AddHighlighterScale() {
        ScStart = Integer.parseInt(ClsDeclaration.ParentViewCollection.get(mParentId).get("QREScStart"));
        ScEnd = Integer.parseInt(ClsDeclaration.ParentViewCollection.get(mParentId).get("QREScEnd"));
        int question_no = Integer.parseInt(ClsDeclaration.ParentViewCollection.get(mParentId).get("QuestionNo"));
        final LinearLayout ScaleLinLay = new LinearLayout(mContext);
        ScaleLinLay.setOrientation(LinearLayout.HORIZONTAL);
        ScaleLinLay.setWeightSum(ScEnd - ScStart);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mPreViewId);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ScaleLinLay.setLayoutParams(lp);
        // The row goes below the caller's last view and takes the next id, which the clear button
        // is then placed below.
        mPreViewId++;
        ScaleLinLay.setId(mPreViewId);
        mParentLayout.addView(ScaleLinLay);
        for (int i = ScStart; i < ScEnd; i++) {
            LinearLayout scaleColumn = new LinearLayout(mContext);
            scaleColumn.setOrientation(LinearLayout.VERTICAL);
            scaleColumn.setPadding(5, 5, 5, 5);

            // Columns used from each row: 3 scale code, 4 image asset name, 8 color string parsed
            // by Color.parseColor, 25 comma list whose second and third items are the max and min
            // counts, 28 field name.
            String rows[] = ClsDeclaration.arrQre[i];
            String strColor = rows[8];
            LinearLayout buttonRow = new LinearLayout(mContext);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setBackgroundColor(Color.parseColor(strColor));
            // With rotation on, the field name gets "_" and the current rotation code appended, so
            // saved elements such as the name plus "_wordIndexes" are looked up per rotation.
            final String fieldName = ClsDeclaration.mRotateOn ? rows[28] + "_" + ClsRotation.mRotateCode[ClsDeclaration.mRotateIndex] : rows[28];
            final String scaleCode = rows[3];

            Model_Highlighter objHighlighter = new Model_Highlighter();
            objHighlighter.setHsWords(new HashMap<>());
            objHighlighter.setmFieldname(fieldName);
            String qreSubScal[] = rows[25].split(",");
            // A max count of 0 or less means no limit, see isMaxReached; rows[25] needs at least
            // three comma-separated items.
            objHighlighter.setMaxCount(Integer.parseInt(qreSubScal[1]));
            objHighlighter.setMinCount(Integer.parseInt(qreSubScal[2]));
            String checktxt = rows[ClsDeclaration.standardLangCol];
            if (checktxt == null) checktxt = "";
            // Literal backslash-n sequences in the questionnaire text become real line breaks;
            // both standard and regional labels are kept so the button shows the one matching
            // gblnTranslation.
            final String strOptTag = checktxt.replace("\\n", "\n");
            checktxt = rows[ClsDeclaration.regcolumnnumber];
            if (checktxt == null) checktxt = "";
            final String strRegOptTag = checktxt.replace("\\n", "\n");
            objHighlighter.setmOptText(strOptTag);
            // Counting starts at 0; HighlightByWord and SetDataHighlighter raise it as words are
            // recorded.
            objHighlighter.setNoSelection(0);
            hsHighlighter.put(scaleCode, objHighlighter);
            String imageName = rows[4];
            if (imageName == null) imageName = "";
            if (!imageName.equals("")) {
                final ImageView buttonImage = new ImageView(mContext);
                // The image is read from the assets folder under ImageCapiPath; a missing or
                // unreadable file is only logged and the button is shown without it.
                try (InputStream image = mContext.getAssets().open(ClsDeclaration.ImageCapiPath + imageName)) {
                    Drawable drawable = Drawable.createFromStream(image, null);
                    buttonImage.setImageDrawable(drawable);
                    buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    buttonImage.setAdjustViewBounds(true);
                    buttonImage.setTag(R.string.tagIDScCode, scaleCode);
                    buttonImage.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
                    buttonRow.addView(buttonImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final Button btnScale = new Button(mContext);
            btnScale.setGravity(Gravity.CENTER);
            btnScale.setTextColor(mContext.getResources().getColor(R.color.white));
            btnScale.setBackgroundColor(Color.parseColor(strColor));
            btnScale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The color comes from the button's ColorDrawable background, set from rows[8]
                    // below, and this same value is later compared with span colors to detect a
                    // repeat tap.
                    HighlighterColorId = ((ColorDrawable) btnScale.getBackground()).getColor();
                    HighlighterState = 1;
                    // Reads the keyed tag rather than the plain one; both hold the scale code.
                    HighlighterScaleCode = btnScale.getTag(R.string.tagIDScCode).toString();
                    // If the box was checked, unchecking runs its listener with false, which
                    // clears the model's DKCS flag.
                    CheckBox chk = mParentLayout.findViewWithTag("chk" + HighlighterScaleCode);
                    // the checkbox only exists when mViewZoom is "1"
                    if (chk != null) chk.setChecked(false);
                    // The Indicator label is added later by AddHighlighterBody, so it exists by
                    // the time a click can happen.
                    TextView tv = mParentLayout.findViewWithTag("Indicator");
                    tv.setTextColor(HighlighterColorId);
                    tv.setText("Selected Scale is -" + btnScale.getText().toString());
                }
            });
            if (ClsDeclaration.gblnTranslation) btnScale.setText(strRegOptTag);
            else btnScale.setText(strOptTag);

            btnScale.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The plain tag lets SetDataHighlighter find this button by scale code to read its
            // color; the handlers use the keyed tag.
            btnScale.setTag(scaleCode);
            btnScale.setTag(R.string.tagIDScCode, scaleCode);
            buttonRow.addView(btnScale);

            final LinearLayout ChkHlayout = new LinearLayout(mContext);
            ChkHlayout.setOrientation(LinearLayout.HORIZONTAL);
            ChkHlayout.setPadding(5, 5, 5, 5);

            // for highlighter dknowcantsay
            final LinearLayout dkcsRow = new LinearLayout(mContext);
            dkcsRow.setOrientation(LinearLayout.HORIZONTAL);
            ChkHlayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            String strDKCS = ClsDeclaration.ParentViewCollection.get(mParentId).get("mViewZoom");
            if (strDKCS == null) strDKCS = "";
            if (strDKCS.equals("1")) {
                // The first index returned by getQreIndexes is the arrQre row whose text labels
                // every checkbox.
                ClsDeclaration.DKCSQREIndex = new ClsFunction().getQreIndexes(question_no, ClsDeclaration.arrQre, 0, 2, "DKCS");
                final CheckBox chkBox = new CheckBox(mContext);
                chkBox.setTag(R.string.tagIDScCode, scaleCode);
                String chkData = ClsDeclaration.arrQre[ClsDeclaration.DKCSQREIndex[0]][ClsDeclaration.standardLangCol];
                if (chkData == null) chkData = "";
                String chkTextTag = chkData.replace("\\n", "\n");
                String chkRegData = ClsDeclaration.arrQre[ClsDeclaration.DKCSQREIndex[0]][ClsDeclaration.regcolumnnumber];
                if (chkRegData == null) chkRegData = "";
                String chkRegTextTag = chkRegData.replace("\\n", "\n");
                if (ClsDeclaration.gblnTranslation) chkBox.setText(chkRegTextTag);
                else chkBox.setText(chkTextTag);
                chkBox.setTextColor(Color.parseColor(strColor));
                // The plain tag "chk" plus scale code is how the scale buttons, the clear icon,
                // clear-all and SetDataHighlighter find this checkbox; the prefix keeps it apart
                // from the button's plain tag.
                chkBox.setTag("chk" + scaleCode);
                dkcsRow.addView(chkBox);
                chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking drops the current selection and removes every word recorded for
                        // this scale through OnDKCS; unchecking does neither, and the flag is
                        // stored on every change.
                        if (isChecked) {
                            HighlighterColorId = 0;
                            HighlighterScaleCode = "";
                            HighlighterState = 0;
                            OnDKCS(buttonView.getTag(R.string.tagIDScCode).toString(), isChecked);
                            TextView tv = mParentLayout.findViewWithTag("Indicator");
                            tv.setText("");
                        }
                        hsHighlighter.get(buttonView.getTag(R.string.tagIDScCode).toString()).setDKCS(isChecked);
                    }
                });
            }
            // The clear icon is added for every scale whether or not the checkbox exists.
            final ImageView clearImageView = new ImageView(mContext);
            clearImageView.setImageResource(R.drawable.clearhighlighter);
            clearImageView.setTag(R.string.tagIDScCode, scaleCode);

            clearImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HighlighterColorId = 0;
                    HighlighterScaleCode = "";
                    HighlighterState = 0;
                    String scCode = v.getTag(R.string.tagIDScCode).toString();
                    // OnDKCS with false removes this scale's spans and words and clears its DKCS
                    // flag; unchecking the box afterwards runs its listener only if it was
                    // checked.
                    OnDKCS(scCode, false);
                    CheckBox chk = mParentLayout.findViewWithTag("chk" + scCode);
                    if (chk != null) chk.setChecked(false);
                    TextView tv = mParentLayout.findViewWithTag("Indicator");
                    tv.setText("");
                }
            });
            dkcsRow.addView(clearImageView);
            ChkHlayout.addView(dkcsRow);
            scaleColumn.addView(buttonRow);
            scaleColumn.addView(ChkHlayout);
            ScaleLinLay.addView(scaleColumn);
        }
        // Inserts this panel's map at position mParentId; ArrayList.add with an index throws
        // IndexOutOfBoundsException if the list holds fewer entries than that.
        arrHighlighter.add(mParentId, hsHighlighter);
    }

    /**
     * Adds, in order, the clear-all button, the Indicator label beside it and a scroll view
     * holding the question text; each takes the next id from mPreViewId.
     */
    private void AddHighlighterBody() {
        Button btnClearHighlight = new Button(mContext);
        btnClearHighlight.setText(mContext.getString(R.string.clearHighlighter));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The clear button sits below the scale row, whose id was assigned in AddHighlighterScale.
        lp.addRule(RelativeLayout.BELOW, mPreViewId);
        mPreViewId++;
        btnClearHighlight.setId(mPreViewId);
        btnClearHighlight.setLayoutParams(lp);
        btnClearHighlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear All Highlighter: every scale as its clear icon does, checkbox included
                HighlighterColorId = 0;
                HighlighterScaleCode = "";
                HighlighterState = 0;
                // Uses the range set by AddHighlighterScale, so it covers exactly this panel's
                // scales.
                for (int i = ScStart; i < ScEnd; i++) {
                    String scaleCode = ClsDeclaration.arrQre[i][3];
                    OnDKCS(scaleCode, false);
                    CheckBox chk = mParentLayout.findViewWithTag("chk" + scaleCode);
                    if (chk != null) chk.setChecked(false);
                }
                TextView tv = mParentLayout.findViewWithTag("Indicator");
                tv.setText("");
            }
        });
        mParentLayout.addView(btnClearHighlight);

        TextView indicator = new TextView(mContext);
        indicator.setTag("Indicator");
        indicator.setText("");
        indicator.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Medium);
        indicator.setTypeface(null, Typeface.BOLD);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed right of the clear button and below the scale row, so the two share a line.
        lp.addRule(RelativeLayout.RIGHT_OF, mPreViewId);
        lp.addRule(RelativeLayout.BELOW, mPreViewId - 1);
        mPreViewId++;
        indicator.setId(mPreViewId);
        indicator.setLayoutParams(lp);
        mParentLayout.addView(indicator);

        final ScrollView scrollHighlightLabel = new ScrollView(mContext);
        scrollHighlightLabel.setBackgroundResource(R.drawable.highlighter_border);
        final TextView tvHighlight = new TextView(this.mContext);
        tvHighlight.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Medium);
        String strTag;
        // The text to highlight is the row at QREStart, taken from the regional or standard column
        // according to gblnTranslation.
        int Index = Integer.parseInt(ClsDeclaration.ParentViewCollection.get(mParentId).get("QREStart"));
        if (ClsDeclaration.gblnTranslation) strTag = ClsDeclaration.arrQre[Index][ClsDeclaration.regcolumnnumber];
        else strTag = ClsDeclaration.arrQre[Index][ClsDeclaration.standardLangCol];
        if (strTag == null) strTag = "";
        strTag = strTag.replace("\\n", "\n");
        // BufferType.SPANNABLE makes getText return a Spannable, so the cast below works and spans
        // set on it show in the view; OnDKCS and SetDataHighlighter cast the same text.
        tvHighlight.setText(new SpannableString(strTag), TextView.BufferType.SPANNABLE);
        final Spannable spannableText = (Spannable) tvHighlight.getText();
        // A down-up pair shorter than the system tap timeout counts as a tap, and longer presses
        // are ignored. Returning true for every event makes the view consume the whole gesture.
        tvHighlight.setOnTouchListener(new View.OnTouchListener() {
            private long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startClickTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - startClickTime < ViewConfiguration.getTapTimeout()) {
                        HighlightByWord(event, tvHighlight, spannableText);
                    }
                }
                return true;
            }
        });
        scrollHighlightLabel.setTag("scrollHighlightLabel");
        // The tag includes mParentId, so each panel's label has a distinct tag when parent ids
        // differ; OnDKCS and SetDataHighlighter rely on it.
        tvHighlight.setTag("HighlightLabel" + mParentId);
        scrollHighlightLabel.addView(tvHighlight);
        // The width is ClsBaseDesign.QuestionWd, and the view is placed below the clear button
        // (mPreViewId - 1 at this point), not below the indicator.
        RelativeLayout.LayoutParams lpPanel = new RelativeLayout.LayoutParams(ClsBaseDesign.QuestionWd, RelativeLayout.LayoutParams.FILL_PARENT);
        lpPanel.addRule(RelativeLayout.BELOW, mPreViewId - 1);
        lpPanel.setMargins(20, 5, 5, 5);
        mPreViewId++;
        scrollHighlightLabel.setId(mPreViewId);
        scrollHighlightLabel.setLayoutParams(lpPanel);
        mParentLayout.addView(scrollHighlightLabel);
    }

    /**
     * Toggles the highlight of the tapped word for the selected scale; nothing happens while
     * HighlighterState is 0. findWordIndexes returns the delimiter positions around the word, so
     * one is added to the start. Example with "red cat.": a tap at offset 5 gives [3, 7], so the
     * span covers 4 to 7, "cat".
     */
    private void HighlightByWord(MotionEvent event, TextView textview, Spannable spannableText) {
        if (event.getAction() == MotionEvent.ACTION_UP && HighlighterState > 0) {
            boolean alreadyBCHighlighted = false;
            int offset = textview.getOffsetForPosition(event.getX(), event.getY());
            int[] range = findWordIndexes(textview.getText().toString(), offset);
            int wStart = range[0] + 1;
            int wEnd = range[1];
            // A tap on a delimiter gives wEnd = wStart - 1: there is no word to highlight.
            if (wEnd < wStart) return;
            // When the backward walk ran past the text start, findWordIndexes reports 0, giving
            // wStart 1; resetting to 0 keeps the first letter. For "red cat." a tap at offset 1
            // gives [0, 3] and the span 0 to 3, "red".
            if (wStart == 1) wStart = 0;
            BackgroundColorSpan[] backgroundSpans = spannableText.getSpans(wStart, wEnd, BackgroundColorSpan.class);
            if (backgroundSpans != null && backgroundSpans.length > 0) {
                // Only the first background span in the range is compared with the selected color;
                // a word already colored by another scale does not count as a repeat.
                if (backgroundSpans[0].getBackgroundColor() == HighlighterColorId) alreadyBCHighlighted = true;
            }

            boolean maxReached = false;
            // isMaxReached also shows the alert, so the check is skipped when the tap is a
            // removal.
            if (!alreadyBCHighlighted) maxReached = isMaxReached(HighlighterScaleCode);

            // The sound plays for every tap that adds or removes a highlight and is skipped only
            // when the limit blocked it; the player releases itself on completion.
            if (!maxReached) {
                MediaPlayer mp = MediaPlayer.create(mContext, R.raw.uploadsound);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }

            if (alreadyBCHighlighted | maxReached) {
                // unselect highlighter
                for (int i = 0; i < backgroundSpans.length; i++) {
                    spannableText.removeSpan(backgroundSpans[i]);
                    clearModelWords(wStart, wEnd, true, "");
                }
                ForegroundColorSpan fgc[] = spannableText.getSpans(wStart, wEnd, ForegroundColorSpan.class);
                if (fgc != null && fgc.length > 0) {
                    for (int i = 0; i < fgc.length; i++)
                        spannableText.removeSpan(fgc[i]);
                }
            } else {
                // A word belongs to at most one scale: spans from another scale are removed and
                // the word's record is dropped from whichever model holds it before the new color
                // is set.
                BackgroundColorSpan[] bgc = spannableText.getSpans(wStart, wEnd, BackgroundColorSpan.class);
                for (int i = 0; i < bgc.length; i++) {
                    spannableText.removeSpan(bgc[i]);
                    clearModelWords(wStart, wEnd, true, "");
                }
                spannableText.setSpan(new BackgroundColorSpan(HighlighterColorId), wStart, wEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableText.setSpan(new ForegroundColorSpan(Color.WHITE), wStart, wEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                String strWord = textview.getText().toString().substring(wStart, wEnd);
                Model_Highlighter objHighlighting = hsHighlighter.get(HighlighterScaleCode);
                objHighlighting.setNoSelection(objHighlighting.getNoSelection() + 1);
                // The key uses the same bounds as the spans, so later removals and OnDKCS can
                // rebuild the range from the key alone; clearModelWords matches this exact key.
                objHighlighting.getHsWords().put(wStart + ":" + wEnd, strWord);
            }
        }
    }

    /**
     * Drops the record keyed "wStart:wEnd" and lowers that model's count by one; with rmvAll every
     * scale of this panel is checked, otherwise only scCode. Only an exact key match counts, and a
     * second call for the same range does nothing because the key is already gone.
     */
    private void clearModelWords(int wStart, int wEnd, boolean rmvAll, String scCode) {
        if (rmvAll) {
            for (int i = ScStart; i < ScEnd; i++) {
                String scaleCode = ClsDeclaration.arrQre[i][3];
                Model_Highlighter objHighlighting = hsHighlighter.get(scaleCode);
                if (objHighlighting != null) {
                    HashMap<String, String> hsw = objHighlighting.getHsWords();
                    if (hsw.containsKey(wStart + ":" + wEnd)) {
                        hsw.remove(wStart + ":" + wEnd);
                        objHighlighting.setNoSelection(objHighlighting.getNoSelection() - 1);
                    }
                }
            }
        } else {
            Model_Highlighter objHighlighting = hsHighlighter.get(scCode);
            if (objHighlighting != null) {
                HashMap<String, String> hsw = objHighlighting.getHsWords();
                if (hsw.containsKey(wStart + ":" + wEnd)) {
                    hsw.remove(wStart + ":" + wEnd);
                    objHighlighting.setNoSelection(objHighlighting.getNoSelection() - 1);
                }
            }
        }
    }

    /**
     * Returns true when the scale has a positive MaxCount and already holds that many words,
     * showing an alert at the same time. With MaxCount 3 and NoSelection 3 the tap is blocked;
     * with MaxCount 0 there is no limit. MinCount is not checked here.
     */
    private boolean isMaxReached(String scaleCode) {
        Model_Highlighter obj = hsHighlighter.get(scaleCode);
        boolean state = false;
        if (obj.getMaxCount() > 0) {
            if (obj.getNoSelection() >= obj.getMaxCount()) {
                state = true;
                // The message goes into the shared ClsDeclaration.selectionMsg, which
                // ShowAlertDialog reads, so it must be set first.
                ClsDeclaration.selectionMsg = FormActivity.getalertMsg(4, "");
                ShowAlertDialog();
            }
        }
        return state;
    }

    /**
     * Sets the scale's DKCS flag and removes the spans and records of all words the scale holds.
     * The keys are copied into a list first because clearModelWords removes them from the map
     * inside the loop, which would break iteration over the live key set.
     */
    private void OnDKCS(String scaleCode, boolean dkcs) {
        Model_Highlighter objHighlighting = hsHighlighter.get(scaleCode);
        objHighlighting.setDKCS(dkcs);
        TextView tv = mParentLayout.findViewWithTag("HighlightLabel" + mParentId);
        Spannable spannableText = (Spannable) tv.getText();
        ArrayList<String> hswKeys = new ArrayList<>(objHighlighting.getHsWords().keySet());
        for (int i = 0; i < hswKeys.size(); i++) {
            String strKey = hswKeys.get(i);
            String[] str = strKey.split(":");
            int wStart = Integer.parseInt(str[0]);
            int wEnd = Integer.parseInt(str[1]);
            BackgroundColorSpan[] bgc = spannableText.getSpans(wStart, wEnd, BackgroundColorSpan.class);
            for (int j = 0; j < bgc.length; j++) {
                spannableText.removeSpan(bgc[j]);
                clearModelWords(wStart, wEnd, false, scaleCode);
            }
            // Foreground spans are removed even when no background span was found, so the white
            // text color does not linger.
            ForegroundColorSpan fgc[] = spannableText.getSpans(wStart, wEnd, ForegroundColorSpan.class);
            if (fgc != null && fgc.length > 0) {
                for (int j = 0; j < fgc.length; j++)
                    spannableText.removeSpan(fgc[j]);
            }
        }
    }

    /**
     * Returns the index of the delimiter before the word, or 0 when there is none, and the index
     * of the delimiter after it, or the text length. Space, newline and period end a word. An
     * offset at the very end moves back one, and an offset on a space moves back to the word on
     * its left.
     */
    private int[] findWordIndexes(String text, int cIndex) {
        if (text.length() == cIndex) cIndex = cIndex - 1;
        if (text.charAt(cIndex) == ' ') cIndex = cIndex - 1;
        // walk back to the delimiter before the word
        int sWord = cIndex;
        while (true) {
            try {
                if (text.charAt(sWord) == ' ' || text.charAt(sWord) == '\n') break;
                if (text.charAt(sWord) == '.') break;
            } catch (StringIndexOutOfBoundsException ex) {
                // The walk reaches index -1 when no delimiter precedes the word; the exception
                // marks the text start.
                sWord = 0;
                break;
            }
            sWord--;
        }
        // walk forward to the delimiter after the word
        int eWord = cIndex;
        try {
            while (text.charAt(eWord) != ' ' && text.charAt(eWord) != '\n' && text.charAt(eWord) != '.') eWord++;
        } catch (StringIndexOutOfBoundsException ex) {
            // Running off the end means the word is last with no trailing delimiter, so the end is
            // the text length.
            eWord = text.length();
        }
        return new int[]{sWord, eWord};
    }

    /**
     * Shows the message previously placed in ClsDeclaration.selectionMsg under the project name;
     * the OK button has no listener and only closes the dialog.
     */
    private void ShowAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(ClsDeclaration.projectName);
        alertDialog.setMessage(ClsDeclaration.selectionMsg);
        alertDialog.setIcon(R.drawable.info);
        alertDialog.setPositiveButton("Ok", null);
        alertDialog.show();
    }

    /**
     * Restores saved answers for each scale from gdataRow: the DKCS element first, then the word
     * offsets. The map read back is the hsHighlighter this panel registered, so counts and words
     * land in the same models the handlers use.
     */
    private void SetDataHighlighter() {
        HashMap<String, Model_Highlighter> hsh = arrHighlighter.get(mParentId);
        String strDKCS = ClsDeclaration.ParentViewCollection.get(mParentId).get("mViewZoom");
        if(strDKCS == null)strDKCS ="";
        TextView tv = mParentLayout.findViewWithTag("HighlightLabel" + mParentId);
        Spannable sp = (Spannable) tv.getText();
        for (String key : hsh.keySet()) {
            Model_Highlighter objHighlighting = hsh.get(key);
            String fieldName = objHighlighting.getmFieldname();

            if (strDKCS.equals("1")) {
                Node eleDKCS = ClsDeclaration.gdataRow.getElementsByTagName(fieldName + "_DKCS").item(0);
                String strDKCSSave = eleDKCS.getTextContent();
                if (strDKCSSave == null) strDKCSSave = "";
                CheckBox chkBox = mParentLayout.findViewWithTag("chk" + key);
                // "99" marks a saved DKCS answer; checking the box runs its listener, which clears
                // the shared selection and the indicator and calls OnDKCS while the scale has no
                // words recorded yet. setChecked(false) on a box that starts unchecked fires no
                // listener.
                if (strDKCSSave.equals("99")) {
                    objHighlighting.setNoSelection(0);
                    objHighlighting.setDKCS(true);
                    chkBox.setChecked(true);
                } else chkBox.setChecked(false);
            }

            Node eleWordIndexes = ClsDeclaration.gdataRow.getElementsByTagName(fieldName + "_wordIndexes").item(0);
            String strWordIndexes = eleWordIndexes.getTextContent();
            if (strWordIndexes == null) strWordIndexes = "";
            if (strWordIndexes.equals("")) continue;
            // Offsets are stored as "start:end" pairs joined by "$", which Pattern.quote makes
            // literal because $ is a regex anchor. For "0:3$8:12" two words are highlighted, 0 to
            // 3 and 8 to 12.
            String[] str = strWordIndexes.split(Pattern.quote("$"));
            for (int j = 0; j < str.length; j++) {
                String[] s = str[j].split(Pattern.quote(":"));
                int wStart = Integer.parseInt(s[0]);
                int wEnd = Integer.parseInt(s[1]);
                Button btn = mParentLayout.findViewWithTag(key);
                // The color comes from the scale button found by its plain tag, so restored words
                // get the same color a new tap would give.
                int scaleColor = ((ColorDrawable) btn.getBackground()).getColor();
                sp.setSpan(new BackgroundColorSpan(scaleColor), wStart, wEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(Color.WHITE), wStart, wEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                String strWord = tv.getText().toString().substring(wStart, wEnd);
                objHighlighting.setNoSelection(objHighlighting.getNoSelection() + 1);
                objHighlighting.getHsWords().put(wStart + ":" + wEnd, strWord);
            }
        }
    }
}
