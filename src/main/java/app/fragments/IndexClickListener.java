/*
 * Forwards a click to a MessageDialogFragment as a fixed result index, letting several buttons of
 * one dialog share this class with different indexes.
 */
package app.fragments;

import android.view.View;

/**
 * Обработчик нажатий по индексу.
 */
public class IndexClickListener implements View.OnClickListener {
    /** Родительский диалог фрагмента. */
    public final MessageDialogFragment dialog;
    /** Код операции. */
    public final int index;

    /**
     * Конструктор обработчика.
     * 
     * @param parentDialog родительский диалог
     * @param index код обработчика
     */
    public IndexClickListener(MessageDialogFragment parentDialog, int index) {
        super();
        this.dialog = parentDialog;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // The same index is sent on every click.
        dialog.sendResult(index);
    }
}
