/*
 * Builds the profile-editing screen. onCreateView inflates the layout, and setupFields fills each
 * labelled row from the cached user data in AppState.instance.cache, mostly its settings answers,
 * attaching option lists from GenderOptions where a row is a choice. Nearly every row registers
 * with one shared UserDataInputListener under its own key string; location and gender get their
 * own listeners instead. updateLocation is the way back from location picking: it rewrites the
 * location row and sends a pipe-joined value through the inherited updateUserDataExternally.
 */
package app.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.erra.dating.app.R;
import com.mobile.eris.custom.SeekBarRangeSelector;
import com.mobile.eris.custom.TextWithLabel;
import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.AppState;
import app.model.FilterOption;
import app.model.GenderOptions;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;
import app.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileEditFragment extends UpdateUserFragment {
	
	/**
	 * Rebuilt on each setupFields call, so it holds only the names from the latest call, in
	 * insertion order.
	 */
	public List<String> fieldNames;
	/**
	 * Kept so updateLocation can rewrite the row's text after setupFields has run. It stays null
	 * if setupFields fails before this row is found.
	 */
	public TextWithLabel locationGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			// If inflating or setupFields throws, the error is reported and not rethrown. A failed
			// inflate returns null. A failure inside setupFields returns the inflated view with
			// only the rows set up before the failure.
			view = inflater.inflate(R.layout.update_user_profile_fragment, container, false);
			setupFields(view);
		} catch (Throwable e) {
			CrashReporter.instance.report(e, true);
		}
		return view;
	}
	
	public final void setupFields(View view) {
		
		// A new list replaces any earlier one, so a second setupFields call does not duplicate
		// entries.
		fieldNames = new ArrayList<String>();
		
		fieldNames.add("selectedLanguages");
		fieldNames.add("annualIncomeType");
		
		fieldNames.add("appearanceType");
		fieldNames.add("bestFeatureType");
		fieldNames.add("bodyArtType");
		fieldNames.add("bodyType");
		fieldNames.add("educationType");
		fieldNames.add("ethnicityType");
		fieldNames.add("eyeColorType");
		fieldNames.add("eyeWearType");
		fieldNames.add("hairColorType");
		fieldNames.add("relationshipType");
		fieldNames.add("religionType");
		fieldNames.add("relocationType");
		fieldNames.add("selectedSeekingRelationships");
		fieldNames.add("starSignType");
		fieldNames.add("smokingType");
		fieldNames.add("drinkingType");
		fieldNames.add("occupationType");
		fieldNames.add("livingType");
		
		fieldNames.add("languageType");
		fieldNames.add("seekingRelationshipType");
		
		fieldNames.add("orientationType");
		
		// click events
		UserDataInputListener clickEvent = new UserDataInputListener(this);
		
		// data for selection boxes
		getContext();
		// Must run before any getOptionsCopy or applySelectionList call below, since those read
		// the option lists it prepares.
		GenderOptions.initOptions();
		
		this.locationGroup = ((TextWithLabel) view.findViewById(R.id.profile_location_group))
			.setValues(StringUtils.getString(R.string.location_title), AppState.instance.cache.city);
		this.locationGroup.setOnClickListener(new LocationClickListener(this));
		
		TextWithLabel birthdate = (TextWithLabel) view.findViewById(R.id.profile_birthdate_group);
		birthdate.setValues(StringUtils.getString(R.string.signup_birthdate), DateUtils.formatDate(AppState.instance.cache.birthDate))
			.registerOnclickListener("date_birthDate", clickEvent);
		
		// Starts from the cached long name and is replaced only by the description of the first
		// option whose name equals the cached sex code. With a null list or no match, the long
		// name is shown.
		String genderName = AppState.instance.cache.sexLongName;
		List<FilterOption> genderList = GenderOptions.getOptionsCopy(GenderOptions.KIND_500);
		
		// show the option matching the user's gender code
		if(genderList != null) {
			for (FilterOption item : genderList) {
				if(item.name != null && item.name.equals(AppState.instance.cache.sex)) {
					genderName = item.description;
					break;
				}
			}
		}
		
		// Gender gets its own AgeChangeClickListener rather than the shared clickEvent. When
		// genderList is null, it is passed to setSelectionList as null.
		TextWithLabel gender = (TextWithLabel) view.findViewById(R.id.profile_gender_group);
		gender
			.setSelectionList(genderList)
			.setValues(StringUtils.getString(R.string.signup_gender), genderName)
			.setOnClickListener(new AgeChangeClickListener(this));

		TextWithLabel aboutme = (TextWithLabel) view.findViewById(R.id.profile_aboutme_group);
		aboutme.setValues(StringUtils.getString(R.string.profile_aboutme_label), AppState.instance.cache.aboutMe)
			.registerOnclickListener("text_aboutMe", clickEvent);
		
		TextWithLabel lookingfor = (TextWithLabel) view.findViewById(R.id.profile_lookingfor_group);
		lookingfor.setValues(StringUtils.getString(R.string.profile_lookingfor_label), AppState.instance.cache.aboutOpponent)
			.registerOnclickListener("text_aboutOpponent", clickEvent);
		
		TextWithLabel relationtype = (TextWithLabel) view.findViewById(R.id.profile_relationtype_group);
		// Each choice row follows one pattern: applySelectionList attaches the options of one
		// GenderOptions kind to the row, setValues shows the label and the cached answer, and
		// registerOnclickListener ties it to clickEvent under a key.
		Util.applySelectionList(GenderOptions.KIND_15, relationtype)
			.setValues(
				StringUtils.getString(R.string.profile_relationtype_label), 
				AppState.instance.cache.settings.question16).registerOnclickListener("combo_relationshipType", clickEvent);
		
		// Options are removed from the list returned by getOptionsCopy, not from
		// GenderOptions.KIND_16 itself.
		List<FilterOption> orientationListTemp = GenderOptions.getOptionsCopy(GenderOptions.KIND_16);
		
		// remove some orientation options depending on the gender
		if(orientationListTemp != null && orientationListTemp.size() > 0){
			// An iterator is used so items can be removed while walking the list; calling remove
			// on the list inside a for-each loop would throw ConcurrentModificationException.
			Iterator<FilterOption> iterator = orientationListTemp.iterator();
			
			while (iterator.hasNext()) {
				FilterOption item = iterator.next();
				// For cached sex "M" the option named "3" is dropped, and for "F" the option named
				// "2" is dropped. Any other sex value, including null, keeps every option.
				if(
						("M".equals(AppState.instance.cache.sex) && "3".equals(item.name))
							||
						("F".equals(AppState.instance.cache.sex) && "2".equals(item.name))
				) {
					iterator.remove();
				}
			}
		}
		
		TextWithLabel orientationtype = (TextWithLabel) view.findViewById(R.id.profile_orientationtype_group);
		orientationtype
			.setSelectionList(orientationListTemp)
			.setValues(StringUtils.getString(R.string.profile_orientationtype_label), 
			AppState.instance.cache.settings.question15).registerOnclickListener("combo_orientationType", clickEvent);
		
		// The tag row's selection list and its displayed text both come from the cached religion
		// field, which is read as a comma-separated list of tag ids.
		TextWithLabel tags = ((TextWithLabel) view.findViewById(R.id.profile_tags_group))
			.setSelectionList(ProfileTags.INSTANCE.selectTagsFromString(AppState.instance.cache.religion));
		String tagsLabel = StringUtils.getString(R.string.profile_tags_label);
		ProfileTags profileTags = ProfileTags.INSTANCE;
		String tagIds = AppState.instance.cache.religion;
		String tagsText;
		// build the comma separated tag names from the tag ids
		try {
			// Example: ids "3,abc,60,7" skip "abc" as non-numeric and 60 as out of range, then
			// append the descriptions of tags named "3" and "7". An id such as "03" passes the
			// range test but matches no tag, because the lookup compares the original string.
			if(!StringUtils.isEmpty(tagIds)) {
				StringBuffer buffer = new StringBuffer();
				for (String tagId : tagIds.split(",")) {
					if(StringUtils.isNumeric(tagId)) {
						int tagNumber = Integer.parseInt(tagId);
						// Ids are looked up only within 1 to 50, so out-of-range numbers add
						// nothing to the text.
						if(tagNumber >= 1 && tagNumber <= 50) {
							for (FilterOption option : profileTags.tags) {
								if(tagId != null && tagId.equals(option.name)) {
									// Every tag whose name matches is appended, so an id repeated
									// in the input shows its description twice.
									buffer.append(option.description + ",");
								}
							}
						}
					}
				}
				tagsText = buffer.toString();
				// Only the single trailing comma left by the loop is removed. If nothing matched,
				// the text stays an empty string rather than null.
				if(tagsText != null && tagsText.endsWith(",")) {
					tagsText = tagsText.substring(0, tagsText.length() - 1);
				}
			} else {
				tagsText = null;
			}
		} catch (Exception e) {
			CrashReporter.instance.report(e, true);
			// Any parse or lookup failure blanks the tag text and is reported, but the row still
			// gets its label and listener.
			tagsText = null;
		}
		tags.setValues(tagsLabel, tagsText)
			.registerOnclickListener("tags_profileHeader", clickEvent);
		
		// A null cached height stays null instead of becoming the string "null". Otherwise the row
		// shows the intValue of the number. Weight below follows the same steps.
		Integer heightInt = AppState.instance.cache.height == null ? null : AppState.instance.cache.height.intValue();
		String height = (heightInt != null) ? String.valueOf(heightInt) : null;
		
		// Height and weight use SeekBarRangeSelector, which binds through bindDialogClick rather
		// than registerOnclickListener but still reports to the same clickEvent.
		SeekBarRangeSelector heightGroup = (SeekBarRangeSelector) view.findViewById(R.id.profile_height_group);
		heightGroup.setLabelAndValue(StringUtils.getString(R.string.profile_height_label), height);
		heightGroup.bindDialogClick("seekbar_height", clickEvent);
		
		Integer weightInt = AppState.instance.cache.weight == null ? null : AppState.instance.cache.weight.intValue();
		String weight = (weightInt != null) ? String.valueOf(weightInt) : null;
		
		SeekBarRangeSelector weightGroup = (SeekBarRangeSelector) view.findViewById(R.id.profile_weight_group);
		weightGroup.setLabelAndValue(StringUtils.getString(R.string.profile_weight_label), weight);
		weightGroup.bindDialogClick("seekbar_weight", clickEvent);
		
		TextWithLabel apptype = (TextWithLabel) view.findViewById(R.id.profile_appearance_group);
		Util.applySelectionList(GenderOptions.KIND_6, apptype)
			.setValues(
				StringUtils.getString(R.string.profile_appearancetype_label), 
				AppState.instance.cache.settings.question2).registerOnclickListener("combo_appearanceType", clickEvent);
		
		TextWithLabel bestfeaturetype = (TextWithLabel) view.findViewById(R.id.profile_bestfeature_group);
		Util.applySelectionList(GenderOptions.KIND_7, bestfeaturetype)
			.setValues(
				StringUtils.getString(R.string.profile_bestfeaturetype_label), 
				AppState.instance.cache.settings.question3).registerOnclickListener("combo_bestFeatureType", clickEvent);
		
		TextWithLabel bodyarttype = (TextWithLabel) view.findViewById(R.id.profile_bodyarttype_group);
		Util.applySelectionList(GenderOptions.KIND_8, bodyarttype)
			.setValues(
				StringUtils.getString(R.string.profile_bodyarttype_label), 
				AppState.instance.cache.settings.question4).registerOnclickListener("list_bodyArtType", clickEvent);
		
		TextWithLabel bodytype = (TextWithLabel) view.findViewById(R.id.profile_bodytype_group);
		Util.applySelectionList(GenderOptions.KIND_9, bodytype)
			.setValues(
				StringUtils.getString(R.string.profile_bodytype_label), 
				AppState.instance.cache.settings.question5).registerOnclickListener("combo_bodyType", clickEvent);
		
		TextWithLabel etnicitytype = (TextWithLabel) view.findViewById(R.id.profile_etnicity_group);
		Util.applySelectionList(GenderOptions.KIND_11, etnicitytype)
			.setValues(
				StringUtils.getString(R.string.profile_etnicitytype_label), 
				AppState.instance.cache.settings.question8).registerOnclickListener("combo_ethnicityType", clickEvent);
		
		TextWithLabel eyecolortype = (TextWithLabel) view.findViewById(R.id.profile_eyecolor_group);
		Util.applySelectionList(GenderOptions.KIND_12, eyecolortype)
			.setValues(
				StringUtils.getString(R.string.profile_eyecolortype_label), 
				AppState.instance.cache.settings.question9).registerOnclickListener("combo_eyeColorType", clickEvent);
		
		TextWithLabel eyeweartype = (TextWithLabel) view.findViewById(R.id.profile_eyewear_group);
		Util.applySelectionList(GenderOptions.KIND_13, eyeweartype)
			.setValues(
				StringUtils.getString(R.string.profile_eyeweartype_label), 
				AppState.instance.cache.settings.question10).registerOnclickListener("combo_eyeWearType", clickEvent);
		
		TextWithLabel haircolortype = (TextWithLabel) view.findViewById(R.id.profile_haircolor_group);
		Util.applySelectionList(GenderOptions.KIND_14, haircolortype)
			.setValues(
				StringUtils.getString(R.string.profile_haircolortype_label), 
				AppState.instance.cache.settings.question11).registerOnclickListener("combo_hairColorType", clickEvent);
		
		TextWithLabel drinkingtype = (TextWithLabel) view.findViewById(R.id.profile_drinkingtype_group);
		Util.applySelectionList(GenderOptions.KIND_21, drinkingtype)
			.setValues(
				StringUtils.getString(R.string.profile_drinkingtype_label), 
				AppState.instance.cache.settings.question6).registerOnclickListener("combo_drinkingType", clickEvent);
		
		TextWithLabel smokingtype = (TextWithLabel) view.findViewById(R.id.profile_smokingtype_group);
		Util.applySelectionList(GenderOptions.KIND_22, smokingtype)
			.setValues(
				StringUtils.getString(R.string.profile_smokingtype_label), 
				AppState.instance.cache.settings.question20).registerOnclickListener("combo_smokingType", clickEvent);
		
		TextWithLabel occupationtype = (TextWithLabel) view.findViewById(R.id.profile_occupationtype_group);
		Util.applySelectionList(GenderOptions.KIND_23, occupationtype)
			.setValues(
				StringUtils.getString(R.string.profile_occupationtype_label), 
				AppState.instance.cache.settings.question14).registerOnclickListener("combo_occupationType", clickEvent);
		
		TextWithLabel profession = (TextWithLabel) view.findViewById(R.id.profile_profession_group);
		profession.setValues(StringUtils.getString(R.string.profile_profession_label), AppState.instance.cache.profession)
			.registerOnclickListener("text_profession", clickEvent);
		
		TextWithLabel annualincometype = (TextWithLabel) view.findViewById(R.id.profile_annualincometype_group);
		Util.applySelectionList(GenderOptions.KIND_5, annualincometype)
			.setValues(
				StringUtils.getString(R.string.profile_annualincometype_label), 
				AppState.instance.cache.settings.question1).registerOnclickListener("combo_annualIncomeType", clickEvent);
		
		TextWithLabel livingtype = (TextWithLabel) view.findViewById(R.id.profile_livingtype_group);
		Util.applySelectionList(GenderOptions.KIND_24, livingtype)
			.setValues(
				StringUtils.getString(R.string.profile_livingtype_label), 
				AppState.instance.cache.settings.question21).registerOnclickListener("combo_livingType", clickEvent);
		
		TextWithLabel relocationtype = (TextWithLabel) view.findViewById(R.id.profile_relocationtype_group);
		Util.applySelectionList(GenderOptions.KIND_18, relocationtype)
			.setValues(
				StringUtils.getString(R.string.profile_relocationtype_label), 
				AppState.instance.cache.settings.question18).registerOnclickListener("combo_relocationType", clickEvent);
		
		TextWithLabel seekingrelationshiptype = (TextWithLabel) view.findViewById(R.id.profile_seekingrelationshiptype_group);
		Util.applySelectionList(GenderOptions.KIND_19, seekingrelationshiptype)
			.setValues(
				StringUtils.getString(R.string.profile_seekingrelationshiptype_label), 
				AppState.instance.cache.settings.question19).registerOnclickListener("list_seekingRelationshipType", clickEvent);
		
		TextWithLabel interests = (TextWithLabel) view.findViewById(R.id.profile_interests_group);
		interests.setValues(StringUtils.getString(R.string.profile_interests_label), AppState.instance.cache.interests)
			.registerOnclickListener("text_interests", clickEvent);
		
		TextWithLabel activities = (TextWithLabel) view.findViewById(R.id.profile_activities_group);
		activities.setValues(StringUtils.getString(R.string.profile_activities_label), AppState.instance.cache.activities)
			.registerOnclickListener("text_activities", clickEvent);
		
		
		TextWithLabel books = (TextWithLabel) view.findViewById(R.id.profile_books_group);
		books.setValues(StringUtils.getString(R.string.profile_books_label), AppState.instance.cache.books)
			.registerOnclickListener("text_books", clickEvent);
		
		TextWithLabel movies = (TextWithLabel) view.findViewById(R.id.profile_movies_group);
		movies.setValues(StringUtils.getString(R.string.profile_movies_label), AppState.instance.cache.movies)
			.registerOnclickListener("text_movies", clickEvent);
		
		TextWithLabel music = (TextWithLabel) view.findViewById(R.id.profile_music_group);
		music.setValues(StringUtils.getString(R.string.profile_music_label), AppState.instance.cache.music)
			.registerOnclickListener("text_music", clickEvent);
		
		TextWithLabel tvshows = (TextWithLabel) view.findViewById(R.id.profile_tvshows_group);
		tvshows.setValues(StringUtils.getString(R.string.profile_tvshows_label), AppState.instance.cache.tvShows)
			.registerOnclickListener("text_tvShows", clickEvent);
		
		TextWithLabel educationtype = (TextWithLabel) view.findViewById(R.id.profile_educationtype_group);
		Util.applySelectionList(GenderOptions.KIND_10, educationtype)
			.setValues(
				StringUtils.getString(R.string.profile_educationtype_label), 
				AppState.instance.cache.settings.question7).registerOnclickListener("combo_educationType", clickEvent);
		
		TextWithLabel languagetype = (TextWithLabel) view.findViewById(R.id.profile_languagetype_group);
		Util.applySelectionList(GenderOptions.KIND_4, languagetype)
			.setValues(
				StringUtils.getString(R.string.profile_languagetype_label), 
				AppState.instance.cache.settings.question0).registerOnclickListener("list_languageType", clickEvent);
		
		TextWithLabel religiontype = (TextWithLabel) view.findViewById(R.id.profile_religiontype_group);
		Util.applySelectionList(GenderOptions.KIND_17, religiontype)
			.setValues(
				StringUtils.getString(R.string.profile_religiontype_label), 
				AppState.instance.cache.settings.question17).registerOnclickListener("combo_religionType", clickEvent);
		
		TextWithLabel starsigntype = (TextWithLabel) view.findViewById(R.id.profile_starsigntype_group);
		// Star sign reads question21b, while living type above reads question21; the two are
		// separate fields.
		Util.applySelectionList(GenderOptions.KIND_20, starsigntype)
			.setValues(
				StringUtils.getString(R.string.profile_starsigntype_label), 
				AppState.instance.cache.settings.question21b).registerOnclickListener("combo_starSignType", clickEvent);
		
	}
	
	/**
	 * Called after a location is picked. The row is updated only when setupFields has created it
	 * and locId is not -1; in any other case, a location error toast is shown if
	 * updateUserActivity is set.
	 */
	public void updateLocation(String countryId, String stateNum, String text, Long locId) {
		if(locationGroup != null && locId.intValue() != -1) {
			locationGroup.getTextView().setText(text);
			// The value joins four parts with "|". For example, countryId "C1", stateNum "7", text
			// "Town" and locId 42 give "C1|7|Town|42". The row text is set before the update is
			// sent.
			updateUserDataExternally("person", "location", countryId + "|" + stateNum + "|" + text + "|" + locId);
		} else {
			if(updateUserActivity != null) updateUserActivity.showToast(StringUtils.getString(R.string.location_select_error));
		}
	}
	
}
