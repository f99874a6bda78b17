/*
 * Converts server JSON, read with org.json, into the app's model objects. There is one static
 * parse method per payload shape, plus list readers that unwrap a "data" value that may be an
 * array or a single object. Keys guarded with isNull are optional: an absent or JSON-null key
 * leaves the model field at its default. Keys read with a bare getter are required, and a missing
 * one makes the call throw JSONException. parseProfile is the hub: many parsers call it for a
 * nested person, and it calls applyAccount, parseSearchCriteria, parseTravelPlan,
 * parseBlockStatus, parseUserSettings and parseLookupItems in turn. updateCurrentUser and
 * parseMessage read the shared cached user in AppState.instance.cache, and parseProfile writes
 * lookup tables through the static GenderOptions.putOptions.
 */
package app.api.mapper;

import app.model.Account;
import app.model.IceServerInfo;
import app.model.ChatFlags;
import app.model.Comment;
import app.model.DatedRecord;
import app.model.FilterOption;
import app.model.FlagRecord;
import app.model.GenderOptions;
import app.model.GiftItem;
import app.model.Keyword;
import app.model.LabelRecord;
import app.model.Like;
import app.model.MessageRecord;
import app.model.Notice;
import app.model.AbuseReason;
import app.model.Profile;
import app.model.Questionnaire;
import app.model.Reference;
import app.model.ResultBundle;
import app.model.SearchParams;
import app.model.Session;
import app.model.Group;
import app.model.Stats;
import app.model.StatsRecord;
import app.model.StreamConfig;
import app.model.Subscription;
import app.model.TextEntry;
import app.model.TimedRecord;
import app.model.TimedRef;
import app.model.Toggle;
import app.model.Token;
import app.model.User;
import app.model.UserProfile;
import app.model.ValueHolder;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, and every method is static, so callers use it without an instance and calls
 * share no state through the class itself.
 */
public class ApiMapper {


	/**
	 * Builds a Keyword whose id comes from id and whose keyword comes from link. description,
	 * linkType, link, realFlvLink and realImageLink are read without a guard, so a link object
	 * missing any of them throws JSONException. personId, crDate and showOnProfile are checked
	 * with isNull first and never fail on absence.
	 */
	public static Keyword parseProfileLink(JSONObject link) throws JSONException {

		Keyword entity = new Keyword();
		if (!link.isNull("id"))
			entity.keywordId =
			link.getLong("id");
		if (!link.isNull("personId"))
			link.getLong("personId");
		link.getString("description");
		link.getString("linkType");
		entity.keyword =
		link.getString("link");
		link.getString("realFlvLink");
		link.getString("realImageLink");
		if (!link.isNull("crDate"))
			DateUtils.toTimestamp(link.getLong("crDate"));
		if (!link.isNull("showOnProfile"))
			link.getBoolean("showOnProfile");

		return entity;

	}


	/**
	 * Fills a Like from a relation record. id becomes likeId, crDate goes through
	 * DateUtils.toTimestamp into likedAt, and a nested personDTO becomes likedUser. Every key is
	 * optional, so an empty object gives an empty Like.
	 */
	public static Like parsePersonRelation(JSONObject personRelation) throws JSONException {

		Like entity = new Like();
		if (!personRelation.isNull("id"))
			entity.likeId =
			personRelation.getLong("id");
		if (!personRelation.isNull("firstPersonId"))
			personRelation.getLong("firstPersonId");
		if (!personRelation.isNull("secondPersonId"))
			personRelation.getLong("secondPersonId");
		if (!personRelation.isNull("status"))
			personRelation.getInt("status");
		if (!personRelation.isNull("ratingValue"))
			personRelation.getInt("ratingValue");
		if (!personRelation.isNull("crDate"))
			entity.likedAt =
			DateUtils.toTimestamp(personRelation.getLong("crDate"));
		// parseProfile catches its own errors and reports them instead of throwing, so a broken
		// personDTO still produces a Like whose likedUser may be only partly filled.
		if (!personRelation.isNull("personDTO"))
			entity.likedUser =
			parseProfile(personRelation.getJSONObject("personDTO"));

		return entity;

	}


	/**
	 * Maps one person's block state onto FlagRecord: blockedMe goes to enabled, iBlocked to muted,
	 * restricted to blocked and msg to note. All four keys are optional. parseProfile stores the
	 * result on the User through setLocation.
	 */
	public static FlagRecord parseBlockStatus(JSONObject personRelation) throws JSONException {

		FlagRecord entity = new FlagRecord();
		if (!personRelation.isNull("blockedMe"))
			entity.enabled =
			personRelation.getBoolean("blockedMe");
		if (!personRelation.isNull("iBlocked"))
			entity.muted =
			personRelation.getBoolean("iBlocked");
		if (!personRelation.isNull("restricted"))
			entity.blocked =
			personRelation.getBoolean("restricted");
		if (!personRelation.isNull("msg"))
			entity.note =
			personRelation.getString("msg");

		return entity;

	}


	/**
	 * Builds SearchParams for the given userId from a saved search object. A null object returns
	 * params holding only what the constructor set. Otherwise every key from ageFrom through
	 * viewType is read without a guard and must be present, or JSONException is thrown before
	 * anything is returned.
	 */
	public static SearchParams parseSearchCriteria(JSONObject profile, String userId) throws JSONException {

		SearchParams entity = new SearchParams(userId);

		if (profile == null) {
			return entity;
		}

		// Keys pair with fields exactly as assigned here: ageFrom fills pageIndex and ageTo fills
		// pageSize; further down, heightFrom and heightTo fill minAge and maxAge, and weightFrom
		// and weightTo fill minHeight and maxHeight. Code that reads these params relies on that
		// pairing.
		entity.pageIndex =
		profile.getInt("ageFrom");
		entity.pageSize =
		profile.getInt("ageTo");
		entity.cityId =
		profile.getString("cityCode");
		entity.regionId =
		profile.getString("countryCode");
		// distance is required like its neighbours, even though its value is assigned to no field;
		// infiniteScroll and photoView below behave the same way.
		profile.getInt("distance");
		entity.onlineOnly =
		profile.getBoolean("hasPhoto");
		entity.verifiedOnly =
		profile.getBoolean("hasTravelOffer");
		entity.hasVideo =
		profile.getBoolean("hasTravelSeeker");
		entity.photoOnly =
		profile.getBoolean("hasVideo");
		entity.minAge =
		profile.getInt("heightFrom");
		entity.maxAge =
		profile.getInt("heightTo");
		entity.minHeight =
		profile.getInt("weightFrom");
		entity.maxHeight =
		profile.getInt("weightTo");
		profile.getBoolean("infiniteScroll");
		entity.keyword =
		profile.getString("keyword");
		entity.sortField =
		profile.getInt("lastLoginDays");
		entity.sortDirection =
		profile.getInt("lastLoginLimit");
		entity.religionId =
		profile.getString("onlineStatus");
		profile.getBoolean("photoView");
		entity.educationId =
		profile.getString("relationShipStatus");
		entity.countryId =
		profile.getString("sex");
		entity.withDetails =
		profile.getBoolean("showDeletedProfiles");
		entity.recentOnly =
		profile.getBoolean("showOnlyNew");
		entity.sortOrder =
		profile.getString("viewType");
		// When locId is present it overwrites the userId given to the constructor, so the returned
		// params can carry a different id than the caller passed in.
		if (!profile.isNull("locId"))
			entity.userId =
			profile.getLong("locId");
		if (!profile.isNull("region"))
			entity.nickname =
			profile.getString("region");
		if (!profile.isNull("locationText"))
			entity.location =
			profile.getString("locationText");

		return entity;

	}


	/**
	 * Reads one label/value pair into ValueHolder. value is stored as the raw Object from get, so
	 * it may be a String, a Number, a Boolean or nested JSON. label becomes key, and both label
	 * and description are required.
	 */
	public static ValueHolder parseLookupOption(JSONObject lookupOption) throws JSONException {

		ValueHolder entity = new ValueHolder();
		if (!lookupOption.isNull("value"))
			entity.value =
			lookupOption.get("value");
		entity.key =
		Objects.requireNonNull(lookupOption.getString("label"), "label");
		lookupOption.getString("description");

		return entity;

	}


	/**
	 * Converts each element of the array into a FilterOption, in array order. An empty array gives
	 * an empty list, never null. Each element needs key, value, position and selected, while key2
	 * is optional; the three text fields pass through StringUtils.sanitize. A non-object element
	 * makes getJSONObject throw, and no partial list is returned.
	 */
	public static List<FilterOption> parseLookupItems(JSONArray lookupItems) throws JSONException {

		List<FilterOption> entities = new ArrayList<>();

		for (int i = 0; i < lookupItems.length(); ++i) {
			JSONObject lookupObject = lookupItems.getJSONObject(i);
			FilterOption optionEntry = new FilterOption();
			optionEntry.name =
			StringUtils.sanitize(lookupObject.getString("key"));
			if (!lookupObject.isNull("key2"))
				optionEntry.code =
				StringUtils.sanitize(lookupObject.getString("key2"));
			optionEntry.description =
			StringUtils.sanitize(lookupObject.getString("value"));
			optionEntry.optionId =
			lookupObject.getInt("position");
			optionEntry.selected =
			lookupObject.getBoolean("selected");

			entities.add(optionEntry);
		}


		return entities;

	}


