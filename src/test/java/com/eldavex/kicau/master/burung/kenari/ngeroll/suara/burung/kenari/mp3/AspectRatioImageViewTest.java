/*
 * Robolectric tests of how AspectRatioImageView measures. Each case builds the view from attribute
 * name/value pairs, gives it a 200 by 100 drawable, measures it in an exact 400 by 400 box and
 * compares the result as "WxH". The second test places the view under a 300 by 300 FrameLayout
 * with the audioList id, named through parentId.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Measures a view with the attributes and a 200x100 drawable in a 400x400 box. */
    private static String measure(FrameLayout ancestor, String... attributes) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Arguments come in name/value pairs, and each name is looked up as an attr resource of
        // the app's package, so the count must be even.
        for (int i = 0; i < attributes.length; i += 2) {
            builder.addAttribute(Host.app().getResources().getIdentifier(attributes[i], "attr", Host.app().getPackageName()), attributes[i + 1]);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // An extra FrameLayout sits between them, so the ancestor is the view's grandparent, not
        // its direct parent.
        if (ancestor != null) {
            FrameLayout parent = new FrameLayout(Host.app());
            ancestor.addView(parent);
            parent.addView(view);
        }
        int box = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        view.measure(box, box);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresByTheDrawablesAspectRatio() {
        // With the 2:1 drawable, fixing the width at 400 gives a height of 200, and fixing the
        // height at 400 gives a width of 800. With no constraint the exact box stands.
        assertEquals("400x200", measure(null, "constraint", "width|height"));
        assertEquals("400x200", measure(null, "constraint", "width"));
        assertEquals("800x400", measure(null, "constraint", "height"));
        assertEquals("400x400", measure(null));
    }

    @Test
    public void scaledAncestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(Host.app());
        ancestor.setId(R.id.audioList);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        // The ancestor's 300 times widthRatio 0.5 gives a width of 150, and 2:1 gives a height of
        // 75. Without a ratio the box-based 400x200 stays.
        assertEquals("150x75", measure(ancestor, "constraint", "width|height", "parentId", "@id/audioList", "widthRatio", "0.5"));
        assertEquals("400x200", measure(ancestor, "constraint", "width|height", "parentId", "@id/audioList"));
    }
}
