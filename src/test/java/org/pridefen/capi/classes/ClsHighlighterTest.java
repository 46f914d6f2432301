/*
 * Drives the highlighter question through FormActivity under Robolectric by tapping character
 * offsets of the panel's text, then reads back each scale's Model_Highlighter in
 * ClsHighlighter.arrHighlighter and the background spans on the text. Each test starts from a
 * newly created activity whose onCreate reloads the static ClsDeclaration settings, so a test may
 * change those settings freely. build and data rebuild the question over other saved XML to check
 * restoring, language, translation and rotation. In the sample text "The" is 0:3, "staff" 4:9,
 * "were" 10:14, "friendly" 15:23, "room" 29:33 and "clean" 38:43, each range ending exclusive.
 */
package org.pridefen.capi.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridefen.capi.model.Model_Highlighter;
import org.pridefen.may.FormActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.time.Duration;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The highlighter question as FormActivity shows it with the shipped sample: scales 1 Like
 * (green, max 3, "staff" saved), 2 Dislike (red, max 2) and 3 Unclear (blue, max 4), over the text
 * "The staff were friendly.\nThe room was clean but the food was cold and cost 9.50 euros."
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h640dp")
public class ClsHighlighterTest {
    private static final int GREEN = 0xFF2E7D32, RED = 0xFFC62828;
    private FormActivity activity;
    private RelativeLayout form;

    @Before
    public void start() {
        // Gives every MediaPlayer data source media info, so the tap sound can be prepared and
        // played under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // HighlighterState is static and FormActivity does not set it, so a scale chosen in one
        // test would otherwise carry into the next.
        ClsHighlighter.HighlighterState = 0;
        activity = Robolectric.buildActivity(FormActivity.class).setup().get();
        // The layout FormActivity passed to setContentView is the content view's first child.
        form = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void opensTheQuestion() {
        String[] scales = {"Like", "Dislike", "Unclear"};
        for (int i = 0; i < 3; i++) {
            assertEquals(scales[i], scaleButton(String.valueOf(i + 1)).getText().toString());
            assertEquals("Don't know", chk(String.valueOf(i + 1)).getText().toString());
        }
        // Each scale button shares a parent whose first child is an image.
        assertTrue(((ViewGroup) scaleButton("1").getParent()).getChildAt(0) instanceof ImageView);
        assertEquals("Clear All", ((Button) form.getChildAt(1)).getText().toString());
        assertEquals("The staff were friendly.\nThe room was clean but the food was cold and cost 9.50 euros.", panel().getText().toString());
    }

    @Test
    public void choosesAScale() {
        scaleButton("2").performClick();
        TextView indicator = form.findViewWithTag("Indicator");
        assertEquals("Selected Scale is -Dislike", indicator.getText().toString());
        assertEquals(RED, indicator.getCurrentTextColor());
    }

    @Test
    public void highlightsAndRemovesAWord() {
        ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);
        // No scale is chosen yet, so this tap on "were" adds nothing and the only span is the
        // saved "staff".
        tap(11);
        assertEquals(1, spans().length);
        scaleButton("2").performClick();
        tap(11);
        assertEquals(Map.of("10:14", "were"), model("2").getHsWords());
        assertEquals(1, model("2").getNoSelection());
        assertEquals(RED, spanAt(10).getBackgroundColor());
        // After two seconds of the main looper the tap sound's player is expected to have reached
        // its end state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, sound[0].getState());
        // Offset 12 also lies inside "were", so tapping any character of a highlighted word
        // removes it.
        tap(12);
        assertTrue(model("2").getHsWords().isEmpty());
        assertEquals(0, model("2").getNoSelection());
        assertNull(spanAt(10));
    }