	/**
	 * Builds a GiftItem with every key optional. price is read with getString and kept as text, so
	 * it is not converted to a number here.
	 */
	public static GiftItem parseProductGroupItem(JSONObject groupCode) throws JSONException {

		GiftItem entity = new GiftItem();
		if (!groupCode.isNull("id"))
			entity.id = groupCode.getLong("id");
		if (!groupCode.isNull("groupCode"))
			entity.code =
			groupCode.getString("groupCode");
		if (!groupCode.isNull("groupName"))
			entity.name =
			groupCode.getString("groupName");
		if (!groupCode.isNull("groupIcon"))
			entity.icon =
			groupCode.getString("groupIcon");
		if (!groupCode.isNull("itemIcon"))
			entity.image =
			groupCode.getString("itemIcon");
		if (!groupCode.isNull("price"))
			entity.price =
			groupCode.getString("price");

		return entity;

	}


	/**
	 * Maps a record of translate flags onto ChatFlags. firstPersonId and secondPersonId fill
	 * chatId and lastMessageId. fromTranslate, toTranslate, fromKeepOriginal and toKeepOriginal
	 * fill pinned, archived, unread and muted. Only fromLanguage and toLanguage are required; they
	 * become label and tag.
	 */
	public static ChatFlags parseTranslationSetting(JSONObject msgId) throws JSONException {

		ChatFlags entity = new ChatFlags();
		if (!msgId.isNull("id"))
			msgId.getLong("id");
		if (!msgId.isNull("firstPersonId"))
			entity.chatId =
			msgId.getLong("firstPersonId");
		if (!msgId.isNull("secondPersonId"))
			entity.lastMessageId =
			msgId.getLong("secondPersonId");
		if (!msgId.isNull("crDate"))
			DateUtils.toTimestamp(msgId.getLong("crDate"));
		if (!msgId.isNull("fromTranslate"))
			entity.pinned =
			msgId.getBoolean("fromTranslate");
		if (!msgId.isNull("toTranslate"))
			entity.archived =
			msgId.getBoolean("toTranslate");
		if (!msgId.isNull("fromKeepOriginal"))
			entity.unread =
			msgId.getBoolean("fromKeepOriginal");
		if (!msgId.isNull("toKeepOriginal"))
			entity.muted =
			msgId.getBoolean("toKeepOriginal");
		entity.label =
		msgId.getString("fromLanguage");
		entity.tag =
		msgId.getString("toLanguage");

		return entity;

	}


	/**
	 * Reads a travel plan into UserProfile, with each key landing in the field it is assigned to
	 * below. Optional keys are guarded with isNull. sex, cityCode, countryCode, note,
	 * accommodationTypeLabel, cityName and countryName are read bare and must exist. parseProfile
	 * calls this for travelSeeker and travelOffer and then links each result back to its owner.
	 */
	public static UserProfile parseTravelPlan(JSONObject telegramEntity) throws JSONException {

		UserProfile entity = new UserProfile();
		if (!telegramEntity.isNull("id"))
			entity.profileId =
			telegramEntity.getLong("id");
		if (!telegramEntity.isNull("profileId"))
			telegramEntity.getLong("profileId");
		if (!telegramEntity.isNull("type"))
			entity.age =
			telegramEntity.getInt("type");
		if (!telegramEntity.isNull("canPayFlightTickets"))
			entity.verified =
			telegramEntity.getBoolean("canPayFlightTickets");
		if (!telegramEntity.isNull("canPayPassportVisa"))
			entity.online =
			telegramEntity.getBoolean("canPayPassportVisa");
		if (!telegramEntity.isNull("accommodationType"))
			entity.heightCm =
			telegramEntity.getInt("accommodationType");
		if (!telegramEntity.isNull("liveAlone"))
			entity.premium =
			telegramEntity.getBoolean("liveAlone");
		if (!telegramEntity.isNull("willingToSendPassportCopy"))
			entity.blockedUser =
			telegramEntity.getBoolean("willingToSendPassportCopy");
		// expectedRelationTypes is copied element by element into a new Integer list, which
		// becomes favouriteIds. An empty array gives an empty list, and a non-numeric element
		// makes getInt throw.
		if (!telegramEntity.isNull("expectedRelationTypes")) {
			JSONArray relationTypes = telegramEntity.getJSONArray("expectedRelationTypes");
			List<Integer> relationTypes2 = new ArrayList<Integer>();
			for (int i = 0; i < relationTypes.length(); i++) {
				relationTypes2.add(relationTypes.getInt(i));
			}
			entity.favouriteIds =
			relationTypes2;
		}
		if (!telegramEntity.isNull("sexRequired"))
			entity.notifyOn =
			telegramEntity.getBoolean("sexRequired");
		if (!telegramEntity.isNull("hasCar"))
			entity.emailOn =
			telegramEntity.getBoolean("hasCar");
		// additionalPayment is read as text and parsed with new BigDecimal, which keeps the
		// written scale: "12.50" becomes 12.50 with two decimals. A non-numeric string throws
		// NumberFormatException, which is not a JSONException and therefore escapes the declared
		// throws clause.
		if (!telegramEntity.isNull("additionalPayment"))
			entity.balance =
			new BigDecimal(telegramEntity.getString("additionalPayment"));
		if (!telegramEntity.isNull("maxGuestDayCount"))
			entity.weightKg =
			telegramEntity.getInt("maxGuestDayCount");
		if (!telegramEntity.isNull("minAge"))
			entity.likeCount =
			telegramEntity.getInt("minAge");
		if (!telegramEntity.isNull("maxAge"))
			entity.viewCount =
			telegramEntity.getInt("maxAge");

		entity.city =
		telegramEntity.getString("sex");
		// acceptedCountries is copied as strings into a new list that becomes interests; an empty
		// array gives an empty list.
		if (!telegramEntity.isNull("acceptedCountries")) {
			JSONArray acceptedCountries = telegramEntity.getJSONArray("acceptedCountries");
			List<String> strings = new ArrayList<String>();
			for (int i = 0; i < acceptedCountries.length(); i++) {
				strings.add(acceptedCountries.getString(i));
			}
			entity.interests =
			strings;
		}
		// dateStart and dateEnd go through DateUtils.toDate, while crDate and updDate further down
		// use DateUtils.toTimestamp.
		if (!telegramEntity.isNull("dateStart"))
			entity.birthDate =
			DateUtils.toDate(telegramEntity.getLong("dateStart"));
		if (!telegramEntity.isNull("dateEnd"))
			entity.lastSeen =
			DateUtils.toDate(telegramEntity.getLong("dateEnd"));

		entity.nickname =
		telegramEntity.getString("cityCode");
		entity.firstName =
		telegramEntity.getString("countryCode");
		entity.lastName =
		telegramEntity.getString("note");
		if (!telegramEntity.isNull("crDate"))
			entity.updatedAt =
			DateUtils.toTimestamp(telegramEntity.getLong("crDate"));
		if (!telegramEntity.isNull("updDate"))
			DateUtils.toTimestamp(telegramEntity.getLong("updDate"));
		if (!telegramEntity.isNull("allCountries"))
			entity.active =
			telegramEntity.getBoolean("allCountries");
		// A nested personDTO is parsed with parseProfile into account. This can recurse, because a
		// profile's own travel plans call back into this method.
		if (!telegramEntity.isNull("personDTO"))
			entity.account =
			parseProfile(telegramEntity.getJSONObject("personDTO"));
		entity.about =
		telegramEntity.getString("accommodationTypeLabel");
		entity.headline =
		telegramEntity.getString("cityName");
		entity.aboutText =
		telegramEntity.getString("countryName");
		// expectedRelationTypeList and acceptedCountryList each go through parseLookupOption, so
		// every element must carry label and description, or the whole plan fails.
		if (!telegramEntity.isNull("expectedRelationTypeList")) {
			JSONArray expectedRelationTypeList = telegramEntity.getJSONArray("expectedRelationTypeList");
			List<ValueHolder> expectedRelationTypeList2 = new ArrayList<ValueHolder>();
			for (int i = 0; i < expectedRelationTypeList.length(); i++) {
				expectedRelationTypeList2.add(parseLookupOption(expectedRelationTypeList.getJSONObject(i)));
			}
			entity.photos =
			expectedRelationTypeList2;
		}
		if (!telegramEntity.isNull("acceptedCountryList")) {
			JSONArray acceptedCountryList = telegramEntity.getJSONArray("acceptedCountryList");
			List<ValueHolder> acceptedCountryList2 = new ArrayList<ValueHolder>();
			for (int i = 0; i < acceptedCountryList.length(); i++) {
				acceptedCountryList2.add(parseLookupOption(acceptedCountryList.getJSONObject(i)));
			}
			entity.extraFields =
			acceptedCountryList2;
		}

		return entity;

	}


	/**
	 * Turns an array of setting rows into TextEntry pairs, in row order. parameter becomes key and
	 * value becomes value, both sanitized. id, personId, parameter and value are required on every
	 * row, so one incomplete row throws and no list is returned.
	 */
	public static final List<TextEntry> parseUserSettings(JSONArray telegramEntity) throws JSONException {

		List<TextEntry> userSettingList = new ArrayList<>();

		for (int i = 0; i < telegramEntity.length(); ++i) {
			JSONObject settingObject = telegramEntity.getJSONObject(i);
			TextEntry option = new TextEntry();
			settingObject.getLong("id");
			settingObject.getLong("personId");
			option.key =
			StringUtils.sanitize(settingObject.getString("parameter"));
			option.value =
			StringUtils.sanitize(settingObject.getString("value"));
			if (!settingObject.isNull("crDate"))
				DateUtils.toTimestamp(settingObject.getLong("crDate"));
			if (!settingObject.isNull("updDate"))
				DateUtils.toTimestamp(settingObject.getLong("updDate"));

			userSettingList.add(option);
		}


		return userSettingList;

	}


