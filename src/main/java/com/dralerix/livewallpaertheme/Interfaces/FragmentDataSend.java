/*
 * Declares a callback through which a string message can be handed to whoever implements it.
 */
package com.dralerix.livewallpaertheme.Interfaces;

public interface FragmentDataSend {
    void onDataSent(String message);
}
