package de.evnelia;

import android.view.ViewTreeObserver;

/**
 * Listener that does nothing; it can be used wherever an OnGlobalLayoutListener is required.
 */
public class LayoutChangeListener
    implements ViewTreeObserver.OnGlobalLayoutListener
{
    @Override
    public void onGlobalLayout()
    {
        // Layout changes are not handled
    }
}