	/**
	 * Builds a Subscription in which only crDate, stored in expiresAt, and the nested personDTO,
	 * parsed into plan, reach the result. Every key is optional.
	 */
	public static Subscription parseRelationRequest(JSONObject fromProfileId) throws JSONException {

		Subscription entity = new Subscription();
		if (!fromProfileId.isNull("id"))
			fromProfileId.getLong("id");
		if (!fromProfileId.isNull("fromProfileId"))
			fromProfileId.getLong("fromProfileId");
		if (!fromProfileId.isNull("toProfileId"))
			fromProfileId.getLong("toProfileId");
		if (!fromProfileId.isNull("type"))
			fromProfileId.getString("type");
		if (!fromProfileId.isNull("value"))
			fromProfileId.getString("value");
		if (!fromProfileId.isNull("crDate"))
			entity.expiresAt =
			DateUtils.toTimestamp(fromProfileId.getLong("crDate"));
		if (!fromProfileId.isNull("typeId"))
			fromProfileId.getLong("typeId");
		if (!fromProfileId.isNull("personDTO"))
			entity.plan =
			parseProfile(fromProfileId.getJSONObject("personDTO"));

		return entity;

	}


	/**
	 * Reads imageUrl into the Token's value. Both keys are optional, so an object without imageUrl
	 * yields a Token with an unset value.
	 */
	public static Token parseProductIcon(JSONObject groupIcon) throws JSONException {

		Token entity = new Token();
		if (!groupIcon.isNull("groupCode"))
			groupIcon.getString("groupCode");
		if (!groupIcon.isNull("imageUrl"))
			entity.value =
			groupIcon.getString("imageUrl");

		return entity;

	}


	/**
	 * Updates the cached current user in place instead of building a new object, so any code
	 * holding the same User reference sees the changes. It does nothing when no user is cached,
	 * when accountInfo is null, or when accountInfo has no id. Beyond that, each key overwrites
	 * its field only when present, and absent keys keep the cached values.
	 */
	public static void updateCurrentUser(JSONObject accountInfo) throws JSONException {

		User user = AppState.instance.cache;

		if (user == null || accountInfo==null ||accountInfo.isNull("id")) {
			return;
		}

		// Keys map to the same fields as in applyAccount: photoVerified to pronouns, membership to
		// gender, suspendMinutes to heightCm, verified to firstName, phoneVerified to hobby, and
		// the two due dates to createdAt and updatedAt. Both paths therefore leave the user in the
		// same shape.
		if (!accountInfo.isNull("photoVerified"))
			user.pronouns =
			accountInfo.getString("photoVerified");
		if (!accountInfo.isNull("membership"))
			user.gender =
			accountInfo.getString("membership");
		if (!accountInfo.isNull("suspendMinutes"))
			user.heightCm =
			accountInfo.getInt("suspendMinutes");
		if (!accountInfo.isNull("verified"))
			user.firstName =
			accountInfo.getString("verified");
		if (!accountInfo.isNull("phoneVerified"))
			user.hobby =
			accountInfo.getString("phoneVerified");
		if (!accountInfo.isNull("dueSuspendDate"))
			user.createdAt =
			DateUtils.toTimestamp(accountInfo.getLong("dueSuspendDate"));
		if (!accountInfo.isNull("dueMembershipDate"))
			user.updatedAt =
			DateUtils.toTimestamp(accountInfo.getLong("dueMembershipDate"));
		// authToken is written only here. applyAccount's name key goes to token, which is a
		// separate field.
		if (!accountInfo.isNull("token"))
			user.authToken =
			accountInfo.getString("token");
		// The account's status: "D" for a deleted account, which InfoActivity offers to restore.
		if (!accountInfo.isNull("status"))
			user.status =
			accountInfo.getString("status");


	}


	/**
	 * A null object yields an empty AbuseReason. Otherwise abuseType and abuseDescription are both
	 * required and become code and label.
	 */
	public static AbuseReason parseAbuseReport(JSONObject type) throws JSONException {

		AbuseReason entity = new AbuseReason();

		if (type != null) {
			entity.code =
			type.getString("abuseType");
			entity.label =
			type.getString("abuseDescription");
		}


		return entity;

	}


	/**
	 * Copies an account object onto an existing User, as parseProfile does for its nested account
	 * key. It returns without change when either argument is null. name, username, email,
	 * password, lang, verified, photoVerified, phoneVerified and membership are required; only
	 * suspendMinutes, the two due dates and the coin and diamond objects are optional.
	 */
	public static void applyAccount(User user, JSONObject accountObject) throws JSONException {

		if(user == null || accountObject==null ){
			return;
		}

		// The first five keys are sanitized and land as follows: name in token, username in
		// sessionId, email in avatar, password in nickname and lang in bio.
		user.token =
		StringUtils.sanitize(accountObject.getString("name"));
		user.sessionId =
		StringUtils.sanitize(accountObject.getString("username"));
		user.avatar =
		StringUtils.sanitize(accountObject.getString("email"));
		user.nickname =
		StringUtils.sanitize(accountObject.getString("password"));
		user.bio =
		StringUtils.sanitize(accountObject.getString("lang"));
		if (!accountObject.isNull("suspendMinutes"))
			user.heightCm =
			accountObject.getInt("suspendMinutes");
		user.firstName =
		accountObject.getString("verified");
		user.pronouns =
		accountObject.getString("photoVerified");
		user.hobby =
		accountObject.getString("phoneVerified");
		user.gender =
		accountObject.getString("membership");
		if (!accountObject.isNull("dueSuspendDate"))
			user.createdAt =
			DateUtils.toTimestamp(accountObject.getLong("dueSuspendDate"));
		if (!accountObject.isNull("dueMembershipDate"))
			user.updatedAt =
			DateUtils.toTimestamp(accountObject.getLong("dueMembershipDate"));
		// coinDTO is parsed by parseCoinAccount into stats, and diamondDTO by parseDiamondAccount
		// into statsRecord. Each is left untouched when its key is absent.
		if (!accountObject.isNull("coinDTO"))
			user.stats =
			parseCoinAccount(accountObject.getJSONObject("coinDTO"));
		if (!accountObject.isNull("diamondDTO"))
			user.statsRecord =
			parseDiamondAccount(accountObject.getJSONObject("diamondDTO"));


	}


	/**
	 * A null object yields an empty Profile. Otherwise screenId, adUnitId, size, type and active
	 * are all required and fill name, bio, photoUrl, location and verified in that order.
	 */
	public static Profile parseAdUnit(JSONObject adUnit) throws JSONException {

		Profile entity = new Profile();

		if (adUnit != null) {
			entity.name =
			adUnit.getString("screenId");
			entity.bio =
			adUnit.getString("adUnitId");
			entity.photoUrl =
			adUnit.getString("size");
			entity.location =
			adUnit.getString("type");
			entity.verified =
			adUnit.getBoolean("active");
		}


		return entity;

	}


	/**
	 * Reads one live stream entry into a Session, with every key optional. The owner comes from
	 * person via parseProfile, the group from group via parseStreamGroup, and settings becomes a
	 * Toggle holding wordgamePrivate.
	 */
	public static Session parseStreamInfo(JSONObject srt) throws JSONException {

		Session entity = new Session();
		// startTime receives the record's id and endTime its profileId; streamId goes to roomId.
		if (!srt.isNull("id"))
			entity.startTime =
			srt.getLong("id");
		if (!srt.isNull("profileId"))
			entity.endTime =
			srt.getLong("profileId");
		if (!srt.isNull("streamId"))
			entity.roomId =
			srt.getLong("streamId");
		if (!srt.isNull("startDate"))
			DateUtils.toTimestamp(srt.getLong("startDate"));
		if (!srt.isNull("fileId"))
			srt.getLong("fileId");
		if (!srt.isNull("viewerCount"))
			entity.minCount =
			srt.getInt("viewerCount");
		if (!srt.isNull("loveCount"))
			entity.maxCount =
			srt.getInt("loveCount");
		if (!srt.isNull("diamondCount"))
			entity.count =
			srt.getInt("diamondCount");
		if (!srt.isNull("allowedCountry"))
			entity.password =
			srt.getString("allowedCountry");
		if (!srt.isNull("blockedCountry"))
			srt.getString("blockedCountry");
		if (!srt.isNull("privateStream"))
			entity.active =
			srt.getBoolean("privateStream");
		if (!srt.isNull("person"))
			entity.owner =
			parseProfile(srt.getJSONObject("person"));
		if (!srt.isNull("gender"))
			entity.token =
			srt.getString("gender");
		if (!srt.isNull("allowedGender"))
			entity.nickname =
			srt.getString("allowedGender");
		if (!srt.isNull("lang"))
			entity.streamUrl =
			srt.getString("lang");
		if (!srt.isNull("password"))
			entity.label =
			srt.getString("password");
		if (!srt.isNull("onlyFavoritedMembers"))
			entity.muted =
			srt.getBoolean("onlyFavoritedMembers");
		if (!srt.isNull("blockMedia"))
			entity.flagA =
			srt.getBoolean("blockMedia");
		if (!srt.isNull("nextmatch"))
			entity.flagB =
			srt.getBoolean("nextmatch");
		if (!srt.isNull("conference"))
			entity.flagC =
			srt.getBoolean("conference");
		if (!srt.isNull("wordgame"))
			entity.flagD =
			srt.getBoolean("wordgame");
		if (!srt.isNull("srt"))
			entity.live =
			srt.getBoolean("srt");
		if (!srt.isNull("favorited"))
			entity.flagE =
			srt.getBoolean("favorited");
		if (!srt.isNull("group"))
			entity.settings =
			parseStreamGroup(srt.getJSONObject("group"));
		if (!srt.isNull("playUrl"))
			entity.description =
			srt.getString("playUrl");
		// A Toggle is created whenever settings is present. If wordgamePrivate is missing, its on
		// flag keeps the Toggle's default. When settings is absent, state is not assigned at all.
		if (!srt.isNull("settings")) {
			JSONObject settings = srt.getJSONObject("settings");
			Toggle settings2 = new Toggle();
			if (!settings.isNull("wordgamePrivate"))
				settings2.on =
				settings.getBoolean("wordgamePrivate");
			entity.state =
			settings2;
		}

		return entity;

	}


