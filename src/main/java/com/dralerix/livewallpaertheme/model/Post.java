package com.dralerix.livewallpaertheme.model;

/**
 * One post of the panel: its title, its video's URL and its ringtone's URL.
 */
public class Post {

    String title, original, ringtone;

    public Post(String title, String original, String ringtone) {
        this.title = title;
        this.original = original;
        this.ringtone = ringtone;
    }

    public String getTitle() {
        return title;
    }

    public String getOriginal() {
        return original;
    }

    public String getRingtone() {
        return ringtone;
    }
}
