/*
 * Click handler that opens the coin status dialog through the shared CoinDialogs instance.
 */
package app.account.ui;

import android.view.View;

import app.api.mapper.CoinDialogs;

public class CoinInfoClickListener implements View.OnClickListener {

	public CoinInfoClickListener(DiamondDialog fragment) {
	}

	@Override
	public void onClick(final View v) {
		CoinDialogs.instance.showCoinStatusDialog();
	}

}