	/**
	 * Reads the streaming configuration in two stages. enabled is copied to liveFlag first, and
	 * the bitrate, gain, camera and URL keys are read only when liveFlag is true at that point.
	 * With enabled false, the returned config carries none of those values, whatever the payload
	 * holds.
	 */
	public static final StreamConfig parseStreamConfig(JSONObject telegramEntity) throws JSONException {

		StreamConfig entity = new StreamConfig();
		if (!telegramEntity.isNull("enabled"))
			entity.liveFlag =
			telegramEntity.getBoolean("enabled");
		if (entity.liveFlag) {
			// Each key fills the field it is assigned to: maxVideoBitRate to videoWidth,
			// defaultGain to keyFrame, echoGain to bufferSize, maxGain to retries, frameRate to
			// latency, cameraHeight to videoHeight, camoutHeight to bitrate and camoutWidth to
			// frameRate.
			if (!telegramEntity.isNull("maxVideoBitRate"))
				entity.videoWidth =
				telegramEntity.getInt("maxVideoBitRate");
			if (!telegramEntity.isNull("minVBitrate"))
				entity.minBitrate =
				telegramEntity.getInt("minVBitrate");
			if (!telegramEntity.isNull("maxVBitrate"))
				entity.maxBitrate =
				telegramEntity.getInt("maxVBitrate");
			if (!telegramEntity.isNull("defaultGain"))
				entity.keyFrame =
				telegramEntity.getInt("defaultGain");
			if (!telegramEntity.isNull("echoGain"))
				entity.bufferSize =
				telegramEntity.getInt("echoGain");
			if (!telegramEntity.isNull("echoMusic"))
				entity.hasVideo =
				telegramEntity.getBoolean("echoMusic");
			if (!telegramEntity.isNull("maxGain"))
				entity.retries =
				telegramEntity.getInt("maxGain");
			if (!telegramEntity.isNull("frameRate"))
				entity.latency =
				telegramEntity.getInt("frameRate");
			if (!telegramEntity.isNull("cameraHeight"))
				entity.videoHeight =
				telegramEntity.getInt("cameraHeight");
			if (!telegramEntity.isNull("camoutHeight"))
				entity.bitrate =
				telegramEntity.getInt("camoutHeight");
			if (!telegramEntity.isNull("camoutWidth"))
				entity.frameRate =
				telegramEntity.getInt("camoutWidth");
			if (!telegramEntity.isNull("secureStreamUrl"))
				entity.hasAudio =
				telegramEntity.getBoolean("secureStreamUrl");
			// playUrl, publishUrl and node become hlsUrl, backupUrl and dashUrl, each only when
			// present.
			if (!telegramEntity.isNull("playUrl"))
				entity.hlsUrl =
				telegramEntity.getString("playUrl");
			if (!telegramEntity.isNull("publishUrl"))
				entity.backupUrl =
				telegramEntity.getString("publishUrl");
			if (!telegramEntity.isNull("node"))
				entity.dashUrl =
				telegramEntity.getString("node");
		}

		return entity;

	}


	/**
	 * Unwraps the data object of a stream response. A missing or JSON-null data returns null
	 * rather than an empty bundle. srt sets success, groupList goes through parseStreamGroups, and
	 * config goes through parseStreamConfig.
	 */
	public static ResultBundle parseStreamResponse(JSONObject telegramEntity) throws JSONException {

		if (telegramEntity.isNull("data"))
			return null;
		// data is cast straight to JSONObject, so an array in that place throws ClassCastException
		// instead of JSONException.
		JSONObject telegramData = (JSONObject) telegramEntity.get("data");

		ResultBundle entity = new ResultBundle();
		if (!telegramData.isNull("srt"))
			entity.success =
			telegramData.getBoolean("srt");
		if (!telegramData.isNull("groupList"))
			entity.settingsList =
			parseStreamGroups(telegramData.get("groupList"));
		if (!telegramData.isNull("config"))
			entity.streamConfig =
			parseStreamConfig(telegramData.getJSONObject("config"));

		return entity;

	}


	/**
	 * Builds Stats from a coin account: amount, bought and earned fill total, wins and losses.
	 * coinUsages may be an array or a single object, and either way each usage becomes a Comment
	 * through parseCoinUsage.
	 */
	public static Stats parseCoinAccount(JSONObject id) throws JSONException {

		Stats entity = new Stats();
		if (!id.isNull("id"))
			id.getLong("id");
		if (!id.isNull("profileId"))
			id.getLong("profileId");
		if (!id.isNull("amount"))
			entity.total =
			id.getInt("amount");
		if (!id.isNull("bought"))
			entity.wins =
			id.getInt("bought");
		if (!id.isNull("earned"))
			entity.losses =
			id.getInt("earned");
		if (!id.isNull("coinUsages")) {
			// history is attached to the entity before it is filled. An empty coinUsages array
			// therefore leaves an empty list rather than null, and an absent coinUsages leaves
			// history unassigned.
			Object coinUsages = id.get("coinUsages");
			List<Comment> history = new ArrayList<Comment>();
			entity.history =
			history;
			if (coinUsages != null) {
				if (coinUsages instanceof JSONArray) {
					JSONArray arrayUsages = (JSONArray) coinUsages;
					if (arrayUsages.length() > 0) {
						for (int i = 0; i < arrayUsages.length(); i++) {
							JSONObject usageObject = arrayUsages.getJSONObject(i);
							history.add(parseCoinUsage(usageObject));
						}
					}
				}
				else {
					// Any non-array value is cast to JSONObject, so a string or number under
					// coinUsages throws ClassCastException.
					history.add(parseCoinUsage((JSONObject) coinUsages));
				}
			}
		}

		return entity;

	}


	/**
	 * A null object yields an empty Notice. Otherwise service, amount, duration and description
	 * fill noticeId, priority, message and link, each only when present.
	 */
	public static Notice parsePromotion(JSONObject info) throws JSONException {

		Notice entity = new Notice();

		if (info != null) {
			if (!info.isNull("id"))
				info.getInt("id");
			if (!info.isNull("service"))
				entity.noticeId =
				info.getString("service");
			if (!info.isNull("amount"))
				entity.priority =
				info.getInt("amount");
			if (!info.isNull("duration"))
				entity.message =
				info.getString("duration");
			if (!info.isNull("description"))
				entity.link =
				info.getString("description");
		}


		return entity;

	}


	/**
	 * Maps one coin usage onto Comment: amount becomes commentId, status becomes content, service
	 * becomes author, and endDate through DateUtils.toTimestamp becomes postedAt. All keys are
	 * optional.
	 */
	public static Comment parseCoinUsage(JSONObject id) throws JSONException {

		Comment entity = new Comment();
		if (!id.isNull("id"))
			id.getLong("id");
		if (!id.isNull("profileId"))
			id.getLong("profileId");
		if (!id.isNull("amount"))
			entity.commentId =
			id.getInt("amount");
		if (!id.isNull("status"))
			entity.content =
			id.getString("status");
		if (!id.isNull("service"))
			entity.author =
			id.getString("service");
		if (!id.isNull("startDate"))
			DateUtils.toTimestamp(id.getLong("startDate"));
		if (!id.isNull("endDate"))
			entity.postedAt =
			DateUtils.toTimestamp(id.getLong("endDate"));

		return entity;

	}


	/**
	 * Builds a TimedRecord from a notification: id, message, crDate and personDTO fill recordId,
	 * text, createdAt and profile. type, message and status are read without a guard. A
	 * notification missing any of them throws, and inside parseNotifications that stops the whole
	 * list.
	 */
	public static TimedRecord parseNotification(JSONObject fromProfileId) throws JSONException {

		TimedRecord entity = new TimedRecord();
		if (!fromProfileId.isNull("id"))
			entity.recordId =
			fromProfileId.getLong("id");
		if (!fromProfileId.isNull("fromProfileId"))
			fromProfileId.getLong("fromProfileId");
		if (!fromProfileId.isNull("toProfileId"))
			fromProfileId.getLong("toProfileId");
		fromProfileId.getString("type");
		entity.text =
		fromProfileId.getString("message");
		if (!fromProfileId.isNull("crDate"))
			entity.createdAt =
			DateUtils.toTimestamp(fromProfileId.getLong("crDate"));
		if (!fromProfileId.isNull("typeId"))
			fromProfileId.getLong("typeId");
		if (!fromProfileId.isNull("personDTO"))
			entity.profile =
			parseProfile(fromProfileId.getJSONObject("personDTO"));
		fromProfileId.getString("status");

		return entity;

	}


	/**
	 * Reads a diamond account into StatsRecord: amount goes to rating, cashAmount to reviewCount,
	 * cashConversion to score and cashConversionStatus to caption. All keys are optional.
	 */
	public static StatsRecord parseDiamondAccount(JSONObject userId) throws JSONException {

		StatsRecord entity = new StatsRecord();
		if (!userId.isNull("id"))
			userId.getLong("id");
		if (!userId.isNull("profileId"))
			userId.getLong("profileId");
		if (!userId.isNull("amount"))
			entity.rating =
			userId.getInt("amount");
		// getInt truncates a fractional value toward zero, so a cashAmount of 12.9 is stored as
		// 12. cashConversion keeps its fraction because it is read with getDouble.
		if (!userId.isNull("cashAmount"))
			entity.reviewCount =
			userId.getInt("cashAmount");
		if (!userId.isNull("coinConversion"))
			userId.getInt("coinConversion");
		if (!userId.isNull("cashConversion"))
			entity.score =
			userId.getDouble("cashConversion");
		if (!userId.isNull("coinConversionTotal"))
			userId.getInt("coinConversionTotal");
		if (!userId.isNull("cashConversionTotal"))
			userId.getDouble("cashConversionTotal");
		if (!userId.isNull("cashConversionStatus"))
			entity.caption =
			userId.getString("cashConversionStatus");
		if (!userId.isNull("crDate"))
			DateUtils.toTimestamp(userId.getLong("crDate"));
		if (!userId.isNull("updDate"))
			DateUtils.toTimestamp(userId.getLong("updDate"));

		return entity;

	}


