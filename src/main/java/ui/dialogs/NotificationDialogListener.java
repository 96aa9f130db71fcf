/*
 * Callback contract with one method and no arguments; implementors keep any state.
 */
package ui.dialogs;

/**
 * Host activity of the trip notification dialogs: told when a dialog has saved its changes.
 */
public interface NotificationDialogListener {
    void onNotificationSaved();
}
