package com.dralerix.livewallpaertheme.Interfaces;

import android.os.Bundle;

/**
 * How a page asks its host to act; the bundle's "action" names what it asks.
 */
public interface FragmentCallBack {
    void onResponce(Bundle bundle);
}
