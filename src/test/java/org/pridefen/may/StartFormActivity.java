package org.pridefen.may;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs FormActivity under Robolectric (the host here) with the shipped
 * assets, prints what the question shows and writes a picture of the screen to target/form.png.
 * Run it with: mvn -B test -Dtest=StartFormActivity
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h640dp")
public class StartFormActivity {
    @Test
    public void start() throws Exception {
        // the host's part: tells Robolectric's MediaPlayer that the tap sound exists
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/form.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/form.png");
    }

    private static void print(View view) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        if (!(view instanceof TextView)) return;
        TextView tv = (TextView) view;
        String checked = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : "";
        System.out.println(view.getClass().getSimpleName() + checked + ": " + tv.getText());
        if (tv.getText() instanceof Spanned) {
            Spanned text = (Spanned) tv.getText();
            for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class))
                System.out.printf("  highlighted %d:%d \"%s\" in #%06X%n", text.getSpanStart(span), text.getSpanEnd(span),
                        text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)), span.getBackgroundColor() & 0xFFFFFF);
        }
    }
}
