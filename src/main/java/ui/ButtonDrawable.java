/*
 * Darkens every layer by multiplying with a light grey filter while pressed, and clears the filter
 * otherwise.
 */
package ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A button's art: the given layers, drawn darker while the button is pressed.
 */
public class ButtonDrawable extends LayerDrawable {
    public ButtonDrawable(Drawable[] layers) {
        super(layers);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            // Checks the whole state set, since the pressed entry may be at any position.
            pressed |= s == android.R.attr.state_pressed;
        }
        setColorFilter(pressed ? new PorterDuffColorFilter(0xFFB0B0B0, PorterDuff.Mode.MULTIPLY) : null);
        super.onStateChange(state);
        // Always reports a change, so the view redraws on every state update.
        return true;
    }
}
