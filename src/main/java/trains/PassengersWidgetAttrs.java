/*
 * Re-exports the generated styleable array as a public static field.
 */
package trains;

import eu.ralmetix.oraritrenitalia.R;

/**
 * Styleable read by PassengersWidget: index 0 is its label.
 */
public abstract class PassengersWidgetAttrs {
    public static final int[] attrs = R.styleable.PassengersWidget;
}
