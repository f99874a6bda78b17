/*
 * Bridges the coin-confirmation dialog to the word game. Confirming submits the text of the given
 * edit field as an answer through WordGameBroadcast.submitAnswer. Cancelling does nothing, so the
 * typed text stays in the field.
 */
package app.broadcast.ui;

import androidx.appcompat.widget.AppCompatEditText;

import app.api.mapper.CoinRequiredDialog;

public class TextInputCallback implements CoinRequiredDialog.CoinRequiredCallback {

    /** Owning word game. */
    public final WordGameBroadcast owner;

    /** Input to send. */
    public final AppCompatEditText input;


    public TextInputCallback(final WordGameBroadcast broadcastScreen,
            AppCompatEditText editText) {
        this.owner = broadcastScreen;
        this.input = editText;
    }

    /**
     * {@inheritDoc}
     *
     * @see app.api.mapper.CoinRequiredDialog.CoinRequiredCallback
     *      #onConfirm()
     */
    @Override
    public void onConfirm() {
        WordGameBroadcast.submitAnswer(this.owner, this.input);
    }

    /**
     * {@inheritDoc}
     *
     * @see app.api.mapper.CoinRequiredDialog.CoinRequiredCallback
     *      #onCancel()
     */
    @Override
    public void onCancel() {
    }
}
