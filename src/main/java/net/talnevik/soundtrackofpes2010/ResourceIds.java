package net.talnevik.soundtrackofpes2010;

/**
 * Resource ids that views read, as aapt generates them in R.
 */
final class ResourceIds {

	static final class Styleable {
		/** Flags (1 width, 2 height), an ancestor's id, the width ratio and the height ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
