package app.account.ui;

import com.mobile.eris.custom.InputDialog;

import java.util.List;

import app.model.FilterOption;

/*
 * This handler deals with the user information fields on the settings page.
 * A dialog is presented to the user and updates are sent to the API.
 */
public class UserDataInputListener implements
		InputDialog.InputResultListener {

	public final ProfileEditFragment owner;

	public UserDataInputListener(ProfileEditFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onResult(String type, String value,
                            List<FilterOption> items) {
		// For sex, the value comes from the selected items, and the category stays "person".
		String key = owner.geyKeyFromType(type);
		String category = "person";
		String option = null;

		if ("sex".equals(key)) {
			value = owner.getValueFromKeyList(items);
		}
		if (owner.fieldNames.contains(key)) {
			// Keys in fieldNames get a capital first letter, so "height" becomes "Height". They
			// are sent as personOption with the selected value and label.
			key = key.substring(0, 1).toUpperCase() + key.substring(1);
			value = owner.getValueFromKeyList(items);
			option = owner.getLabelFromKeyList(items);
			category = "personOption";
		} else if ("tags_profileHeader".contains(key)) {
			value = owner.getValueFromKeyList(items);
		}
		owner.updateUserData(category, key, value, option);
		return true;
	}

}
