/*
 * Lists broadcast groups and lets the user change which groups are shown. All loading is done by
 * GroupListLoader.init, which is given the shared searchParams map. onCreate chooses the first
 * search from the intent extras, and the my-groups button and the options menu later change it.
 * The map keeps the last criteria, so onRestart reloads exactly that search. The create button
 * opens GroupActivity with a null cached group, and the request callbacks do nothing on this
 * screen.
 */
package com.mobile.eris.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.base.ui.BaseActivity;
import app.broadcast.ui.GroupListLoader;
import app.api.mapper.AppState;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class GroupListActivity extends BaseActivity implements RequestListener
{
    /**
     * One loader serves the whole screen; every search calls init again with the current
     * parameters.
     */
    public GroupListLoader groupLoader = new GroupListLoader();
    /**
     * The last name searched for, put back into the dialog's field the next time the dialog opens.
     */
    public String searchName;
    /**
     * Changed in place by every search and read again by onRestart. It holds searchType plus
     * profileId, groupId or groupName, depending on the search type.
     */
    public Map<String, String> searchParams = new HashMap<>();

    /**
     * The menu handler clears searchParams before opening this dialog, so a name search carries
     * only searchType and groupName. Search with a name reloads the list and closes the dialog; an
     * empty name only shows a toast and does not search.
     */
    public final void showDetailsSearchDialog()
    {
        try
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GroupListActivity.this, R.style.RoundedDialog);
            final View contentView = getLayoutInflater().inflate(R.layout.broadcast_group_search_details, null);
            dialogBuilder.setPositiveButton(StringUtils.getString(R.string.left_menu_search), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            searchName = ((EditText) contentView.findViewById(R.id.broadcast_group_name_for_search)).getText().toString();
                            if (!StringUtils.isEmpty(searchName))
                            {
                                try
                                {
                                    searchParams.put("searchType", "details");
                                    searchParams.put("groupName", searchName);
                                    groupLoader.init(GroupListActivity.this, searchParams);
                                    dialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                    CrashReporter.instance.report(e, true);
                                }
                            }
                            else
                            {
                                showToast(StringUtils.getString(R.string.broadcast_group_definename));
                            }
                        }
                    }
            ).setNegativeButton(StringUtils.getString(R.string.general_cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            EditText edtName = contentView.findViewById(R.id.broadcast_group_name_for_search);
            edtName.setText(searchName);
            dialogBuilder.setView(contentView);
            Dialog dialog = dialogBuilder.create();
            if (!isFinishing())
            {
                dialog.show();
            }
        }
        catch (Throwable e)
        {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_group_list);
            MainActivity mainActivity = SessionManager.getInstance().activity;

            Toolbar myToolbar = findViewById(R.id.groupListToolbar);
            myToolbar.setTitle(StringUtils.getString(R.string.broadcast_group_title));
            setSupportActionBar(myToolbar);
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            FloatingActionButton groupCreatorButton = findViewById(R.id.group_creator_button);
            groupCreatorButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
                    // GroupActivity reads GROUP from the session cache in onCreate, and null there
                    // makes it start a new group.
                    SessionManager.getInstance().cache.put("GROUP", null);
                    startActivity(intent);
                }
            });
            searchParams.clear();
            // Bundle.getLong returns 0 for a missing key, so an absent PROFILE_ID or GROUP_ID
            // reads as 0 and fails the checks below that require a value greater than 0.
            Long profileId = getIntent().getExtras().getLong("PROFILE_ID");
            Long groupId = getIntent().getExtras().getLong("GROUP_ID");
            // Order of precedence: USER_GROUPS set to "true" comes first, then a positive profile
            // id (groups owned), then a positive group id. With none of these, the map stays
            // empty.
            boolean openUserGroups = "true".equals(getIntent().getExtras().getString("USER_GROUPS"));
            if (openUserGroups)
            {
                searchParams.put("searchType", "user_groups");
                searchParams.put("profileId", String.valueOf(profileId));
            }
            else if (profileId != null && profileId.intValue() > 0)
            {
                searchParams.put("searchType", "owner");
                searchParams.put("profileId", String.valueOf(profileId));
            }
            else if (groupId != null && groupId.intValue() > 0)
            {
                searchParams.put("searchType", "group");
                searchParams.put("groupId", String.valueOf(groupId));
            }
            groupLoader.init(GroupListActivity.this, searchParams);
            View myGroupsButton = findViewById(R.id.broadcast_groups_mygroups);
            myGroupsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Only searchType and profileId are replaced. Any other key, such as
                        // groupName left by a name search, stays in the map.
                        searchParams.put("searchType", "user_groups");
                        searchParams.put("profileId", String.valueOf(AppState.instance.cache.userId));
                        groupLoader.init(GroupListActivity.this, searchParams);
                    }
                    catch (Exception e)
                    {
                        CrashReporter.instance.report(e, false);
                    }
                }
            });
        }
        catch (Throwable e)
        {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onPostExecute(MainActivity mainActivity, int requestType, ServerResult serverResult)
    {
    }

    @Override
    public String onPreExecute(MainActivity mainActivity, int requestType, Object... params)
    {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            if (item.getItemId() == android.R.id.home)
            {
                finish();
            }
            // Cleared for every menu item, Home included, so each menu search starts from empty
            // criteria. The name-search item leaves the map empty until the dialog fills it.
            searchParams.clear();
            switch (item.getItemId())
            {
                case R.id.broadcast_group_search_details:
                    showDetailsSearchDialog();
                    break;
                case R.id.broadcast_group_search_all:
                    searchParams.put("searchType", "default");
                    groupLoader.init(GroupListActivity.this, searchParams);
                    break;
                case R.id.broadcast_group_search_owner:
                    searchParams.put("searchType", "owner");
                    searchParams.put("profileId", String.valueOf(AppState.instance.cache.userId));
                    groupLoader.init(GroupListActivity.this, searchParams);
                    break;
                case R.id.broadcast_group_search_member:
                    searchParams.put("searchType", "member");
                    searchParams.put("profileId", String.valueOf(AppState.instance.cache.userId));
                    groupLoader.init(GroupListActivity.this, searchParams);
                    break;
            }
        }
        catch (Exception e)
        {
            CrashReporter.instance.report(e, true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back from a group's editor or member list, the list is loaded again, so a group created, changed or
     * deleted there shows as it now is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        groupLoader.init(GroupListActivity.this, searchParams);
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true shows this menu, whose items onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.broadcast_grouplist_menu, menu);
        return true;
    }
}
