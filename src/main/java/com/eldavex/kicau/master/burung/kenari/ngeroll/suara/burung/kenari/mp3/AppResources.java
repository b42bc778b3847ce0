package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

/**
 * The app's styleables, under the names its views look them up by.
 */
final class AppResources {
    private AppResources() {
    }

    static final class AspectRatioStyleable {
        /** Indices: 0 constraint flags, 1 heightRatio, 2 parentId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {
        }
    }
}
