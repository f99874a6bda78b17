/*
 * Holds one member's profile as the server sends it, together with values the app derives, mostly
 * as public fields with plain setters. A few methods carry logic. setPhotosAndOrder merges a new
 * photo array with the current one and moves the profile photo to the front. setBirthDate derives
 * age, and isCurrentUser and isSelf compare userId with the signed-in profile in AppState. The
 * membership checks read a one-letter code kept in gender. Several setters write a field whose
 * name differs from their own, so read the setter before relying on a field.
 */
package app.model;

import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.DateUtils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class User extends BaseModel implements Serializable {

    public Long userId;
    public String remark;
    public String nameHint;
    /**
     * Starts at 0 rather than null, so getLevel returns 0 until setLevel changes it;
     * setLevel(null) can still make it null.
     */
    public Integer level = 0;
    public boolean active;
    public String firstName;
    public String lastName;
    /**
     * Holds a one-letter membership or status code, not the M/F value. isMale and isVip read "G",
     * isFemale "X", isAdmin "L" and isHidden "R" or "D", while getGender returns sex.
     */
    public String gender;
    public Integer ageGroup;
    public String sessionId;
    public String phone;
    public String email;
    /**
     * Written by both setAccountId and setProfilePhotoId, so the later call wins.
     * setPhotosAndOrder compares photo ids against this value.
     */
    public Long accountId;
    /**
     * Written by both setProfileId and setAvatarId, so the later call wins.
     */
    public Long profileId;

    public String lastSeen;

    public String website;
    public String avatar;
    public String bio;
    public String tagline;

    public String nickname;

    public Timestamp lastActive;
    public Timestamp updatedAt;
    public Timestamp lastLogin;

    public String status;

    public MessageRecord[] tags;
    /**
     * Replaced, merged and reordered in place by setPhotosAndOrder.
     */
    public MessageRecord[] photoList;
    public String zipCode;
    public String city;
    public String state;
    public String country;
    public Integer age;
    public Integer heightCm;
    public Double weight;
    public Double height;
    public String job;
    public Integer minAge;
    public Integer maxAge;
    public String remarks;
    public String religion;
    public Stats stats;
    public StatsRecord statsRecord;
    public String lastMessage;
    public SearchParams subscriptionInfo = null;
    public FlagRecord location;

    public String hobby;
    public String pronouns;
    public String school;
    public Integer distance;
    public Integer rank;
    public Questionnaire settings;
    public UserProfile inboundFilter = null;
    public UserProfile outboundFilter = null;
    public Integer score;

    /**
     * Uploaded items stored by setPhotos, kept apart from photoList, which setPhotosAndOrder
     * manages.
     */
    public List<TextEntry> photos;

    /** With lastLogin, the member's last logout: together they give the "last seen" time. */
    public Timestamp deletedAt;
    public String language;
    public String timezone;
    public Timestamp birthDate;
    public Timestamp createdAt;

    // Profile fields the server sends (see ApiMapper.parseProfile and applyAccount).
    public String token;
    public String authToken;
    /**
     * setProfilePhotoId and setAvatarId write accountId and profileId, not these two fields, which
     * keep whatever is assigned to them directly.
     */
    public Long profilePhotoId;
    public Long avatarId;
    public Integer photoCount;
    public Integer distanceToMe;
    public String sex;
    public String sexLongName;
    public String profession;
    public String aboutMe;
    public String aboutOpponent;
    public Integer privatePhotoCount;
    public Double lat;
    public Double lng;
    public boolean hideMyAge;
    public String interests;
    public String activities;
    public String music;
    public String tvShows;
    public String movies;
    public String books;
    public String profileHeader;
    public String countryCode;
    public String region;
    /**
     * isInvisible searches this list for a SHOW_ME_ONLINE entry.
     */
    public List<TextEntry> userSettings;

    // keeps the "A" body of already known photos and moves the account's photo to the front
    public void setPhotosAndOrder(final MessageRecord[] photoListNew) {
        // Any exception inside, such as a null entry in either array, goes to CrashReporter and is
        // swallowed. By then photoList may already hold the new array, partly updated.
        try {
            // The old array must be captured before the assignment below, because the merge reads
            // bodies from it.
            final MessageRecord[] photoListCur = this.photoList;
            // The caller's array is stored by reference, so the merge and reorder below change
            // that same array.
            this.photoList = photoListNew;
            if (photoListNew != null && photoListNew.length > 0 && photoListCur != null && photoListCur.length > 0) {
                for (final MessageRecord newPhotoItem : photoListNew) {
                    for (final MessageRecord curPhotoItem : photoListCur) {
                        // Photos match by a non-null message id; a new photo whose id is null
                        // keeps its own body.
                        if (newPhotoItem.getMessageId() != null && newPhotoItem.getMessageId().equals(curPhotoItem.getMessageId())) {
                            // Only an "A" body is carried over. A matching old photo with any
                            // other body is passed over, and the search goes on.
                            if ("A".equals(curPhotoItem.getBody())) {
                                newPhotoItem.setBody(curPhotoItem.getBody());
                                break;
                            }
                        }
                    }
                }
            }

            // Without a profile photo id, or with a null new array, there is no reordering; the
            // merge above has still been applied.
            if (accountId == null || photoList == null) {
                return;
            }

            // Built with the profile photo first, then the rest in their old order. Example: ids
            // 5, 7, 9 with accountId 7 give 7, 5, 9. With accountId 4 nothing matches, and the
            // order stays 5, 7, 9.
            final List<MessageRecord> photoListUpd = new ArrayList<>();
            for (final MessageRecord photo : photoList) {
                if (accountId.equals(photo.getMessageId())) {
                    photoListUpd.add(photo);
                    break;
                }
            }
            for (final MessageRecord photo : photoList) {
                if (!accountId.equals(photo.getMessageId())) {
                    photoListUpd.add(photo);
                }
            }
            for (int i = 0; i < photoListUpd.size(); i++) {
                // Copies back into the same array rather than assigning a new one, so every holder
                // of this array sees the new order.
                photoList[i] = photoListUpd.get(i);
            }

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * A null userId, settings or profileInfo gives false. Unlike isSelf, the active flag plays no
     * part.
     */
    public boolean isCurrentUser() {
        return userId != null
                && AppState.instance.settings != null
                && AppState.instance.settings.profileInfo != null
                && userId.equals(AppState.instance.settings.profileInfo.userId);
    }

    public boolean isSelf() {
        // An active user counts as self without any lookup. Otherwise, with a non-null userId,
        // AppState.instance.settings and its profileInfo must be non-null, since neither is
        // checked here.
        return active || (userId != null
                && userId.equals(AppState.instance.settings.profileInfo.userId));
    }

    public void setBirthDate(final Timestamp bornAt) {
        this.birthDate = bornAt;
        Locale locale = DateUtils.locale;
        Integer age;
        // A null birth date also clears age to null.
        if (bornAt == null) {
            age = null;
        } else {
            // Both calendars use the default time zone and locale, and now is set from
            // DateUtils.now().
            Calendar born = new GregorianCalendar();
            Calendar now = new GregorianCalendar();
            born.setTime(bornAt);
            now.setTime(DateUtils.now());
            // one year less while this year's birthday is still ahead
            int adjustment = now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                    || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) ? -1 : 0;
            // Example: born on day 15 of some month, with the current year 30 later. On day 14 of
            // that month the adjustment is -1 and age is 29, and from day 15 on age is 30.
            age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR) + adjustment;
        }
        // Age always matches the last date passed here; assigning birthDate directly leaves age as
        // it was.
        this.age = age;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }
    public void setHeight(Double height) {
        this.height = height;
    }


    public void setCreatedAt(Timestamp createdDate) {
        this.createdAt = createdDate;
    }

    public void setDeletedAt(Timestamp bornAt) {
        this.deletedAt = bornAt;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setSettings(Questionnaire settings) {
        this.settings = settings;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    public void setMinAge(Integer minAge) {
        this.minAge = minAge;
    }

    public void setPronouns(String pronouns) {
        this.pronouns = pronouns;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLocation(FlagRecord location) {
        this.location = location;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setSubscriptionInfo(SearchParams subscriptionInfo) {
        this.subscriptionInfo = subscriptionInfo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
    }

    public void setOutboundFilter(UserProfile outboundFilter) {
        this.outboundFilter = outboundFilter;
    }

    public void setInboundFilter(UserProfile inboundFilter) {
        this.inboundFilter = inboundFilter;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setLastLogin(Timestamp lastLogin) {
        this.lastLogin = lastLogin;
    }

public String getRemark() {
    return remark;
}

    /**
     * Stores the list itself, so later changes to the caller's list show here.
     */
    public void setPhotos(final List<TextEntry> uploadedItems) {
        photos = uploadedItems;
    }

    public Long getUserId() {
    return userId;
}

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public Integer getMinAge() {
        // A read with minAge null stores 0 in the field, so this getter changes the object, and
        // later direct reads also see 0.
        if (minAge == null) {
            minAge = 0;
        }
        return minAge;
    }
    public UserProfile getOutboundFilter() {
        return outboundFilter;
    }

    public UserProfile getInboundFilter() {
        return inboundFilter;
    }


    public boolean isFemale() {
        // Tests the "X" code in gender, not sex "F"; a null gender gives false.
        return "X".equals(gender);
    }
    public boolean isMale() {
        return "G".equals(gender);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTags(MessageRecord[] tags) {
        this.tags = tags;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setSchool(final String school) {
        this.school = school;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAgeGroup(Integer ageGroup) {
        this.ageGroup = ageGroup;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /** The profile photo id is kept in accountId, where the image URLs and the chat's &lt;pid&gt; read it. */
    public void setProfilePhotoId(Long profilePhotoId) {
        this.accountId = profilePhotoId;
    }

    /** The avatar number is kept in profileId, where the image URLs and the chat's &lt;aid&gt; read it. */
    public void setAvatarId(Long avatarId) {
        this.profileId = avatarId;
    }

    public void setPhotoCount(Integer photoCount) {
        this.photoCount = photoCount;
    }

    public void setDistanceToMe(Integer distanceToMe) {
        this.distanceToMe = distanceToMe;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSexLongName(String sexLongName) {
        this.sexLongName = sexLongName;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setAboutOpponent(String aboutOpponent) {
        this.aboutOpponent = aboutOpponent;
    }

    public void setPrivatePhotoCount(Integer privatePhotoCount) {
        this.privatePhotoCount = privatePhotoCount;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setHideMyAge(boolean hideMyAge) {
        this.hideMyAge = hideMyAge;
    }

    public void setInterests(String interests) {
        this.interests = interests;
    }

    public void setActivities(String activities) {
        this.activities = activities;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public void setTvShows(String tvShows) {
        this.tvShows = tvShows;
    }

    public void setMovies(String movies) {
        this.movies = movies;
    }

    public void setBooks(String books) {
        this.books = books;
    }

    public void setProfileHeader(String profileHeader) {
        this.profileHeader = profileHeader;
    }

    /**
     * Writes countryCode, although the setter's name differs from the field's.
     */
    public void setCurrCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setUserSettings(List<TextEntry> userSettings) {
        this.userSettings = userSettings;
    }

    public void setUpdatedAt(Timestamp updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getLevel() {
        return level;
    }

    /** The sex code sent with the profile ("M" or "F"). */
    public String getGender() {
        return sex;
    }

    /** The membership code is kept in gender: "G" is a VIP member (the profile's VIP icon reads it through isMale). */
    public Boolean isVip() {
        // The boxed result is never null here, and the same "G" code also makes isMale true.
        return "G".equals(gender);
    }

    /** The membership code is kept in gender: "L" is the site's admin. */
    public boolean isAdmin() {
        return "L".equals(gender);
    }

    /** True when the user has turned "show me online" off in the user settings. */
    public boolean isInvisible() {
        if (userSettings != null) {
            for (TextEntry entry : userSettings) {
                // Only the first SHOW_ME_ONLINE entry counts. Its value must be exactly "false",
                // so "False", null or any other value leaves the user visible, and a null entry in
                // the list throws NullPointerException.
                if ("SHOW_ME_ONLINE".equals(entry.key)) {
                    return "false".equals(entry.value);
                }
            }
        }
        return false;
    }

    /** True for a removed ("R") or deleted ("D") account, whose profile can no longer be opened. */
    public boolean isHidden() {
        // The constants come first in equals, so a null gender gives false.
        return "R".equals(gender) || "D".equals(gender);
    }
}
