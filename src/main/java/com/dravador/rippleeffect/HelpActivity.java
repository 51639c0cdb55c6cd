/*
 * Fills the whole screen with the activity_help layout and adds no state or input handling.
 */
package com.dravador.rippleeffect;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the rules of the puzzle; back closes it.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