	/**
	 * Builds a MessageRecord from a media file entry. id fills messageId, indicator and status
	 * fill title and body, and the optional subType fills status, each text passed through
	 * StringUtils.sanitize. fileName, fileType, description, indicator and status are all
	 * required.
	 */
	public static MessageRecord parseMediaFile(JSONObject id) throws JSONException {

		MessageRecord entity = new MessageRecord();
		if (!id.isNull("id"))
			entity.messageId =
			id.getLong("id");
		if (!id.isNull("personId"))
			id.getLong("personId");
		StringUtils.sanitize(id.getString("fileName"));
		StringUtils.sanitize(id.getString("fileType"));
		StringUtils.sanitize(id.getString("description"));
		entity.title =
		StringUtils.sanitize(id.getString("indicator"));
		entity.body =
		StringUtils.sanitize(id.getString("status"));
		if (!id.isNull("subType"))
			entity.status =
			StringUtils.sanitize(id.getString("subType"));
		if (!id.isNull("crDate"))
			DateUtils.toTimestamp(id.getLong("crDate"));
		if (!id.isNull("size"))
			id.getInt("size");
		if (!id.isNull("smallDataHeight"))
			id.getInt("smallDataHeight");

		return entity;

	}


	/**
	 * Maps a relation record onto TimedRef: id becomes fromId, secondPersonId becomes toId, crDate
	 * becomes timestamp and personDTO becomes target. Every key is optional.
	 */
	public static TimedRef parseRelationship(JSONObject id) throws JSONException {

		TimedRef entity = new TimedRef();
		if (!id.isNull("id"))
			entity.fromId =
			id.getLong("id");
		if (!id.isNull("firstPersonId"))
			id.getLong("firstPersonId");
		if (!id.isNull("secondPersonId"))
			entity.toId =
			id.getLong("secondPersonId");
		if (!id.isNull("crDate"))
			entity.timestamp =
			DateUtils.toTimestamp(id.getLong("crDate"));
		if (!id.isNull("approveDate"))
			DateUtils.toTimestamp(id.getLong("approveDate"));
		if (!id.isNull("relationType"))
			id.getInt("relationType");
		if (!id.isNull("personDTO"))
			entity.target =
			parseProfile(id.getJSONObject("personDTO"));

		return entity;

	}


	/**
	 * A null object yields an empty LabelRecord. Otherwise id, when present, fills sortOrder, and
	 * fileName and filePath are required for name and iconUrl.
	 */
	public static LabelRecord parseFileEntry(JSONObject id) throws JSONException {

		LabelRecord entity = new LabelRecord();

		if (id != null) {
			if (!id.isNull("id"))
				entity.sortOrder =
				id.getInt("id");
			entity.name =
			id.getString("fileName");
			entity.iconUrl =
			id.getString("filePath");
		}


		return entity;

	}


	/**
	 * Reads a stream group into Group, with every key optional. id, profileId, preFileId and
	 * fileId go to startId, endId, sessionId and limitId. The six boolean keys go to
	 * notifyEnabled, autoPlay, autoSave, soundEnabled, vibrateEnabled and hidden. The four counts
	 * go to retryCount, maxRetries, minAge and maxAge, and person through parseProfile goes to
	 * locale.
	 */
	public static Group parseStreamGroup(JSONObject fileId) throws JSONException {

		Group entity = new Group();
		if (!fileId.isNull("id"))
			entity.startId =
			fileId.getLong("id");
		if (!fileId.isNull("profileId"))
			entity.endId =
			fileId.getLong("profileId");
		if (!fileId.isNull("preFileId"))
			entity.sessionId =
			fileId.getLong("preFileId");
		if (!fileId.isNull("fileId"))
			entity.limitId =
			fileId.getLong("fileId");
		if (!fileId.isNull("name"))
			entity.title =
			fileId.getString("name");
		if (!fileId.isNull("preName"))
			entity.zone =
			fileId.getString("preName");
		if (!fileId.isNull("approved"))
			entity.notifyEnabled =
			fileId.getBoolean("approved");
		if (!fileId.isNull("visibleOnLiveStream"))
			entity.autoPlay =
			fileId.getBoolean("visibleOnLiveStream");
		if (!fileId.isNull("membersVisible"))
			entity.autoSave =
			fileId.getBoolean("membersVisible");
		if (!fileId.isNull("membersCanBroadcast"))
			entity.soundEnabled =
			fileId.getBoolean("membersCanBroadcast");
		if (!fileId.isNull("publicLiveStream"))
			entity.vibrateEnabled =
			fileId.getBoolean("publicLiveStream");
		if (!fileId.isNull("userMember"))
			entity.hidden =
			fileId.getBoolean("userMember");
		if (!fileId.isNull("memberMsgCount"))
			entity.retryCount =
			fileId.getInt("memberMsgCount");
		if (!fileId.isNull("ownerMsgCount"))
			entity.maxRetries =
			fileId.getInt("ownerMsgCount");
		if (!fileId.isNull("memberCount"))
			entity.minAge =
			fileId.getInt("memberCount");
		if (!fileId.isNull("requestCount"))
			entity.maxAge =
			fileId.getInt("requestCount");
		if (!fileId.isNull("crDate"))
			entity.startDate =
			DateUtils.toTimestamp(fileId.getLong("crDate"));
		if (!fileId.isNull("broadcastingDate"))
			entity.endDate =
			DateUtils.toTimestamp(fileId.getLong("broadcastingDate"));
		if (!fileId.isNull("person"))
			entity.locale =
			parseProfile(fileId.getJSONObject("person"));

		return entity;

	}


	public static DatedRecord parseStreamMember(JSONObject groupId) throws JSONException {

		DatedRecord entity = new DatedRecord();
		if (!groupId.isNull("id"))
			groupId.getLong("id");
		if (!groupId.isNull("profileId"))
			entity.recordId =
			groupId.getLong("profileId");
		if (!groupId.isNull("groupId"))
			groupId.getLong("groupId");
		if (!groupId.isNull("crDate"))
			entity.recordDate =
			DateUtils.toTimestamp(groupId.getLong("crDate"));
		if (!groupId.isNull("person"))
			entity.owner =
			parseProfile(groupId.getJSONObject("person"));

		return entity;

	}


	/**
	 * Accepts the group list untyped because it may arrive as an array or as one object. null or
	 * an empty array gives null. A non-empty array gives one Group per element, in order. Any
	 * other value gives a one-slot array.
	 */
	public static Group[] parseStreamGroups(Object notificationSettings) throws JSONException {

		Group[] userSettings = null;

		if (notificationSettings != null) {
			if (notificationSettings instanceof JSONArray) {
				JSONArray arraySettings = (JSONArray) notificationSettings;
				if (arraySettings.length() > 0) {
					userSettings = new Group[arraySettings.length()];
					for (int i = 0; i < arraySettings.length(); ++i) {
						userSettings[i] = parseStreamGroup(arraySettings.getJSONObject(i));
					}
				}
			}
			else {
				// The single slot holds null when StringUtils.isNullValue flags the value.
				// Otherwise the value is cast to JSONObject and parsed, so a string that
				// isNullValue does not flag throws ClassCastException.
				Group userSettingsEntity = !StringUtils
						.isNullValue(notificationSettings) ? parseStreamGroup(
						(JSONObject) notificationSettings) : null;
				userSettings = new Group[1];
				userSettings[0] = userSettingsEntity;
			}
		}


		return userSettings;

	}


	/**
	 * A null object yields an empty IceServerInfo. Otherwise uri, username and password, each
	 * optional, go into street, city and country.
	 */
	public static IceServerInfo parseServerCredentials(JSONObject info) throws JSONException {

		IceServerInfo entity = new IceServerInfo();

		if (info != null) {
			if (!info.isNull("uri"))
				entity.street =
				info.getString("uri");
			if (!info.isNull("username"))
				entity.city =
				info.getString("username");
			if (!info.isNull("password"))
				entity.country =
				info.getString("password");
		}


		return entity;

	}


	/**
	 * Builds a Reference holding only the meeting id and the other person parsed from person.
	 * location, note, meetingStatus, fromReadStatus, toReadStatus, meetingType, meetingStatusText,
	 * meetingTypeText and actionDescription are read without a guard, so a meeting lacking any of
	 * them throws JSONException.
	 */
	public static Reference parseMeeting(JSONObject orderV3DTO) throws JSONException {

		Reference entity = new Reference();
		if (!orderV3DTO.isNull("id"))
			entity.refId =
			orderV3DTO.getLong("id");
		if (!orderV3DTO.isNull("fromProfileId"))
			orderV3DTO.getLong("fromProfileId");
		if (!orderV3DTO.isNull("toProfileId"))
			orderV3DTO.getLong("toProfileId");
		orderV3DTO.getString("location");
		orderV3DTO.getString("note");
		orderV3DTO.getString("meetingStatus");
		orderV3DTO.getString("fromReadStatus");
		orderV3DTO.getString("toReadStatus");
		if (!orderV3DTO.isNull("meetingDate"))
			DateUtils.toDate(orderV3DTO.getLong("meetingDate"));
		orderV3DTO.getString("meetingType");
		if (!orderV3DTO.isNull("crDate"))
			DateUtils.toTimestamp(orderV3DTO.getLong("crDate"));
		if (!orderV3DTO.isNull("updDate"))
			DateUtils.toTimestamp(orderV3DTO.getLong("updDate"));
		if (!orderV3DTO.isNull("person"))
			entity.refUser =
			parseProfile(orderV3DTO.getJSONObject("person"));
		orderV3DTO.getString("meetingStatusText");
		orderV3DTO.getString("meetingTypeText");
		// moneyOffer and recvShare, when present, must parse as decimal text. A value such as
		// "abc" makes new BigDecimal throw NumberFormatException.
		if (!orderV3DTO.isNull("moneyOffer"))
			new BigDecimal(orderV3DTO.getString("moneyOffer"));
		if (!orderV3DTO.isNull("recvShare"))
			new BigDecimal(orderV3DTO.getString("recvShare"));
		orderV3DTO.getString("actionDescription");

		return entity;

	}


