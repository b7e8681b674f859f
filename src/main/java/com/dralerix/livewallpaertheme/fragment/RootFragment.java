package com.dralerix.livewallpaertheme.fragment;

import android.support.v4.app.Fragment;

/**
 * The base of the pager's pages.
 */
public class RootFragment extends Fragment {
}
