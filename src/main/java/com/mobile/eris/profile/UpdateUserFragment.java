/*
 * Sends profile, account and diamond-balance requests for the signed-in user and applies the
 * replies to the cached User in AppState. Each public action calls executeTask with an op code and
 * arguments. The matching branch of onPreExecute builds that op's request URL from those
 * arguments, and the matching branch of onPostExecute reads them back from result.params. Profile
 * edits are also written to the cache as soon as they are sent, mapping request keys onto User and
 * Questionnaire fields. One static instance is shared, so the DiamondDialog stored by the latest
 * diamond call is the one any later reply refreshes. The FilterOption helpers turn comma-separated
 * value lists into selections, and turn selections back into value or label strings.
 */
package com.mobile.eris.profile;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.UpdateUserActivity;

import app.account.ui.DiamondDialog;
import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.model.Comment;
import app.model.FilterOption;
import app.model.Questionnaire;
import app.model.ServerResult;
import app.model.Stats;
import app.model.TextEntry;
import app.model.User;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserFragment extends Fragment implements RequestListener
{
	public static final String UPDATE_TYPE_ACCOUNT = "account";
	public static final String UPDATE_TYPE_SETTING = "setting";		
	public static final String UPDATE_TYPE_PERSON = "person";
	public static final String UPDATE_TYPE_PERSON_OPTION = "personOption";
	/**
	 * Created when the class loads, so the constructor captures whatever activities exist at that
	 * moment; every getInstance caller shares this object and its fields.
	 */
	public static UpdateUserFragment instance = new UpdateUserFragment();
	
	public UpdateUserActivity updateUserActivity;
	/**
	 * Set by the diamond and earnings methods before they send; replies to ops 108, 91, 96 and 92
	 * refresh whichever dialog was stored last.
	 */
	public DiamondDialog updateUserAccountFragment = null;
	public AlertDialog.Builder editPopup;
		
	public MainActivity mainActivity;

	public static UpdateUserFragment getInstance()
	{				
		return instance;
	}
	
	@Override
	public void onPostExecute(MainActivity activity, int op, ServerResult result) throws JSONException
	{            			
		// Op 12 carries the params given to executeTask: type, key and value. Only location and
		// SHOW_MY_AGE replies change the cache here.
		if (op == 12)
		{
			if (result.success && result.params != null && result.params.length > 1 && UPDATE_TYPE_PERSON 
					.equals(result.params[0]) && "location".equals(result.params[1]))
			{
				if (!result.response.isNull("data"))
				{
					// Data is a pipe-separated list of country code, region, city, timezone offset
					// and, optionally, latitude and longitude. For example,
					// "US|CA|Springfield|-8|37.2|-120.5" gives lat 37.2 and lng -120.5. Fewer than
					// four parts, or exactly five, throws out of this method.
					String[] locationInfo = result.response.getString("data").split("\\|");
					
					String countryCode = locationInfo[0];
					String region = locationInfo[1];
					String city = locationInfo[2];
					// the timezone offset must be numeric, its value is not stored
					Long.parseLong(locationInfo[3]);
					
					// With only four parts the coordinates are stored as 0, replacing any earlier
					// position.
					Double latitude = 0d;
					Double longitude = 0d;
					
					if (locationInfo.length > 4)
					{
						latitude = Double.parseDouble(locationInfo[4]);
						longitude = Double.parseDouble(locationInfo[5]);
					}		
					
					User userData = AppState.instance.cache;
					
					userData.countryCode = countryCode;
					userData.region = region;							
					userData.city = city;						
					userData.lat = latitude;
					userData.lng = longitude;
				}				
			}
			else if (result.success && result.params != null && result.params.length > 1 && UPDATE_TYPE_SETTING
					.equals(result.params[0]) && "SHOW_MY_AGE".equals(result.params[1]))
			{				
				User userData = AppState.instance.cache;				
				// params[2] is the sent value. Boolean.valueOf is true only for "true" in any
				// letter case, so "true" shows the age (hideMyAge false) and any other value hides
				// it.
				userData.hideMyAge = !Boolean.valueOf(String.valueOf(result.params[2]));
			}				
		}
		else if (op == 53)
		{
			
		}		
		else if (op == 106)
		{
			if (result == null || !result.success)
			{
				return;				
			}			
			// Triggered by loadUserAccountAfterPuchaseByOtherProfile; the whole account object in
			// the reply is applied over the cached user before the screen reloads.
			ApiMapper.applyAccount(AppState.instance.cache,
					(JSONObject)result.response.get("data"));
									
			activity.reload();
		}
		else if (op == 108)
		{
			if (result == null || !result.success)
			{
				return;				
			}			
			// Parsed into a throwaway User so only stats and statsRecord reach the cache; other
			// cached fields keep their values.
			User userData = new User();
			ApiMapper.applyAccount(userData, (JSONObject)result.response.get("data"));			
			AppState.instance.cache.stats = userData.stats;
			AppState.instance.cache.statsRecord = userData.statsRecord;
			// Clears the flag that updateUserEarnings checks, so later calls skip the request
			// until the flag is true again.
			AppState.instance.reloadEarnings = false;
						
			if (updateUserAccountFragment == null)
			{
				return;				
			}
			updateUserAccountFragment.refreshAccountView();			
		}		
		else if (op == 91)
		{
			if (result == null || !result.success)
			{
				return;				
			}			
			// Returning here also skips the cache update below, so the coin total changes only
			// while a dialog is stored.
			if (updateUserAccountFragment == null)
			{
				return;				
			}			
			User userData = AppState.instance.cache;
			
			// The coin total grows by the amount that was requested, not by a value in the reply:
			// a total of 120 and an amount of "50" give 170. Missing stats or a missing total
			// count as 0 first.
			int boughtCoins = Integer.parseInt(String.valueOf(result.params[0]));
			
			if (userData.stats == null)
			{
				userData.stats = new Stats();
			}
			if (userData.stats.total == null)
			{
				userData.stats.total = 0;
			}			
			
			userData.stats.total = userData.stats.total + boughtCoins;
			
			// The reply data holds the diamond account, which replaces statsRecord.
			userData.statsRecord = ApiMapper.parseDiamondAccount((JSONObject)result.response.get("data"));
					
			updateUserAccountFragment.refreshAccountView();
		}
		else if (op == 96)
		{
			if (result == null || !result.success)
			{
				return;				
			}			
			if (updateUserAccountFragment == null)
			{
				return;				
			}
			
			User userData = AppState.instance.cache;
			userData.statsRecord = ApiMapper.parseDiamondAccount((JSONObject)result.response.get("data"));
							
			updateUserAccountFragment.refreshAccountView();
			// Unlike ops 91 and 92, this reply also reloads the activity.
			activity.reload();
		}
		else if (op == 92)
		{
			if (result == null || !result.success)
			{
				return;				
			}			
			if (updateUserAccountFragment == null)
			{
				return;				
			}			
			User userData = AppState.instance.cache;
			userData.statsRecord = ApiMapper.parseDiamondAccount((JSONObject)result.response.get("data"));
					
			updateUserAccountFragment.refreshAccountView();
		}
		else if (op == 110)
		{
			if (result != null && result.success)									
			{			
				// A reply of "true" marks the name as taken; any other reply leaves the field's
				// color and tag as they are.
				if ("true".equals(result.response.getString("data")))
				{						
					// params[0] is the text at request time and params[1] is the field itself, as
					// passed by checkUserNameExists.
					EditText userNameField = (EditText)result.params[1];
					// Only the name that was actually checked is marked.
					if (!String.valueOf(result.params[0]).equals(userNameField.getText().toString()))
					{
						return;
					}
					userNameField.setTextColor(userNameField.getResources().getColor(R.color.brickRedColor));
					// Tagging the field "false" records the failed check on the view itself.
					userNameField.setTag("false");					
					UpdateUserActivity updateUserActivity = (UpdateUserActivity) ActivityStack.instance
							.findLatestOf(UpdateUserActivity.class);
					if (updateUserActivity != null)
					{
						updateUserActivity.showToast(StringUtils.getString(R.string.account_username_exists, String.valueOf(result.params[0])));
					}
				}							
			}					
		}
	}

	@Override
	public String onPreExecute(MainActivity activity, int op, Object... params)
	{
		// Builds the request for each op from the params given to executeTask; an op not listed
		// returns null.
		if (op == 12)
		{
			StringBuilder requestUrl = new StringBuilder();		
	    	Util.appendFormattedAndString(R.string.server_update_userdata, new Object [] {}, requestUrl, "?accountId=");
	    	// Util.appendFormattedAndString writes the resource URL and the first query key, then
	    	// the cached account id and the remaining parameters follow. Each & in the value
	    	// becomes ^ so it cannot start a new query parameter: "rock & roll" is sent as "rock ^
	    	// roll". Type and key are appended unchanged.
	    	requestUrl.append(AppState.instance.cache.userId)
			.append("&type=").append(params[0])			
			.append("&key=").append(params[1])
			.append("&value=").append(String.valueOf(params[2]).replaceAll("\\&", "\\^"));
		
	    	return requestUrl.toString();												
		}
		else if (op == 53)
		{
			return StringUtils.getString(R.string.server_auth_deleteaccount);
		}		
		else if (op == 106)
		{			
        	return StringUtils.getString(R.string.server_load_useraccount);
		}
		else if (op == 108)
		{			
        	return StringUtils.getString(R.string.server_load_userearnings);
		}
		else if (op == 91)
		{
			StringBuilder requestUrl = new StringBuilder();		
	    	// The amount from convertDiamondsToCoins is appended as given; onPostExecute later
	    	// adds the same value to the coin total.
	    	Util.appendFormattedAndString(R.string.server_finance_converttocoins, new Object [] {}, requestUrl, "?amount=");
	    	requestUrl.append(params[0]);
		
	    	return requestUrl.toString();
		}
		else if (op == 96)
		{
			StringBuilder requestUrl = new StringBuilder();		
	    	Util.appendFormattedAndString(R.string.server_finance_converttovip, new Object [] {}, requestUrl, "?vipDays=");
	    	requestUrl.append(params[0]);
	    	return requestUrl.toString();
		}				
		else if (op == 92)
		{
	    	return StringUtils.getString(R.string.server_finance_converttocash);
		}
		else if (op == 110)
		{
			StringBuilder requestUrl = new StringBuilder();		
	    	Util.appendFormattedAndString(R.string.server_profile_checkusername, new Object [] {}, requestUrl, "?username=");
	    	requestUrl.append(params[0]);
		
	    	return requestUrl.toString();												
		}
		return null;
	}

	public UpdateUserFragment()
	{
		// Looked up once, when the static instance is created; findLatestOf can give null if no
		// such activity is open then. mainActivity is read from the session at the same moment and
		// is used by the request methods below.
		updateUserActivity = (UpdateUserActivity) ActivityStack.instance
				.findLatestOf(UpdateUserActivity.class);
		mainActivity = SessionManager.getInstance().activity;
	}
	
	public void updateUserData(String type, String key, String value, String typeValue)
	{
		try
		{
			// Placeholder -1 entries are removed from comma lists before sending and caching:
			// "-1,4,7" becomes "4,7".
			if (value != null)
			{			
				value = value.replaceAll("-1,", "");
				value = value.replaceAll(",-1,", "");
			}					
			// The request is sent first and the cache is updated straight after, without waiting
			// for the reply. Any failure is reported and swallowed.
			mainActivity.appManager.requestHelper.executeTask(this, 12, true,
					type, key, value);
			
			updateUserObject(type, key, value, typeValue);
		}
		catch (Throwable t)
		{
			CrashReporter.reporter.report(t, true);
		}
	}
	private void updateUserObject(String type, String key, String value, String typeValue)
	{
		try
		{			
			User model = AppState.instance.cache;
			// currCity and currCountry become City and Country, which setPersonModelData matches
			// case-insensitively as city and country.
			String mappedKey = key;
						
			if ("currCity".equals(key)) 
			{ 
				mappedKey = "City"; 
			} 
			else if ("currCountry".equals(key)) 
			{ 
				mappedKey = "Country"; 
			}
			
			if (UPDATE_TYPE_PERSON.equals(type) || UPDATE_TYPE_ACCOUNT.equals(type))
			{			
				setPersonModelData(model, mappedKey, value);			
				// A remembered login (see LoginFlow) follows a new e-mail or password.
				android.content.SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
				// This runs on every person or account update, whatever the key, as long as
				// USER_NAME is already stored.
				if (prefs != null && prefs.getString("USER_NAME", null) != null)
					prefs.edit().putString("USER_NAME", model.avatar).putString("PASSWORD", model.nickname).apply();
			}
			else if (UPDATE_TYPE_PERSON_OPTION.equals(type))
			{				
				// Option updates store typeValue, not value, in the Questionnaire. A null settings
				// object throws, and the catch below reports it.
				setPersonSelectModelData(model.settings, mappedKey, typeValue);
			}	
			else if (UPDATE_TYPE_SETTING.equals(type))
			{
				// Every entry with a matching key is overwritten, duplicates included. A key not
				// yet present is appended, and the list is created if needed.
				boolean updated = false;				
				if (model.userSettings != null)
				{
					for (TextEntry entry : model.userSettings)
					{
						if (entry.key.equals(mappedKey))
						{
							entry.value = value;
							updated = true;
						}
					}
				}
				else
				{
					model.userSettings = new ArrayList<TextEntry>();
				}
				
				if (!updated)
				{
					TextEntry entry = new TextEntry();
					entry.key = mappedKey;
					entry.value = value;

					model.userSettings.add(entry);
				}
			}
		}
		catch (Throwable t)
		{
			CrashReporter.reporter.report(t, true);
		}
	}
	    
	public void updateUserDataExternally(String type, String key, String value)
	{
		try
		{
			// Sends the same op 12 request without touching the cache or stripping -1 entries; a
			// location or SHOW_MY_AGE reply still updates the cache in onPostExecute.
			mainActivity.appManager.requestHelper.executeTask(this,
					12, true, type, key,
					value);			
		}
		catch (Throwable t)
		{
			CrashReporter.reporter.report(t, true);
		}
	}
	
	public void deleteAccount()
	{
		try
		{
			mainActivity.appManager.requestHelper.executeTask(this,
					53, true);			
		}
		catch (Throwable t)
		{
			CrashReporter.reporter.report(t, true);
		}
	}		
	private void setPersonModelData(User model, String field, Object value)
	{
		try
		{	
			// Matching ignores case and assigns to the User field named below, e.g. email goes to
			// avatar and username to sessionId; fields not listed are ignored. An empty height or
			// weight gives null, which fails to unbox, is reported and leaves the field unchanged.
			// A height of "175" becomes 175.0.
			String strValue = (String)value;
			
			if ("name".equalsIgnoreCase(field))
				model.token = strValue;
			else if ("sex".equalsIgnoreCase(field))
				model.sex = strValue;
			else if ("sexLongName".equalsIgnoreCase(field))
				model.sexLongName = strValue; 
			else if ("email".equalsIgnoreCase(field))
				model.avatar = strValue;
			else if ("username".equalsIgnoreCase(field))
				model.sessionId = strValue;			
			else if ("password".equalsIgnoreCase(field))
				model.nickname = strValue;
			else if ("lang".equalsIgnoreCase(field))
				model.bio = strValue;
			else if ("birthDate".equalsIgnoreCase(field))
				model.setBirthDate((Timestamp)getObjFromMethod("Timestamp", strValue));
			else if ("profession".equalsIgnoreCase(field))
				model.profession = strValue;
			else if ("aboutMe".equalsIgnoreCase(field))
				model.aboutMe = strValue;
			else if ("aboutOpponent".equalsIgnoreCase(field))
				model.aboutOpponent = strValue; 
			else if ("height".equalsIgnoreCase(field))
			    model.height = Double.valueOf((Integer)getObjFromMethod("Integer", strValue)); 
			else if ("weight".equalsIgnoreCase(field))
				model.weight = Double.valueOf((Integer)getObjFromMethod("Integer", strValue));
			else if ("interests".equalsIgnoreCase(field))			
				model.interests = strValue;
			else if ("activities".equalsIgnoreCase(field))
				model.activities = strValue;
			else if ("music".equalsIgnoreCase(field))
				model.music = strValue;
			else if ("tvShows".equalsIgnoreCase(field))
				model.tvShows = strValue;
			else if ("movies".equalsIgnoreCase(field))
				model.movies = strValue;
			else if ("books".equalsIgnoreCase(field))
				model.books = strValue;
			else if ("city".equalsIgnoreCase(field))
				model.city = strValue; 
			else if ("country".equalsIgnoreCase(field))
				model.country = strValue;						
			else if ("countryCode".equalsIgnoreCase(field))
				model.countryCode = strValue;
			else if ("region".equalsIgnoreCase(field))
				model.region = strValue;
			else if ("profileHeader".equalsIgnoreCase(field))
				model.religion = strValue;
		}
		catch (Exception e)
		{
			CrashReporter.reporter.report(e, true);
		}
	}				
	private void setPersonSelectModelData(Questionnaire model, String field, String value)
	{
		// Maps each option key to one Questionnaire field and ignores unknown keys. There is no
		// catch here, so errors rise to updateUserObject.
		if ("languageType".equalsIgnoreCase(field))
			model.question0 = value;
		else if ("annualIncomeType".equalsIgnoreCase(field))
			model.question1 = value;
		else if ("appearanceType".equalsIgnoreCase(field))
			model.question2 = value; 
		else if ("bestFeatureType".equalsIgnoreCase(field))
			model.question3 = value;
		else if ("bodyArtType".equalsIgnoreCase(field))
			model.question4 = value;
		else if ("bodyType".equalsIgnoreCase(field))
			model.question5 = value;
		else if ("educationType".equalsIgnoreCase(field))
			model.question7 = value;
		else if ("ethnicityType".equalsIgnoreCase(field))
			model.question8 = value;
		else if ("eyeColorType".equalsIgnoreCase(field))
			model.question9 = value;
		else if ("eyeWearType".equalsIgnoreCase(field))
			model.question10 = value;
		else if ("hairColorType".equalsIgnoreCase(field))
			model.question11 = value;
		else if ("relationshipType".equalsIgnoreCase(field))			
			model.question16 = value;
		else if ("orientationType".equalsIgnoreCase(field))
			model.question15 = value;
		else if ("religionType".equalsIgnoreCase(field))
			model.question17 = value;
		else if ("relocationType".equalsIgnoreCase(field))
			model.question18 = value;
		else if ("seekingRelationshipType".equalsIgnoreCase(field))
			model.question19 = value; 
		else if ("starSignType".equalsIgnoreCase(field))
			model.question21b = value; 
		else if ("smokingType".equalsIgnoreCase(field))
			model.question20 = value; 
		else if ("drinkingType".equalsIgnoreCase(field))
			model.question6 = value; 
		else if ("occupationType".equalsIgnoreCase(field))
			model.question14 = value; 
		else if ("livingType".equalsIgnoreCase(field))
			model.question21 = value;			
	}
	
	private Method getMethod(Class<?> objectType, String methodName) 
	{
		for (Method method : objectType.getDeclaredMethods())
		{
			if (method.getName().equals(methodName))
			{
				return method;
			}
		}
		return null;
	}
	
	private Object getObjFromMethod(String methodName, String value)
	{		
		// Empty input gives null, and a type name not listed returns the string unchanged.
		// Unparsable numbers throw NumberFormatException to the caller, whose catch reports it.
		Object ret = value;
		if (!StringUtils.isEmpty(value))
		{						
			if (methodName.equals("Integer"))
				ret = Integer.parseInt(value);
			else if (methodName.equals("Long"))
			    ret = Long.parseLong(value);
			else if (methodName.equals("Double"))
				ret = Double.parseDouble(value);
			else if (methodName.equals("Timestamp"))
			{
				// The parsed date is turned into a Timestamp for User.setBirthDate.
				Date newDate = DateUtils.parseDate(value);
				ret = new Timestamp(newDate.getTime());
			}			  
		}
		else
		{
			ret = null;
		}
		return ret;
	}
	
	public void checkUserNameExists(EditText nickField)
	{
		try
		{
			// Sends both the current text and the field, so the reply handler can compare the
			// checked name with what is typed by then.
			SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this,
					110, false, nickField.getText().toString(), nickField);
		}
		catch (Exception e)
		{
			CrashReporter.reporter.report(e, true);
		}
	}
	
	public void loadUserAccountAfterPuchaseByOtherProfile(String message)
	{
		try
		{
			BaseActivity activity = ActivityStack.instance.getCurrentActivity();
			// Without a current activity, neither the toast nor the account reload happens.
			if (activity != null)
			{
				activity.showToast(message);
				MainActivity mainActivity = SessionManager.getInstance().activity;	
				mainActivity.appManager.requestHelper.executeTask(this,
						106, true);
			}
			
		}
		catch (Exception e)
		{
			CrashReporter.reporter.report(e, true);
		}
	}
	
	public void updateUserEarnings(DiamondDialog updateUserAccountFragment)
	{
		try
		{
			// earnings are only requested again while they are marked for reload
			if (!AppState.instance.reloadEarnings)
				return;
			
			// Stored only when a request is actually sent, so the op 108 reply knows which dialog
			// to refresh.
			this.updateUserAccountFragment = updateUserAccountFragment;
			mainActivity.appManager.requestHelper.executeTask(this,
					108, true);
		}
		catch (Throwable t)
		{
			CrashReporter.reporter.report(t, true);
		}
	}		
	public void convertDiamondsToCoins(DiamondDialog updateUserAccountFragment, String amount)
	{
		try
		{
			// Stored before sending so the op 91 reply can refresh this dialog; it replaces any
			// dialog set by an earlier call.
			this.updateUserAccountFragment = updateUserAccountFragment;
			mainActivity.appManager.requestHelper.executeTask(this,
					91, true, amount);
		}
		catch (Throwable t)
		{
			CrashReporter.reporter.report(t, true);
		}
	}
	
	public void convertDiamondsToVip(DiamondDialog updateUserAccountFragment, String vipDays)
	{
		try
		{
			// Stored before sending so the op 96 reply can refresh this dialog.
			this.updateUserAccountFragment = updateUserAccountFragment;
			mainActivity.appManager.requestHelper.executeTask(this,
					96, true, vipDays);
		}
		catch (Throwable t)
		{
			CrashReporter.reporter.report(t, true);
		}
	}
	
	public void convertDiamondsToCash(DiamondDialog updateUserAccountFragment)
	{
		try
		{
			// Stored before sending so the op 92 reply can refresh this dialog.
			this.updateUserAccountFragment = updateUserAccountFragment;
			mainActivity.appManager.requestHelper.executeTask(this,
					92, true);
		}
		catch (Throwable t)
		{
			CrashReporter.reporter.report(t, true);
		}
	}
	
	public String geyKeyFromType(String selectedKey)
	{
		// "person_height" gives "height"; with no underscore, indexOf is -1 and the whole string
		// is returned.
		return selectedKey.substring(selectedKey.indexOf("_") + 1);
	}
	public FilterOption getSelectedOption(List<FilterOption> options)
	{
		// Returns the first selected option, or null for a null or empty list or when none is
		// selected.
		if (options != null && options.size() > 0)
		{
			for (FilterOption option : options)
			{
				if (option.selected)
				{
					return option;
				}
			}
		}
		
		return null;
	}
	
	public List<FilterOption> createSelection(List<FilterOption> options, String valueList)
	{		
		// A null list is returned as is.
		if (options == null)
		{
			return options;
		}
				
		try
		{
			List<FilterOption> selection = new ArrayList<FilterOption>();
			String[] values = null;
			
			if(!StringUtils.isEmpty(valueList))
			{
				values = valueList.split(",");
			}
			for (FilterOption opt : options)
			{
				// Copies name, code, description and optionId into new objects, so the caller's
				// options keep their own selected flags.
				FilterOption newOPt = new FilterOption();
				
				newOPt.name = opt.name;
				newOPt.code = opt.code;
				newOPt.description = opt.description;
				newOPt.optionId = opt.optionId;
				
				if (values != null)
				{
					for (String value : values)
					{
						// Values are trimmed before they are matched against names: "2, 5" selects
						// the options named "2" and "5".
						if (value != null && value.trim().equals(newOPt.name))
						{
							newOPt.selected = true;
							break;
						}
					}
				}
				else
				{
					// An empty or null value list leaves every copy unselected.
					newOPt.selected = false;
				}
				selection.add(newOPt);					
			}	
			
			return selection;
		}			
		catch (Exception e)
		{
			CrashReporter.reporter.report(e, true);
		}
		
		// Reached only when copying fails and the error has been reported.
		return null;
	}		
	public String getValueFromKeyList(List<FilterOption> options) 
	{
		try
		{
			StringBuffer list = new StringBuffer();
	
			for (FilterOption option : options)
			{
				// Selected names other than -1 are joined with commas and the trailing comma is
				// cut: names 2 and 5 give "2,5". No selection gives null; a null list throws, is
				// reported and also gives null.
				if (option.selected && !"-1".equals(option.name))
				{
					list.append(option.name + ",");
				}
			}
			
			String result = list.toString().trim();
			if (result.length() > 0)
			{
				return result.substring(0, result.length() - 1);				
			}
		}
		catch (Exception e)
		{
			CrashReporter.reporter.report(e, true);
		}
		return null;
	}

	public String getLabelFromKeyList(List<FilterOption> options, String keyFilter) 
	{
		if (StringUtils.isEmpty(keyFilter))
		{
			return null;
		}
		
		StringBuffer list = new StringBuffer();
		String[] keys = keyFilter.split(",");			
				
		for (FilterOption option : options)
		{
			for (String key : keys)
			{
				if (key != null)
				{
					key = key.trim();
					// A key may match an option's name or its code; an option matched by two keys
					// is listed twice.
					if (key.equals(option.name) || key.equals(option.code))
					{
						if (!StringUtils.isEmpty(option.description) && 
								!"-1".equals(option.description))
						{
							list.append(option.description + ", ");
						}
					}
				}
			}
		}
			
		// Trim drops the trailing space and the substring drops the last comma: "Blue, Green, "
		// becomes "Blue, Green". No match gives null.
		String result = list.toString().trim();			
		if (result.length() > 0)
		{
			return result.substring(0, result.length() - 1);				
		}		
		
		return null;
	}
	
	public String  getLabelFromKeyList(List<FilterOption> filterValues) 
	{
		StringBuffer list = new StringBuffer();
		
		for (FilterOption option : filterValues)
		{
			// Same join as above, but driven by the selected flags rather than a key list.
			if (option.selected && !"-1".equals(option.name))
			{
				list.append(option.description + ", ");
			}
		}
		String result = list.toString().trim();
		
		if (result.length() > 0)
		{
			return result.substring(0, result.length() - 1);				
		}		
		
		return null;
	}
			
	public Comment getBoostProfileCoinUsage()
	{
		User userData = AppState.instance.cache;
		
		if (userData.stats != null && userData.stats.history != null)
		{
			List<Comment> comments = userData.stats.history;
						
			for (Comment comment : comments)
			{
				// Returns the first history entry whose author is "TS" and whose content is "A",
				// or null when stats or history is missing.
				if ("TS".equals(comment.author)
						&& "A".equals(comment.content))
				{
					return comment;
				}
			}
		}
		
		return null;
	}

	public UpdateUserActivity getUpdateUserActivity()
	{
		return updateUserActivity;
	}		
	public boolean checkForNotification(List<TextEntry> notifications, String notificationStr)
	{
		String val = getUserSettingValue(notifications, notificationStr);
		// A setting that is not stored at all counts as on; a stored value must be exactly "true".
		return val == null || "true".equals(val);
	}
		
	public String getUserSettingValue(List<TextEntry> notifications, String notificationStr)
	{
		if (notifications != null && notifications.size() > 0)
		{
			for (TextEntry entry : notifications)
			{				
				// The first entry with the key wins.
				if (entry.key.equals(notificationStr))
				{
					return entry.value;
				}
			}
		}
		
		return null;
	}
	
	public String getFormattedCoinAmount()
	{		
		return StringUtils.formatNumber(getCoinAmount());
	}
	
	public String getFormattedFreeCoins(Integer amount)
	{		
		return StringUtils.formatNumber(amount);
	}
	
	public int getCoinAmount()
	{		
		User userData = AppState.instance.cache;
		
		// Missing stats or a missing total read as 0 coins.
		if (userData.stats != null && userData.stats.total != null)
			return userData.stats.total;
		
		return 0;		
	}
	
	public String getDiamondAmount()
	{		
		User userData = AppState.instance.cache;
		
		// The diamond count is statsRecord.rating, formatted, or "0" when either is missing.
		if (userData.statsRecord != null && userData.statsRecord.rating != null)
			return StringUtils.formatNumber(userData.statsRecord.rating);
		
		return "0";		
	}	

	/**
	 * Username validator handed to TextWithLabel/InputDialog: checks the typed name with this
	 * fragment's request 110.
	 */
	public class Marker {
		public void checkUserNameExists(EditText nickField) {
			// Delegates to the outer fragment, which sends op 110 with the field.
			UpdateUserFragment.this.checkUserNameExists(nickField);
		}
	}
}
