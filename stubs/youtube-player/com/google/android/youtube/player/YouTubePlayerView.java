// Stand-in for the YouTube player library's view, which no registry serves: TopActivity only
// declares a field of this type, so the stand-in is a plain empty view.
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout {
    public YouTubePlayerView(Context context) {
        super(context);
    }
}
