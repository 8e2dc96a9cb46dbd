/*
 * Checks how AspectRatioImageView sizes itself from its drawable's shape on the axes its adjust
 * attribute names, and how a widthRatio tied to an ancestor caps that size. Each case builds a
 * fresh view with view(), measures it with measure() and compares the result as a "WxH" string, so
 * a failure shows both sizes at once.
 */
package net.talnevik.soundtrackofpes2010;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A view of the 3:1 header drawable (300 x 100 pixels here). */
	private static AspectRatioImageView view(String adjust, String widthRatio) {
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		// The ancestor and the widthRatio are added only together, so a view built with a null
		// ratio has no ancestor cap at all.
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.ancestor, "@id/main").addAttribute(R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		// The drawable is set after construction and before any measure, so every measurement can
		// read its 3:1 shape.
		view.setImageResource(R.drawable.header);
		return view;
	}

	private static String measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void takesItsDrawablesAspectRatio() {
		// Width fixed at 600 gives a height of 600 / 3 = 200, well under the 1000 the height may
		// reach.
		assertEquals("600x200", measure(view("width", null), 600, EXACTLY, 1000, AT_MOST));
		// Height fixed at 200 gives a width of 200 * 3 = 600, under the 1000 limit.
		assertEquals("600x200", measure(view("height", null), 1000, AT_MOST, 200, EXACTLY));
		// Both axes are free within 600 x 900: the width bound wins, since 600 x 200 fits under
		// 900 while a 900 height would need 2700 width.
		assertEquals("600x200", measure(view("width|height", null), 600, AT_MOST, 900, AT_MOST));
	}

	@Test
	public void aNamedAncestorCapsItToAFractionOfItsSize() {
		AspectRatioImageView view = view("width|height", "0.5");
		FrameLayout main = new FrameLayout(RuntimeEnvironment.getApplication());
		main.setId(R.id.main);
		// The ancestor is never measured here; its 400 x 400 size is set only through these layout
		// params.
		main.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		main.addView(view);
		// Half of the ancestor's 400 is 200, below the 600 allowed, and 200 / 3 is about 66.7,
		// shown as 67.
		assertEquals("200x67", measure(view, 600, AT_MOST, 900, AT_MOST));
	}
}
