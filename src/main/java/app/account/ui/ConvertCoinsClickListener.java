/*
 * On click, builds and shows a rounded alert dialog for converting the user's diamond balance into
 * coins. The dialog view is inflated through the current activity. Its info text gets the
 * conversion limit, and its amount field starts at the cached stats rating. OK hands the
 * converted-coins text view, the stats and the fragment's payout dialog to ConvertCoinsListener,
 * while Cancel uses CloseDialogListener. Any failure while building or showing is reported to
 * CrashReporter rather than thrown out of the click.
 */
package app.account.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.model.StatsRecord;
import app.support.CrashReporter;
import app.support.StringUtils;

public class ConvertCoinsClickListener implements View.OnClickListener {

	public final DiamondDialog fragment;

	public ConvertCoinsClickListener(DiamondDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {

		final Dialog dialog = fragment.payoutDialog;

		// Build a dialog for converting diamonds to coins.
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.updateUserActivity, R.style.RoundedDialog);
			final ActivityStack activityStack = ActivityStack.instance;

			final View vi = activityStack.getCurrentActivity().getViewFromLayout(R.layout.diamonds_converttocoins_view, null);
			final EditText diamondsEdit = (EditText) vi
					.findViewById(R.id.diamond_converttocoins_amount);
			final TextView convertInfo = (TextView) vi
					.findViewById(R.id.diamond_converttocoins_info);
			final TextView convertedCoinsTextView = (TextView) vi
					.findViewById(R.id.diamond_convertedcoins_amount);

			convertInfo.setText(StringUtils.getString(R.string.diamond_coin_conversion_info,
					"%" + AppState.instance.settings.getLimits().smallLimit));

			final StatsRecord stats = AppState.instance.cache.statsRecord;
			// Starting diamond count: the cached rating, or 0 when the stats record or its rating
			// is null.
			final Integer dc = stats != null && stats.rating != null ? stats.rating
					: 0;

			// The watcher is attached before the setText below, so it also sees the initial value.
			diamondsEdit.addTextChangedListener(new CoinsTextWatcher(fragment, dc, convertedCoinsTextView));
			diamondsEdit.setText(String.valueOf(dc));

			builder.setTitle(StringUtils.getString(R.string.account_diamond_convert_coins_title));
			builder.setPositiveButton(StringUtils.getString(R.string.general_okay),
					new ConvertCoinsListener(fragment, convertedCoinsTextView, stats, dialog));
			builder.setNegativeButton(StringUtils.getString(R.string.general_cancel),
					new CloseDialogListener(fragment));
			builder.setView(vi);

			// The dialog is only created and shown while the host activity is not finishing, since
			// showing a dialog on a finishing activity can fail.
			if (!fragment.updateUserActivity.isFinishing()) {
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		} catch (final Throwable e) {
			CrashReporter.instance.report(e, true);
		}
	}

}
