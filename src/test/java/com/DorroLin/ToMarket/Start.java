/*
 * Renders the first screen ToMarket shows, the agreement in ShowText, into target/start.png and
 * prints the screen's title and visible texts. The decor view is drawn into a bitmap of its
 * laid-out size under native graphics, and printTexts walks the view tree depth first.
 */
package com.DorroLin.ToMarket;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: ToMarket under Robolectric as a person first sees it. Saves target/start.png and
 * prints the texts on the screen. Run with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ToMarket toMarket = Robolectric.buildActivity(ToMarket.class).setup().get();
        // ToMarket starts the agreement first; a person sees ShowText.
        ShowText eula = Robolectric.buildActivity(ShowText.class,
                org.robolectric.Shadows.shadowOf(toMarket).getNextStartedActivity()).setup().get();
        View screen = eula.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out, and ARGB_8888 keeps
        // full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + eula.getTitle());
        printTexts(screen);
        System.out.println("Saved target/start.png");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels are printed too, while empty texts are not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