	/**
	 * Builds an Account from a message record. fromProfileId and toProfileId fill userId and
	 * profileId, crDate and readDate fill createdAt and updatedAt, unreadCount and readCount fill
	 * balance and credits, and msgId fills lastLogin. type, subject, content and status are
	 * required.
	 */
	public static Account parseMessage(JSONObject orderV3DTO) throws JSONException {


		Account message = new Account();

		if (!orderV3DTO.isNull("id"))
			message.accountId =
			orderV3DTO.getLong("id");

		if (!orderV3DTO.isNull("fromProfileId"))
			message.userId =
			orderV3DTO.getLong("fromProfileId");

		if (!orderV3DTO.isNull("toProfileId"))
			message.profileId =
			orderV3DTO.getLong("toProfileId");


		if (!orderV3DTO.isNull("crDate"))
			message.createdAt =
			DateUtils.toTimestamp(orderV3DTO.getLong("crDate"));


		if (!orderV3DTO.isNull("readDate"))
			message.updatedAt =
			DateUtils.toTimestamp(orderV3DTO.getLong("readDate"));

		if (!orderV3DTO.isNull("unreadCount"))
			message.balance =
			orderV3DTO.getLong("unreadCount");

		if (!orderV3DTO.isNull("readCount"))
			message.credits =
			orderV3DTO.getLong("readCount");

		if (!orderV3DTO.isNull("msgId"))
			message.lastLogin =
			orderV3DTO.getLong("msgId");

		orderV3DTO.getString("type");

		if (!orderV3DTO.isNull("subType"))
			message.avatarUrl =
			orderV3DTO.getString("subType");


		// premium is set to true only when a user is cached and the sender id equals that user's
		// id. Objects.equals compares the two ids without failing when either is null, and with no
		// cached user premium keeps its default.
		User user = AppState.instance.cache;

		if (user != null && Objects.equals(message.userId, user.userId)) {
			message.premium = true;
		}


		// subject and content are sanitized into email and displayName, while status is copied
		// into bio as read.
		message.email =
		StringUtils.sanitize(orderV3DTO.getString("subject"));
		message.displayName =
		StringUtils.sanitize(orderV3DTO.getString("content"));
		message.bio =
		orderV3DTO.getString("status");

		if (!orderV3DTO.isNull("person"))
			message.user =
			parseProfile(orderV3DTO.getJSONObject("person"));

		return message;

	}


