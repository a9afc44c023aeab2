/*
 * Measures AspectRatioImageView holding a 200 by 100 drawable under different attributes and
 * parents. The views are built from Robolectric attribute sets. The checks are that the width
 * follows the offered space while the height keeps the 2:1 ratio, that a referenceView ancestor
 * with a widthRatio caps the width, and that no cap applies when that ancestor is absent.
 */
package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sizing to the drawable's aspect ratio, capped by a named ancestor.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private static AspectRatioImageView view(final AttributeSet attributes) {
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
		final GradientDrawable drawable = new GradientDrawable();
		// The 200 by 100 intrinsic size gives the 2:1 ratio that every assertion relies on: a
		// width of 300 expects a height of 150.
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(final View view, final int size) {
		// Both dimensions get the same AT_MOST bound, so for this wide drawable the width is the
		// side that limits the size.
		view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST));
	}

	private static AspectRatioImageView widthAndHeight() {
		return AspectRatioImageViewTest
				.view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
	}

	private static AspectRatioImageView halfOfTheRecycler() {
		return AspectRatioImageViewTest.view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.referenceView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build());
	}

	@Test
	public void fitsTheDrawablesRatioInTheOfferedSpace() {
		final AspectRatioImageView view = AspectRatioImageViewTest.widthAndHeight();

		AspectRatioImageViewTest.measure(view, 300);

		assertEquals(300, view.getMeasuredWidth());
		// 300 wide at 2:1 gives 150, which stays under the 300 height bound.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void anUnspecifiedHeightAsAScrollingParentGivesSetsNoBound() {
		final AspectRatioImageView view = AspectRatioImageViewTest.widthAndHeight();

		// The height spec is UNSPECIFIED with size 0, as a scrolling parent passes it. The
		// expected height of 150 shows that the 0 is not used as a limit.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void isCappedByARatioOfTheNamedAncestor() {
		final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.recycler);
		// The ancestor declares a width of 400. With widthRatio 0.5 the cap is 200, below the 300
		// offered.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		final AspectRatioImageView view = AspectRatioImageViewTest.halfOfTheRecycler();
		ancestor.addView(view);

		AspectRatioImageViewTest.measure(view, 300);

		// Capped at 200 wide, the 2:1 ratio gives the expected height of 100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void inAWindowWithoutTheNamedAncestorItIsNotCapped() {
		final FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
		final AspectRatioImageView view = AspectRatioImageViewTest.halfOfTheRecycler();
		root.addView(view);
		// The view is attached to a window whose root does not carry the recycler id. The expected
		// 300 by 150 shows that a missing named ancestor means no cap.
		RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).addView(root,
				new WindowManager.LayoutParams());

		AspectRatioImageViewTest.measure(view, 300);

		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
