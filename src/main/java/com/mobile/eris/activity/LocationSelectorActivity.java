/*
 * Lets the user pick a location by drilling down from country to region to city, then hands the
 * choice back to the calling activity as result extras. Without a COUNTRY_CODE extra the grid
 * starts with locally held country options; tapping a country requests its regions, and tapping a
 * region returns. With that extra, regions are requested at once, tapping a region requests its
 * cities, and tapping a city returns. The public fields hold the selection so far: onPreExecute
 * builds request URLs from them, onPostExecute loads each server reply into the shared adapter,
 * and returnResult sends whatever has been chosen.
 */
package com.mobile.eris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.account.ui.LocationListAdapter;
import app.base.ui.BaseActivity;
import app.model.FilterOption;
import app.model.GenderOptions;
import app.model.Identifier;
import app.model.PairRecord;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSelectorActivity extends BaseActivity implements RequestListener {
    /**
     * Request type codes passed to executeTask and matched again in onPreExecute and onPostExecute
     * to tell the region request from the city request.
     */
    private static final int LISTTYPE_REGIONLIST = 72;
    private static final int LISTTYPE_LOCATIONLIST = 73;

    /**
     * Position the grid scrolls back to after each reload.
     */
    public static final int INITIAL_INDEX = 0;
    public String countryCode;
    public String regionCode;
    public String regionName;
    public String cityName;
    /**
     * Stays -1 until a city carrying a locId is picked, so callers can tell a city choice from a
     * broader one.
     */
    public Long locId;
    public boolean hasPresetCountry;
    public GridView locationGrid;
    public LocationListAdapter adapter;

    public TextView selectAllView;

    /**
     * check for activity arguments, setup toolbar and grid view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_location_selector);
            final Toolbar toolbar = (Toolbar) findViewById(R.id.locationSelectorToolbar);
            toolbar.setTitle(StringUtils.getString(R.string.location_title));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // Defaults mean that returning before any pick sends an empty region and city, a locId
            // of -1 and, with no preset country, a null country code.
            regionCode = "";
            locId = -1L;
            cityName = "";
            countryCode = null;

            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("COUNTRY_CODE")) {
                countryCode = getIntent().getExtras().getString("COUNTRY_CODE");
                hasPresetCountry = true;
            } else {
                hasPresetCountry = false;
            }

            // Select-all returns the selection at whatever level has been reached; for example,
            // after a country is tapped but before a region, only countryCode is filled.
            selectAllView = (TextView) findViewById(R.id.location_select_all);
            selectAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnResult();
                }
            });
            selectAllView.setText(StringUtils.getString(R.string.location_select_all_countries));

            locationGrid = (GridView) findViewById(R.id.location_grid_view);

            if (!hasPresetCountry) {
                // The options list is copied into an array because withoutFirst takes an array; a
                // null or empty list leaves countoptions null.
                final List<FilterOption> countries = GenderOptions.getOptions(GenderOptions.KIND_25, false);
                FilterOption[] countoptions = null;
                if (countries != null && countries.size() > 0) {
                    int i = 0;
                    countoptions = new FilterOption[countries.size()];
                    for (FilterOption o : countries) {
                        countoptions[i] = o;
                        i++;
                    }
                }
                adapter = new LocationListAdapter(SessionManager.getInstance().activity, LocationListAdapter.withoutFirst(countoptions), this);
            } else {
                // With a preset country, select-all is hidden and regions are fetched straight
                // away; the adapter starts with no items and is filled in onPostExecute.
                selectAllView.setVisibility(View.GONE);
                MainActivity.appManager.requestHelper.executeTask(this, LISTTYPE_REGIONLIST, true);
                adapter = new LocationListAdapter(SessionManager.getInstance().activity, null, this);
            }

            locationGrid.setAdapter(adapter);
            locationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // The runtime type of the tapped item decides the next step in
                        // onLocationSelected.
                        Object item = adapter.getItem(position);
                        onLocationSelected(item);
                    } catch (Throwable t) {
                        CrashReporter.instance.report(t, true);
                    }
                }
            });

            final ImageView okay = (ImageView) findViewById(R.id.location_toolbar_okay_icon);
            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnResult();
                }
            });

        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Works out the drill-down level from the item's class: a FilterOption is a country, a
     * PairRecord is a region and an Identifier is a city, matching what onCreate and onPostExecute
     * put in the adapter.
     */
    public void onLocationSelected(final Object item) {
        if (item instanceof FilterOption) {
            countryCode = ((FilterOption) item).code;
            MainActivity.appManager.requestHelper.executeTask(this, LISTTYPE_REGIONLIST, true);
        } else if (item instanceof PairRecord) {
            PairRecord p = (PairRecord) item;
            // onPostExecute stores the region code in label and its display name in value;
            // cityName takes the region name so that returning at region level still reports a
            // place name.
            regionCode = p.label;
            cityName = regionName = p.value;
            // Without a preset country the region is the last step; with one, the city list for
            // this region is fetched next.
            if (hasPresetCountry) {
                MainActivity.appManager.requestHelper.executeTask(this, LISTTYPE_LOCATIONLIST, true);
            } else {
                returnResult();
            }
        } else if (item instanceof Identifier) {
            Identifier ident = (Identifier) item;
            locId = ident.numericId;
            // Joins region and city unless they match: region "Bavaria" and city "Munich" give
            // "Bavaria, Munich", while a city also named "Bavaria" gives just "Bavaria". When
            // regionName is null the city name is used alone.
            cityName = regionName != null && !regionName.equals(ident.externalId) ? regionName + ", " + ident.externalId : ident.externalId;
            returnResult();
        }
    }

    @Override
    public void onPostExecute(MainActivity result, final int type, ServerResult retVal) throws JSONException {
        PairRecord[] items;
        Identifier[] locations;

        JSONArray array;
        // A null or unsuccessful result leaves the grid as it was.
        if (retVal != null && retVal.success) {
            if (type == LISTTYPE_REGIONLIST) {
                // "data" may be an array of records or a single value; a missing or null key
                // leaves the list empty.
                if (!retVal.response.isNull("data")) {
                    Object o = retVal.response.get("data");
                    if (o instanceof JSONArray) {
                        array = (JSONArray) o;
                        if (array == null || array.length() <= 0) {
                            items = null;
                        } else {
                            items = new PairRecord[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                PairRecord p = new PairRecord();
                                obj.getString("country");
                                p.label = obj.getString("region");
                                p.value = obj.getString("name");
                                items[i] = p;
                            }
                        }
                    } else {
                        // A non-array value is handled as one record; when StringUtils.isEmpty
                        // reports it empty, that single slot stays null.
                        items = new PairRecord[1];
                        PairRecord p = null;
                        final boolean error = StringUtils.isEmpty(o);
                        if (!error) {
                            JSONObject obj = (JSONObject) o;
                            p = new PairRecord();
                            obj.getString("country");
                            p.label = obj.getString("region");
                            p.value = obj.getString("name");
                        }
                        items[0] = p;
                    }
                } else {
                    items = null;
                }

                // After the regions load, the select-all label switches to the cities wording,
                // because picking it now returns the whole country.
                adapter.mergeItems(LocationListAdapter.withoutFirst(items), false, true);
                adapter.notifyDataSetChanged();
                selectAllView.setText(StringUtils.getString(R.string.location_select_all_cities));
            } else if (type == LISTTYPE_LOCATIONLIST) {
                if (!retVal.response.isNull("data")) {
                    Object o = retVal.response.get("data");
                    if (o instanceof JSONArray) {
                        array = (JSONArray) o;
                        if (array == null || array.length() <= 0) {
                            locations = null;
                        } else {
                            locations = new Identifier[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                Identifier p = new Identifier();
                                // locId is optional per record; when it is absent, numericId keeps
                                // whatever value a new Identifier has.
                                if (!obj.isNull("locId")) {
                                    p.numericId = obj.getLong("locId");
                                }
                                p.externalId = obj.getString("city");
                                locations[i] = p;
                            }
                        }
                    } else {
                        // Same single-record handling as for regions: an empty value leaves a null
                        // slot.
                        locations = new Identifier[1];
                        Identifier p = null;
                        final boolean error = StringUtils.isEmpty(o);
                        if (!error) {
                            JSONObject obj = (JSONObject) o;
                            p = new Identifier();
                            if (!obj.isNull("locId")) {
                                p.numericId = obj.getLong("locId");
                            }
                            p.externalId = obj.getString("city");
                        }
                        locations[0] = p;
                    }
                } else {
                    locations = null;
                }

                adapter.mergeItems(LocationListAdapter.withoutFirst(locations), false, true);
                adapter.notifyDataSetChanged();
                // The label switches back to the countries wording once the city list is shown.
                selectAllView.setText(StringUtils.getString(R.string.location_select_all_countries));
            }
            // Detaching and reattaching the adapter rebuilds the grid from the merged items before
            // it scrolls back to the top.
            locationGrid.setAdapter(null);
            locationGrid.setAdapter(adapter);
            locationGrid.setSelection(INITIAL_INDEX);
        }
    }

    /**
     * Sends the current selection under the keys countryCode, regionCode, city and locId with
     * RESULT_OK, then closes; fields not yet chosen keep the defaults set in onCreate.
     */
    public final void returnResult() {
        final Intent intent = new Intent();
        intent.putExtra("countryCode", countryCode);
        intent.putExtra("regionCode", regionCode);
        intent.putExtra("city", cityName);
        intent.putExtra("locId", locId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation closes without calling setResult, so the caller gets Android's default
        // RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String onPreExecute(MainActivity activity, int type, Object... args) {

        if (type == LISTTYPE_REGIONLIST) {
            return new StringBuilder().append(StringUtils.getString(R.string.server_location_regionlist, new Object[0])).append("?countryCode=").append(countryCode).toString();
        } else if (type == LISTTYPE_LOCATIONLIST) {
            return new StringBuilder().append(StringUtils.getString(R.string.server_location_locationlist, new Object[0])).append("?countryCode=").append(countryCode).append("&regionCode=").append(regionCode).toString();
        } else {
            // Types other than the two list codes return null.
            return null;
        }
    }
}