	/**
	 * Builds a User from a person object and never throws. The whole body sits in a try that
	 * catches Throwable and hands it to CrashReporter, then returns whatever was filled before the
	 * failure. Steps run top to bottom, so a missing required key such as photoCount, sex or
	 * interests leaves every later field, sub-object and lookup table unset. Moving a required
	 * read earlier widens what a bad payload loses.
	 */
	public static User parseProfile(JSONObject profile) {

		User entity = new User();

		try {
			if (!profile.isNull("id"))
				entity.setUserId(profile.getLong("id"));

			if (!profile.isNull("profilePhotoId"))
				entity.setProfilePhotoId(profile.getLong("profilePhotoId"));

			if (!profile.isNull("avatarId"))
				entity.setAvatarId(profile.getLong("avatarId"));

			if (!profile.isNull("birthDate"))
				entity.setBirthDate(DateUtils.toTimestamp(profile.getLong("birthDate")));

			// photoCount and status are required. The status value is passed to setMaxAge.
			entity.setPhotoCount(profile.getInt("photoCount"));
			entity.setMaxAge(profile.getInt("status"));

			if (!profile.isNull("distanceToMe"))
				entity.setDistanceToMe(profile.getInt("distanceToMe"));

			entity.setSex(StringUtils.sanitize(profile.getString("sex")));


			// The nested account is applied through applyAccount before the remaining setters. If
			// that object lacks one of applyAccount's required keys, the throw ends this whole
			// parse.
			if (!profile.isNull("account"))
				applyAccount(entity, profile.getJSONObject("account"));

			if (!profile.isNull("photos")) {

				// photos is a comma-separated id string. "12,34" splits into "12" and "34" and
				// becomes Long 12 and 34 before AppUtils.wrapIds. If the sanitized string is
				// empty, split yields one empty piece, so Long.parseLong throws
				// NumberFormatException and the catch below ends the parse here.
				String[] photoIds = StringUtils.sanitize(profile.getString("photos")).split(",");
				Long[] ids = new Long[photoIds.length];

				for (int i = 0; i < photoIds.length; i++) {
					ids[i] = Long.parseLong(photoIds[i]);
				}

				entity.setPhotosAndOrder(
						AppUtils.wrapIds(ids)
				);
			}

			// photosToSend uses the same comma-separated format and the same failure on an empty
			// or non-numeric piece; its ids go to setTags.
			if (!profile.isNull("photosToSend")) {

				String[] photoIds = StringUtils.sanitize(profile.getString("photosToSend")).split(",");
				Long[] ids = new Long[photoIds.length];

				for (int i = 0; i < photoIds.length; i++) {
					ids[i] = Long.parseLong(photoIds[i]);
				}

				entity.setTags(
						AppUtils.wrapIds(ids)
				);
			}

			// sexLongName, profession, aboutMe and aboutOpponent are all required and sanitized.
			entity.setSexLongName(StringUtils.sanitize(profile.getString("sexLongName")));
			entity.setProfession(StringUtils.sanitize(profile.getString("profession")));
			entity.setAboutMe(StringUtils.sanitize(profile.getString("aboutMe")));
			entity.setAboutOpponent(StringUtils.sanitize(profile.getString("aboutOpponent")));


			if (!profile.isNull("crDate"))
				DateUtils.toTimestamp(profile.getLong("crDate"));

			// updatedAt and createdAt hold the account's membership and suspension due dates.
			if (!profile.isNull("updDate"))
				DateUtils.toTimestamp(profile.getLong("updDate"));

			// loginDate feeds setLastLogin and logoutDate feeds setDeletedAt, each only when
			// present.
			if (!profile.isNull("loginDate"))
				entity.setLastLogin(
						DateUtils.toTimestamp(profile.getLong("loginDate"))
				);

			if (!profile.isNull("logoutDate"))
				entity.setDeletedAt(
						DateUtils.toTimestamp(profile.getLong("logoutDate"))
				);

			// -1 marks an unknown height or weight. getInt truncates before the comparison, so
			// 175.5 passes (175 is not -1) and is stored as 175.5 through getDouble, while -1
			// leaves the setter uncalled.
			if (!profile.isNull("height"))
				if (profile.getInt("height") != -1)
					entity.setHeight(profile.getDouble("height"));

			if (!profile.isNull("weight"))
				if (profile.getInt("weight") != -1)
					entity.setWeight(profile.getDouble("weight"));

			if (!profile.isNull("videoCount"))
				profile.getInt("videoCount");

			if (!profile.isNull("privatePhotoCount"))
				entity.setPrivatePhotoCount(profile.getInt("privatePhotoCount"));

			if (!profile.isNull("travelOfferCount"))
				profile.getInt("travelOfferCount");

			if (!profile.isNull("travelSeekerCount"))
				profile.getInt("travelSeekerCount");

			// lat, lng and distance are optional. lat and lng keep their fractions through
			// getDouble, while distance is truncated by getInt.
			if (!profile.isNull("lat"))
				entity.setLat(profile.getDouble("lat"));

			if (!profile.isNull("lng"))
				entity.setLng(profile.getDouble("lng"));

			if (!profile.isNull("distance"))
				entity.setDistance(profile.getInt("distance"));

			if (!profile.isNull("hideMyAge"))
				entity.setHideMyAge(profile.getBoolean("hideMyAge"));


			if (!profile.isNull("locId"))
				profile.getLong("locId");

			if (!profile.isNull("photoVerified"))
				entity.setPronouns(profile.getString("photoVerified"));

			if (!profile.isNull("phoneVerified"))
				entity.setHobby(profile.getString("phoneVerified"));

			if (!profile.isNull("mobile"))
				StringUtils.sanitize(profile.getString("mobile"));


			// These profile text keys are all required, including ipAddress, userAgent, deviceId
			// and mapLocation. profileHeader feeds setReligion, and currCity and currCountry feed
			// setCity and setCountry.
			entity.setInterests(StringUtils.sanitize(profile.getString("interests")));
			entity.setActivities(StringUtils.sanitize(profile.getString("activities")));
			entity.setMusic(StringUtils.sanitize(profile.getString("music")));
			entity.setTvShows(StringUtils.sanitize(profile.getString("tvShows")));
			entity.setMovies(StringUtils.sanitize(profile.getString("movies")));
			entity.setBooks(StringUtils.sanitize(profile.getString("books")));
			entity.setReligion(StringUtils.sanitize(profile.getString("profileHeader")));
			StringUtils.sanitize(profile.getString("ipAddress"));
			StringUtils.sanitize(profile.getString("userAgent"));
			StringUtils.sanitize(profile.getString("deviceId"));
			entity.setCity(StringUtils.sanitize(profile.getString("currCity")));
			entity.setCountry(StringUtils.sanitize(profile.getString("currCountry")));
			entity.setCurrCountryCode(StringUtils.sanitize(profile.getString("currCountryCode")));
			entity.setRegion(StringUtils.sanitize(profile.getString("region")));
			StringUtils.sanitize(profile.getString("mapLocation"));


			// profileExt is optional. Inside it, gifts goes to setTagline and score goes to
			// setWebsite, each read as text and sanitized.
			if (!profile.isNull("profileExt")) {
				JSONObject profileExt = profile.getJSONObject("profileExt");

				if (!profileExt.isNull("gifts")) {
					entity.setTagline(StringUtils.sanitize(profileExt.getString("gifts")));
				}

				if (!profileExt.isNull("score")) {
					entity.setWebsite(StringUtils.sanitize(profileExt.getString("score")));
				}
			}


			// personSelect carries the questionnaire answers plus optional lookup tables and user
			// settings. The Questionnaire is attached before its fields are filled, so a failure
			// partway still leaves a partly filled questionnaire on the returned User.
			if (!profile.isNull("personSelect")) {

				JSONObject personSelect = profile.getJSONObject("personSelect");
				Questionnaire questionnaire = new Questionnaire();

				entity.setSettings(questionnaire);


				// Each answer is sanitized. Every answer except orientationType is required, and a
				// missing one ends the parse through the outer catch.
				questionnaire.setQuestion0(
						StringUtils.sanitize(
								personSelect.getString("languageType")
						)
				);

				questionnaire.setQuestion1(
						StringUtils.sanitize(
								personSelect.getString("annualIncomeType")
						)
				);

				questionnaire.setQuestion2(
						StringUtils.sanitize(
								personSelect.getString("appearanceType")
						)
				);

				questionnaire.setQuestion3(
						StringUtils.sanitize(
								personSelect.getString("bestFeatureType")
						)
				);

				questionnaire.setQuestion4(
						StringUtils.sanitize(
								personSelect.getString("bodyArtType")
						)
				);

				questionnaire.setQuestion5(
						StringUtils.sanitize(
								personSelect.getString("bodyType")
						)
				);

				questionnaire.setQuestion7(
						StringUtils.sanitize(
								personSelect.getString("educationType")
						)
				);

				questionnaire.setQuestion8(
						StringUtils.sanitize(
								personSelect.getString("ethnicityType")
						)
				);

				questionnaire.setQuestion9(
						StringUtils.sanitize(
								personSelect.getString("eyeColorType")
						)
				);

				questionnaire.setQuestion10(
						StringUtils.sanitize(
								personSelect.getString("eyeWearType")
						)
				);

				questionnaire.setQuestion11(
						StringUtils.sanitize(
								personSelect.getString("hairColorType")
						)
				);

				questionnaire.setQuestion16(
						StringUtils.sanitize(
								personSelect.getString("relationshipType")
						)
				);

				// orientationType has its own catch, so a missing or malformed value leaves
				// question 15 unset while the remaining answers still load.
				try {
					questionnaire.setQuestion15(
							StringUtils.sanitize(
									personSelect.getString("orientationType")
							)
					);
				} catch (Exception e) {
					// failures for this field are ignored
				}

				questionnaire.setQuestion17(
						StringUtils.sanitize(
								personSelect.getString("religionType")
						)
				);
				questionnaire.setQuestion18(
						StringUtils.sanitize(
								personSelect.getString("relocationType")
						)
				);
				questionnaire.setQuestion19(
						StringUtils.sanitize(
								personSelect.getString("seekingRelationshipType")
						)
				);
				questionnaire.setQuestion21b(
						StringUtils.sanitize(
								personSelect.getString("starSignType")
						)
				);

				questionnaire.setQuestion6(
						StringUtils.sanitize(
								personSelect.getString("drinkingType")
						)
				);
				questionnaire.setQuestion20(
						StringUtils.sanitize(
								personSelect.getString("smokingType")
						)
				);
				questionnaire.setQuestion14(
						StringUtils.sanitize(
								personSelect.getString("occupationType")
						)
				);
				questionnaire.setQuestion21(
						StringUtils.sanitize(
								personSelect.getString("livingType")
						)
				);


				// lookUp.lookupTypes holds one array per GenderOptions kind, keyed by the kind
				// number as text, for example String.valueOf(GenderOptions.KIND_24). Each array is
				// parsed by parseLookupItems and stored through the static
				// GenderOptions.putOptions rather than on this User.
				if (!personSelect.isNull("lookUp")) {

					JSONObject lookupGroup = personSelect.getJSONObject("lookUp")
							.getJSONObject("lookupTypes");


					// Kinds are stored one by one in this order. A missing required kind throws,
					// and the outer catch keeps the kinds already stored while skipping every
					// later kind, plus userSettingList, searchCriteria, both travel plans and
					// relation.
					GenderOptions.putOptions(
							GenderOptions.KIND_24,
							parseLookupItems
									(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_24)))
					);

					GenderOptions.putOptions(
							GenderOptions.KIND_22,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_22)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_23,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_23)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_19,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_19)))
					);


					GenderOptions.putOptions(
							GenderOptions.KIND_20,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_20)))
					);

					GenderOptions.putOptions(
							GenderOptions.KIND_21,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_21)))
					);

					GenderOptions.putOptions(
							GenderOptions.KIND_18,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_18)))
					);


					GenderOptions.putOptions(
							GenderOptions.KIND_17,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_17)))
					);

					GenderOptions.putOptions(
							GenderOptions.KIND_5,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_5)))
					);

					GenderOptions.putOptions(
							GenderOptions.KIND_7,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_7)))
					);

					GenderOptions.putOptions(
							GenderOptions.KIND_4,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_4)))
					);

					// KIND_500 has its own catch, so its absence does not stop the kinds after it.
					try {
						GenderOptions.putOptions(
								GenderOptions.KIND_500,
								parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_500)))
						);
					} catch (Exception e) {
						// failures for this lookup are ignored
					}

					GenderOptions.putOptions(
							GenderOptions.KIND_6,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_6)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_10,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_10)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_8,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_8)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_9,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_9)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_11,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_11)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_12,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_12)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_13,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_13)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_14,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_14)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_15,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_15)))
					);
					GenderOptions.putOptions(
							GenderOptions.KIND_26,
							parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_26)))
					);

					// KIND_16 and KIND_25 are optional and are stored only when their keys hold a
					// non-null value.
					if (!lookupGroup.isNull(String.valueOf(GenderOptions.KIND_16)))
						GenderOptions.putOptions(
								GenderOptions.KIND_16,
								parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_16)))
						);

					if (!lookupGroup.isNull(String.valueOf(GenderOptions.KIND_25)))
						GenderOptions.putOptions(
								GenderOptions.KIND_25,
								parseLookupItems(lookupGroup.getJSONArray(String.valueOf(GenderOptions.KIND_25)))
						);
				}

				// userSettingList is converted by parseUserSettings, where one incomplete row
				// makes the whole list fail.
				if (!personSelect.isNull("userSettingList")) {
					entity.setUserSettings(
							parseUserSettings(personSelect.getJSONArray("userSettingList"))
					);
				}

			}

			// The value of entity.getRemark() is passed as the userId for the search params, read
			// after all the setters above have run.
			if (!profile.isNull("searchCriteria"))
				entity.setSubscriptionInfo(
						parseSearchCriteria(
								profile.getJSONObject("searchCriteria"),
								entity.getRemark()
						)
				);


			// Each travel plan is linked back to this User through setAccount, so the plan and its
			// owner refer to each other.
			if (!profile.isNull("travelSeeker")) {

				entity.setInboundFilter(parseTravelPlan(profile.getJSONObject("travelSeeker")));

				if (entity.getInboundFilter() != null) {
					entity.getInboundFilter().setAccount(entity);
				}
			}

			if (!profile.isNull("travelOffer")) {

				entity.setOutboundFilter(parseTravelPlan(profile.getJSONObject("travelOffer")));

				if (entity.getOutboundFilter() != null) {
					entity.getOutboundFilter().setAccount(entity);
				}
			}

			// relation is parsed by parseBlockStatus, and its FlagRecord is stored through
			// setLocation.
			if (!profile.isNull("relation"))
				entity.setLocation(
						parseBlockStatus(
								profile.getJSONObject("relation")
						)
				);


		} catch (Throwable e) {
			// Throwable is caught rather than just JSONException, so NumberFormatException from
			// photo ids or BigDecimal and ClassCastException are reported too. The partly filled
			// entity is still returned, so callers get no signal that it is incomplete.
			CrashReporter.getInstance().reportError(e);
		}

		return entity;
	}


	/**
	 * Reads data as a list of profile links. Missing or JSON-null data gives null, an empty array
	 * gives null, a non-empty array gives one Keyword per element, and a single value gives a
	 * one-slot array that is null when StringUtils.isNullValue flags the value.
	 */
	public static Keyword[] parseProfileLinks(JSONObject telegramEntity) throws JSONException {

		if (telegramEntity.isNull("data"))
			return null;

		Keyword[] linkInfos;

		Object links = telegramEntity.get("data");

		if (links instanceof JSONArray) {

			JSONArray linksArray = (JSONArray) links;

			if (linksArray != null && linksArray.length() > 0) {
				linkInfos = new Keyword[linksArray.length()];
				for (int i = 0; i < linksArray.length(); ++i) {
					linkInfos[i] = parseProfileLink(linksArray.getJSONObject(i));
				}
			}
			else {
				linkInfos = null;
			}

		}
		else {
			Keyword linkInfosEntity = !StringUtils
					.isNullValue(links) ? parseProfileLink((JSONObject) links) : null;
			linkInfos = new Keyword[1];
			linkInfos[0] = linkInfosEntity;
		}


		return linkInfos;

	}


	/**
	 * Takes either the item value itself or, when itemPath is given, a JSONObject whose itemPath
	 * key holds it. With itemPath set, a missing or JSON-null key returns null at once. After the
	 * lookup, a non-empty array gives one GiftItem per element, an empty array gives null, and
	 * anything else gives a one-slot array.
	 */
	public static final GiftItem[] parseProductGroupItems(Object telegramEntity, String itemPath) throws JSONException {

		if (itemPath != null) {
			if (telegramEntity instanceof JSONObject) {

				JSONObject telegramEntity2 = (JSONObject) telegramEntity;
				if (telegramEntity2.isNull(itemPath))
					return null;

				telegramEntity = telegramEntity2.get(itemPath);
			}
			else {
				// A non-JSONObject input with itemPath set is replaced by null. That null reaches
				// the one-slot branch, where StringUtils.isNullValue decides what the slot holds.
				telegramEntity = null;
			}
		}

		GiftItem[] groups;
		if (telegramEntity != null && telegramEntity instanceof JSONArray) {
			JSONArray groupsArray = (JSONArray) telegramEntity;
			if (groupsArray.length() > 0) {
				groups = new GiftItem[groupsArray.length()];
				for (int i = 0; i < groupsArray.length(); ++i) {
					groups[i] = parseProductGroupItem(groupsArray.getJSONObject(i));
				}
			}
			else {
				groups = null;
			}
		}
		else {
			GiftItem groupsEntity = !StringUtils
					.isNullValue(telegramEntity) ? parseProductGroupItem(
					(JSONObject) telegramEntity) : null;
			groups = new GiftItem[1];
			groups[0] = groupsEntity;
		}


		return groups;

	}


	/**
	 * Reads data as product icons with the same rule: null for missing data or an empty array, one
	 * Token per array element, otherwise a one-slot array.
	 */
	public static Token[] parseProductIcons(JSONObject telegramEntity) throws JSONException {

		if (telegramEntity.isNull("data"))
			return null;

		Token[] groupIconEntities;

		Object groupIcons = telegramEntity.get("data");

		if (groupIcons instanceof JSONArray) {

			JSONArray groupIconsArray = (JSONArray) groupIcons;

			if (groupIconsArray != null && groupIconsArray.length() > 0) {
				groupIconEntities = new Token[groupIconsArray.length()];
				for (int i = 0; i < groupIconsArray.length(); ++i) {
					groupIconEntities[i] = parseProductIcon(groupIconsArray.getJSONObject(i));
				}
			}
			else {
				groupIconEntities = null;
			}

		}
		else {
			Token groupIconEntitiesEntity = !StringUtils
					.isNullValue(groupIcons) ? parseProductIcon(
					(JSONObject) groupIcons) : null;
			groupIconEntities = new Token[1];
			groupIconEntities[0] = groupIconEntitiesEntity;
		}


		return groupIconEntities;

	}


	/**
	 * Reads data as live streams with the same rule, building each Session through
	 * parseStreamInfo. A group value that is not an object makes getJSONObject throw for the whole
	 * list.
	 */
	public static Session[] parseStreamInfos(JSONObject telegramEntity) throws JSONException {

		if (telegramEntity.isNull("data"))
			return null;

		Session[] streamInfos;

		Object srtStreams = telegramEntity.get("data");

		if (srtStreams instanceof JSONArray) {

			JSONArray srtStreamsArray = (JSONArray) srtStreams;

			if (srtStreamsArray != null && srtStreamsArray.length() > 0) {
				streamInfos = new Session[srtStreamsArray.length()];
				for (int i = 0; i < srtStreamsArray.length(); ++i) {
					streamInfos[i] = parseStreamInfo(srtStreamsArray.getJSONObject(i));
				}
			}
			else {
				streamInfos = null;
			}

		}
		else {
			Session streamInfosEntity = !StringUtils
					.isNullValue(srtStreams) ? parseStreamInfo(
					(JSONObject) srtStreams) : null;
			streamInfos = new Session[1];
			streamInfos[0] = streamInfosEntity;
		}


		return streamInfos;

	}


	/**
	 * Reads data as notifications with the same rule. A single notification without type, message
	 * or status throws and no array is returned.
	 */
	public static TimedRecord[] parseNotifications(JSONObject telegramEntity) throws JSONException {

		if (telegramEntity.isNull("data"))
			return null;

		TimedRecord[] notifications;

		Object recentNotifications = telegramEntity.get("data");

		if (recentNotifications instanceof JSONArray) {

			JSONArray recentNotificationsArray = (JSONArray) recentNotifications;

			if (recentNotificationsArray != null && recentNotificationsArray.length() > 0) {
				notifications = new TimedRecord[recentNotificationsArray.length()];
				for (int i = 0; i < recentNotificationsArray.length(); ++i) {
					notifications[i] = parseNotification(recentNotificationsArray.getJSONObject(i));
				}
			}
			else {
				notifications = null;
			}

		}
		else {
			TimedRecord notificationsEntity = !StringUtils
					.isNullValue(recentNotifications) ? parseNotification(
					(JSONObject) recentNotifications) : null;
			notifications = new TimedRecord[1];
			notifications[0] = notificationsEntity;
		}


		return notifications;

	}


	/**
	 * Reads data as media files with the same rule. Every element needs the required text keys of
	 * parseMediaFile.
	 */
	public static MessageRecord[] parseMediaFiles(JSONObject telegramEntity) throws JSONException {

		if (telegramEntity.isNull("data"))
			return null;

		MessageRecord[] mediaFiles;

		Object photoFiles = telegramEntity.get("data");

		if (photoFiles instanceof JSONArray) {

			JSONArray photoFilesArray = (JSONArray) photoFiles;

			if (photoFilesArray != null && photoFilesArray.length() > 0) {
				mediaFiles = new MessageRecord[photoFilesArray.length()];
				for (int i = 0; i < photoFilesArray.length(); ++i) {
					mediaFiles[i] = parseMediaFile(photoFilesArray.getJSONObject(i));
				}
			}
			else {
				mediaFiles = null;
			}

		}
		else {
			MessageRecord mediaFilesEntity = !StringUtils
					.isNullValue(photoFiles) ? parseMediaFile(
					(JSONObject) photoFiles) : null;
			mediaFiles = new MessageRecord[1];
			mediaFiles[0] = mediaFilesEntity;
		}


		return mediaFiles;

	}


	/**
	 * Reads data as relation records with the same rule, building each TimedRef through
	 * parseRelationship.
	 */
	public static TimedRef[] parseRelationships(JSONObject telegramEntity) throws JSONException {

		if (telegramEntity.isNull("data"))
			return null;

		TimedRef[] relationships;

		Object relations = telegramEntity.get("data");

		if (relations instanceof JSONArray) {

			JSONArray relationsArray = (JSONArray) relations;

			if (relationsArray != null && relationsArray.length() > 0) {
				relationships = new TimedRef[relationsArray.length()];
				for (int i = 0; i < relationsArray.length(); ++i) {
					relationships[i] = parseRelationship(relationsArray.getJSONObject(i));
				}
			}
			else {
				relationships = null;
			}

		}
		else {
			TimedRef relationshipsEntity = !StringUtils
					.isNullValue(relations) ? parseRelationship(
					(JSONObject) relations) : null;
			relationships = new TimedRef[1];
			relationships[0] = relationshipsEntity;
		}


		return relationships;

	}


	/**
	 * Accepts either a response object, whose data it unwraps, or the payload itself, such as a
	 * JSONArray passed straight in. A null input, missing data or an empty array all give null. A
	 * non-empty array gives one Account per element, and any other value gives a one-slot array.
	 */
	public static Account[] parseMessages(Object telegramEntity) throws JSONException {

		if (telegramEntity instanceof JSONObject) {

			JSONObject telegramEntity2 = (JSONObject) telegramEntity;
			if (!telegramEntity2.isNull("data"))
				telegramEntity = telegramEntity2.get("data");
			else
				telegramEntity = null;
		}

		Account[] messages = null;

		if (telegramEntity != null) {

			if (telegramEntity instanceof JSONArray) {

				JSONArray messagesArray = (JSONArray) telegramEntity;

				if (messagesArray.length() > 0) {
					messages = new Account[messagesArray.length()];
					for (int i = 0; i < messagesArray.length(); ++i) {
						messages[i] = parseMessage(messagesArray.getJSONObject(i));
					}
				}

			}
			else {
				messages = new Account[1];
				messages[0] = !StringUtils.isNullValue(telegramEntity) ? parseMessage((JSONObject) telegramEntity) : null;
			}

		}

		return messages;
	}


	/**
	 * Does not check data with isNull first, so get throws JSONException when data is missing. A
	 * JSON null value goes to the one-slot branch. Because parseProfile catches its own errors, a
	 * malformed profile object still yields a possibly partial User rather than stopping the list.
	 */
	public static User[] parseProfiles(JSONObject telegramEntity) throws JSONException {

		Object profiles = telegramEntity.get("data");

		User[] profileEntities = null;

		if (profiles != null) {

			if (profiles instanceof JSONArray) {

				JSONArray profilesArray = (JSONArray) profiles;

				if (profilesArray.length() > 0) {
					profileEntities = new User[profilesArray.length()];
					for (int i = 0; i < profilesArray.length(); ++i) {
						profileEntities[i] = parseProfile(profilesArray.getJSONObject(i));
					}
				}

			}
			else {
				profileEntities = new User[1];
				// The single slot is null when StringUtils.isNullValue flags the value. Otherwise
				// the value is cast to JSONObject, so a bare string there throws
				// ClassCastException.
				profileEntities[0] = !StringUtils.isNullValue(profiles) ? parseProfile((JSONObject) profiles) : null;
			}

		}

		return profileEntities;
	}

}
