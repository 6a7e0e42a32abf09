/*
 * Defines a callback for a toggle and a click listener that reports a preset value:
 * each button gets its own ToggleClickListener, for example one built with true and another with
 * false, so a click reports that button's value rather than flipping the current state.
 */
package app.fragments;

import android.view.View;

/**
 * Обработчик событий переключателя.
 */
public interface ToggleListener {
    /**
     * Вызывается при обновлении состояния переключателя.
     * 
     * @param toggleValue новое состояние переключателя
     */
    void onToggled(boolean toggleValue);

    /**
     * Слушатель нажатия на переключатель.
     */
    class ToggleClickListener implements View.OnClickListener {
        /** Обработчик событий переключателя. */
        public final ToggleListener listener;
        /** Значение переключателя после нажатия на кнопку. */
        public final boolean toggleValue;

        /**
         * Конструктор слушателя.
         * 
         * @param toggleListener обработчик событий переключателя
         * @param newToggleValue значение переключателя после нажатия
         */
        public ToggleClickListener(
                ToggleListener toggleListener, boolean newToggleValue) {
            super();
            listener = toggleListener;
            toggleValue = newToggleValue;
        }

        @Override
        public void onClick(View view) {
            // Reports the value fixed at construction, the same on every click.
            listener.onToggled(toggleValue);
        }
    }
}
