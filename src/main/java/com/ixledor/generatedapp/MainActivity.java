package com.ixledor.generatedapp;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher Activity: shows one AppView, whose GameView runs its own loop, sound and preferences.
 */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new AppView(this));
    }
}
