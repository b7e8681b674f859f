/*
 * Builds each page's Post from three parallel resource arrays indexed by the page's position, with
 * the video and ringtone entries prefixed by the panel URL. getCount reads only the titles array,
 * so the video and ringtone arrays must be at least as long or getItem throws. The page-change
 * listener fetches the selected page from the adapter and calls showAd when isAdPage says so.
 * onResponce is the host side of the page callback: a bundle whose "action" is "showad" produces a
 * short toast.
 */
package com.dralerix.livewallpaertheme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.dralerix.livewallpaertheme.Interfaces.FragmentCallBack;
import com.dralerix.livewallpaertheme.fragment.VideosListF;
import com.dralerix.livewallpaertheme.model.Post;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

/**
 * The start: a vertical pager with one VideosListF page per post; every third page shows an ad.
 */
public class MainActivity extends FragmentActivity implements FragmentCallBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final VerticalViewPager menuPager = findViewById(R.id.pager);
        final String panel = getString(R.string.panel_url);
        final String[] titles = getResources().getStringArray(R.array.post_titles);
        final String[] videos = getResources().getStringArray(R.array.post_videos);
        final String[] ringtones = getResources().getStringArray(R.array.post_ringtones);

        final FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The URL is plain string concatenation, so no separator is inserted between the
                // panel URL and the array entry.
                Post post = new Post(titles[position], panel + videos[position], panel + ringtones[position]);
                // Every page receives the same pager and the activity as its callback, together
                // with the pager's id.
                return new VideosListF(isAdPage(position), post, menuPager, MainActivity.this, menuPager.getId());
            }

            @Override
            public int getCount() {
                return titles.length;
            }
        };
        menuPager.setAdapter(adapter);
        menuPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selection is the only trigger, so an ad page that is created but never selected
                // does not have showAd called here.
                if (isAdPage(position)) {
                    // instantiateItem hands back the page that the adapter already holds.
                    ((VideosListF) adapter.instantiateItem(menuPager, position)).showAd();
                }
            }
        });
    }

    /**
     * Zero-based positions 2, 5, 8 and so on match: for example 5 % 3 is 2, so the sixth page is
     * an ad page.
     */
    static boolean isAdPage(int position) {
        return position % 3 == 2;
    }

    @Override
    public void onResponce(Bundle bundle) {
        // Comparing from the literal side lets a bundle without an "action" entry fall through
        // quietly instead of throwing.
        if ("showad".equals(bundle.getString("action"))) {
            // Stand-in for the ad: no ad service exists here, so a toast takes its place.
            Toast.makeText(this, "广告", Toast.LENGTH_SHORT).show();
        }
    }
}
