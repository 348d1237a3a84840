/*
 * Copies the serializable "magazine" extra into IssuesActivity's magazine field. This happens
 * before IssuesActivity.onCreate runs and again whenever setIntent replaces the intent.
 */
package com.fenlavik.salzburgerwoche;

import android.content.Intent;
import android.os.Bundle;

import com.selvivex.epaper.model.Magazine;

/**
 * Subclass that injects IssuesActivity's "magazine" extra before its onCreate reads it.
 */
public final class IssuesActivity_
    extends IssuesActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection comes first so magazine is already set when the parent's onCreate reads it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras or no "magazine" key, magazine keeps whatever value it had.
        if (extras_ != null && extras_.containsKey("magazine")) {
            magazine = (Magazine) extras_.getSerializable("magazine");
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // After a new intent is set, its extra replaces magazine, but only if that intent carries
        // one.
        injectExtras_();
    }

}