    @Test
    public void stopsAtTheMaximum() {
        scaleButton("2").performClick();
        tap(11);
        // Dislike's maximum is 2: "were" and "room" fill it, and the tap at 40 on "clean" (38:43)
        // is refused with an alert.
        tap(30);
        tap(40);
        assertEquals(2, model("2").getNoSelection());
        assertFalse(model("2").getHsWords().containsKey("38:43"));
        assertNull(spanAt(40));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pridefen CAPI", shadowOf(alert).getTitle().toString());
        assertEquals(FormActivity.getalertMsg(4, ""), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void dontKnowRemovesTheScalesHighlights() throws Exception {
        // A second question with the same settings, built at index 1 on its own layout, keeps its
        // restored "staff", which shows that don't-know clears only question 0.
        ClsDeclaration.ParentViewCollection.add(ClsDeclaration.ParentViewCollection.get(0));
        new ClsHighlighter(activity, 1, new RelativeLayout(activity), 0).CreateHighlighterPanel();
        scaleButton("1").performClick();
        // "friendly" joins the saved "staff" on Like; ticking don't-know then removes both words
        // and sets the flag.
        tap(17);
        check("1");
        assertTrue(model("1").getHsWords().isEmpty());
        assertEquals(0, model("1").getNoSelection());
        assertEquals(0, spans().length);
        assertTrue(dkcs("1"));
        assertEquals(Map.of("4:9", "staff"), ClsHighlighter.arrHighlighter.get(1).get("1").getHsWords());
    }

    @Test
    public void clearsOneScaleThenAll() throws Exception {
        scaleButton("2").performClick();
        tap(11);
        check("3");
        // A scale's clear icon removes its highlights, restored ones included, or unticks its
        // don't-know, and leaves the other scales alone.
        clearIcon("1").performClick();
        clearIcon("3").performClick();
        assertTrue(model("1").getHsWords().isEmpty());
        assertFalse(chk("3").isChecked() || dkcs("3"));
        assertEquals(1, model("2").getNoSelection());
        check("3");
        // The form's second child is Clear All, which resets every scale's words, count and
        // don't-know at once.
        form.getChildAt(1).performClick();
        assertEquals(0, model("2").getNoSelection() + model("2").getHsWords().size());
        assertFalse(chk("3").isChecked() || dkcs("3"));
        assertEquals(0, spans().length);
    }

    @Test
    public void restoresTheSavedAnswer() {
        assertEquals(Map.of("4:9", "staff"), model("1").getHsWords());
        assertEquals(1, model("1").getNoSelection());
        assertEquals(GREEN, spanAt(4).getBackgroundColor());
        // The span ends at 9, so a saved range is start inclusive and end exclusive.
        assertEquals(9, ((Spanned) panel().getText()).getSpanEnd(spanAt(4)));
    }

    @Test
    public void aTapPicksTheWholeWord() {
        scaleButton("3").performClick();
        // Taps 23 and 76 land on dots and add nothing, while 9.50 splits into "9" at 75:76 and
        // "50" at 77:79; the four words exactly fill Unclear's maximum of 4.
        int[] taps = {1, 23, 26, 75, 76, 78};
        for (int offset : taps) tap(offset);
        assertEquals(Map.of("0:3", "The", "25:28", "The", "75:76", "9", "77:79", "50"), model("3").getHsWords());
    }

    @Test
    public void aWordMovesToTheChosenScale() {
        scaleButton("2").performClick();
        // "staff" belongs to Like; tapping it with Dislike chosen moves it, so the word keeps a
        // single span.
        tap(6);
        assertEquals(0, model("1").getNoSelection() + model("1").getHsWords().size());
        assertEquals(Map.of("4:9", "staff"), model("2").getHsWords());
        assertEquals(1, model("2").getNoSelection());
        assertEquals(1, spans().length);
        assertEquals(RED, spanAt(4).getBackgroundColor());
    }

    @Test
    public void atTheMaximumATapRemovesWhatLiesUnderIt() {
        scaleButton("2").performClick();
        tap(11);
        tap(30);
        // At the maximum, a tap on one of the scale's own words still removes it, freeing room for
        // "clean" at 40.
        tap(12);
        assertEquals(Map.of("29:33", "room"), model("2").getHsWords());
        tap(40);
        // With Dislike full again, tapping Like's "staff" removes it from Like without adding it
        // to Dislike, so Dislike stays at 2.
        tap(6);
        assertEquals(0, model("1").getNoSelection() + model("1").getHsWords().size());
        assertEquals(2, model("2").getNoSelection());
        assertNull(spanAt(4));
    }

    @Test
    public void countsStartAgainAfterDontKnowAndClear() throws Exception {
        // Ticking don't-know drops the saved word, and choosing the scale afterwards clears the
        // flag; the two new words then count 2, not 3.
        check("1");
        scaleButton("1").performClick();
        assertFalse(dkcs("1"));
        tap(6);
        tap(17);
        assertEquals(2, model("1").getNoSelection());
        // After clearing, counting starts from zero again, so one tap gives 1.
        clearIcon("1").performClick();
        scaleButton("1").performClick();
        tap(6);
        assertEquals(1, model("1").getNoSelection());
    }

    @Test
    public void restoresOnlyInTheSavedLanguage() throws Exception {
        // Saved answers in another language are not restored.
        build(data("Spanish", "", "4:9", ""));
        assertTrue(model("1").getHsWords().isEmpty());
        // This is the same map the rebuilt question reads, since build uses index 0; with
        // langDisplay 0 the English row restores nothing either.
        ClsDeclaration.ParentViewCollection.get(0).put("langDisplay", "0");
        build(data("English", "", "4:9", ""));
        assertTrue(model("1").getHsWords().isEmpty());
        ClsDeclaration.ParentViewCollection.get(0).put("langDisplay", "1");
        // Empty ranges with a non-empty DKCS value restore a ticked don't-know box and the flag.
        RelativeLayout layout = build(data("English", "", "", "99"));
        assertTrue(((CheckBox) layout.findViewWithTag("chk1")).isChecked());
        assertTrue(dkcs("1"));
    }

    @Test
    public void translationShowsAndRestoresTheRegionalTexts() throws Exception {
        // With translation on, the row saved here shows the regional texts and restores its range
        // against them, while an English row restores nothing.
        ClsDeclaration.gblnTranslation = true;
        RelativeLayout layout = build(data("spanish", "", "3:11", ""));
        assertEquals("Me gusta", ((Button) layout.findViewWithTag("1")).getText().toString());
        assertEquals("No sabe", ((CheckBox) layout.findViewWithTag("chk1")).getText().toString());
        assertEquals(Map.of("3:11", "personal"), model("1").getHsWords());
        build(data("English", "", "3:11", ""));
        assertTrue(model("1").getHsWords().isEmpty());
    }

    @Test
    public void rotationAddsTheCodeToFieldNames() throws Exception {
        // With rotation on, the code at mRotateIndex follows each field name, here _B, both in the
        // model's field name and when reading the saved row.
        ClsDeclaration.mRotateOn = true;
        ClsDeclaration.mRotateIndex = 1;
        build(data("English", "_B", "10:14", ""));
        assertEquals("Q1_Like_B", model("1").getmFieldname());
        assertEquals(Map.of("10:14", "were"), model("1").getHsWords());
    }

    private Button scaleButton(String code) {
        return form.findViewWithTag(code);
    }

    private View clearIcon(String code) {
        // The clear icon is the second child beside each don't-know box.
        return ((ViewGroup) form.findViewWithTag("chk" + code).getParent()).getChildAt(1);
    }

    private CheckBox chk(String code) {
        return form.findViewWithTag("chk" + code);
    }

    private void check(String code) {
        chk(code).setChecked(true);
    }

    private static Model_Highlighter model(String code) {
        return ClsHighlighter.arrHighlighter.get(0).get(code);
    }

    private static boolean dkcs(String code) throws Exception {
        // The flag has no getter, so it is read by reflection.
        java.lang.reflect.Field flag = Model_Highlighter.class.getDeclaredField("DKCS");
        flag.setAccessible(true);
        return flag.getBoolean(model(code));
    }

    private TextView panel() {
        return form.findViewWithTag("HighlightLabel0");
    }

    private BackgroundColorSpan[] spans() {
        Spanned text = (Spanned) panel().getText();
        return text.getSpans(0, text.length(), BackgroundColorSpan.class);
    }

    private BackgroundColorSpan spanAt(int offset) {
        BackgroundColorSpan[] found = ((Spanned) panel().getText()).getSpans(offset, offset + 1, BackgroundColorSpan.class);
        return found.length == 0 ? null : found[0];
    }

    /** A tap as a user makes it: down and up on the character at offset. */
    private void tap(int offset) {
        TextView tv = panel();
        Layout layout = tv.getLayout();
        int line = layout.getLineForOffset(offset);
        // The Layout works in text coordinates, so the view's total padding is added to reach view
        // coordinates; y is the middle of the offset's line.
        float x = layout.getPrimaryHorizontal(offset) + tv.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + tv.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // Both events go at the same point and time, as one tap.
        tv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Builds the question again, as FormActivity does, over other saved data. */
    private RelativeLayout build(String dataXml) throws Exception {
        // Replaces the saved row the question restores from, then builds on a new layout over the
        // same activity.
        ClsDeclaration.gdataRow = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(dataXml))).getDocumentElement();
        RelativeLayout layout = new RelativeLayout(activity);
        new ClsHighlighter(activity, 0, layout, 0).CreateHighlighterPanel();
        return layout;
    }

    /** Saved data with the Like scale's ranges and DKCS value; suffix follows the field names. */
    private static String data(String language, String suffix, String likeRanges, String likeDkcs) {
        // Positional arguments let the suffix, %2$s, appear in every element name; suffix _B gives
        // Q1_Like_B_wordIndexes.
        return String.format("<row><Q1_Language>%1$s</Q1_Language><Q1_Like%2$s_wordIndexes>%3$s</Q1_Like%2$s_wordIndexes>"
                + "<Q1_Like%2$s_DKCS>%4$s</Q1_Like%2$s_DKCS><Q1_Dislike%2$s_wordIndexes/><Q1_Dislike%2$s_DKCS/>"
                + "<Q1_Unclear%2$s_wordIndexes/><Q1_Unclear%2$s_DKCS/></row>", language, suffix, likeRanges, likeDkcs);
    }
}
