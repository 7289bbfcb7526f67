package org.belrarel.android.puzzlebloxlite;

/**
 * Helper class for retrieving style attributes from the current theme
 */
public final class ThemeAttributes
{
    /**
     * Class holder for attribute resource ids
     */
    public static final class Styleable
    {
        // Fields
        public static final int[] galleryItemBackground = new int[] {
            android.R.attr.galleryItemBackground
        };
    }
}
