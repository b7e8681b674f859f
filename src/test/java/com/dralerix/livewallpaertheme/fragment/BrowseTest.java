/*
 * Checks that the first two pages each end up with their own looping player in the READY state,
 * show their post's title in desc_txt, and hide p_bar.
 */
package com.dralerix.livewallpaertheme.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.dralerix.livewallpaertheme.R;
import com.google.android.exoplayer2.Player;

import org.junit.Test;

public class BrowseTest extends AppTest {

    @Test
    public void pagesShowTheirPostsAndLoopTheirVideos() {
        startApp();
        String[] titles = activity.getResources().getStringArray(R.array.post_titles);
        // The second post's video path carries "panel/public_html/" twice: the panel has it only once.
        for (int position = 0; position < 2; position++) {
            VideosListF page = page(position);
            waitForPlayer(page);
            // Becoming READY shows that the panel actually served the video at the page's URL.
            waitFor(() -> page.exoplayer.getPlaybackState() == Player.STATE_READY);
            String title = titles[position];
            // The title appears asynchronously, so it is polled rather than read once.
            waitFor(() -> title.equals(((TextView) page.view.findViewById(R.id.desc_txt)).getText().toString()));
            // This proves the view shows this page's player, not one belonging to another page.
            assertSame(page.exoplayer, page.playerView.getPlayer());
            assertEquals(Player.REPEAT_MODE_ALL, page.exoplayer.getRepeatMode());
            assertEquals(View.GONE, page.view.findViewById(R.id.p_bar).getVisibility());
        }
    }
}
