/*
 * Opens a payment dialog for the profile shown on the host page. It inflates the body, sets a
 * title naming the profile, wires the VIP and coin options to their own listeners and loads a
 * small circular photo. It then stores the created dialog on the host. Cancel only dismisses the
 * dialog.
 */
package app.account.ui;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.image.ImageLoader;
import app.model.MessageRecord;
import app.model.User;
import app.support.AppUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.support.CrashReporter;

/**
 * Click handler for payment window
 * 
 * 
 */
public class PaymentDialogClickListener implements View.OnClickListener {

	public final ProfilePage host;

	public PaymentDialogClickListener(ProfilePage host) {

		this.host = host;
	}

	@Override
	public void onClick(View v) {
		ProfilePage host = this.host;
		try {

			View paymentBody = host.activity.getLayoutInflater().inflate(R.layout.payment_other_profile_view, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(host.activity, R.style.RoundedDialog);

			builder.setNegativeButton(StringUtils.getString(R.string.general_cancel), new DismissDialogListener(host));

			TextView paymentTitle = (TextView) paymentBody.findViewById(R.id.payment_otherprofile_all_title);
			// The profile token is shortened with a limit of 20 before it is used in the title and
			// passed to both option listeners.
			String token = StringUtils.truncate(host.profile.token, 20, true);

			View vipWrapper = paymentBody.findViewById(R.id.payment_otherprofile_vip_wrapper);
			View coinsWrapper = paymentBody.findViewById(R.id.payment_otherprofile_coins_wrapper);
			ImageView profilePhoto = (ImageView) paymentBody.findViewById(R.id.payment_otherprofile_photo);

			String title = null;

			// Male profiles see only the coin option with the coins title; other profiles also see
			// the VIP option with the combined title.
			if (host.profile.isMale()) {
				vipWrapper.setVisibility(View.GONE);
				title = StringUtils.getString(R.string.payment_otherprofile_coins_title, token);
			}
			else {
				vipWrapper.setVisibility(View.VISIBLE);
				title = StringUtils.getString(R.string.payment_otherprofile_all_title, token);
			}

			// display title
			paymentTitle.setText(Html.fromHtml(title));

			// Button listeners
			vipWrapper.setOnClickListener(new VipConfirmClickListener(host, token));

			coinsWrapper.setOnClickListener(new CoinTopUpClickListener(host, token));

			// Profile Photo
			User profile = host.profile;
			Long imageId = null;

			MessageRecord[] photoList = profile.photoList;
			// The first photo's message id becomes the file id; with no photos it stays null.
			if (photoList != null && photoList.length > 0) {
				imageId = photoList[0].messageId;
			}

			Long personId = profile.userId;
			Long avatarId = profile.profileId;

			String status = profile.sex;

			ImageLoader loader = SessionManager.getInstance().activity.appManager.requestHelper.gifLoader;

			String[] style = new String[] { "circle" };

			String baseUrl = AppUtils.getServerBaseUrl() + StringUtils.getString(R.string.server_image_profile);
			// A null or -1 file id is written into the URL as the text null.
			loader.loadImageWithStyle(baseUrl + "?fileId=" + String.valueOf(imageId == null || imageId.intValue() == -1 ? null : imageId) + "&avatarId="
					+ avatarId + "&personId=" + personId + "&sex=" + status + "&smallImage=true", profilePhoto, style);

			// pass the view and information off to prompt the user:
			builder.setView(paymentBody);
			// Android cannot show a dialog on a finishing activity, so in that case no dialog is
			// created or shown.
			if (!host.activity.isFinishing()) {
				host.dialog = builder.create();
				host.dialog.show();
			}
		}
		catch (Exception e) {
			CrashReporter.report(e, true);
		}
	}

}
