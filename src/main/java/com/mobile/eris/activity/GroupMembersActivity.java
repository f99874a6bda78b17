/*
 * Shows either a group's membership requests or its members, depending on the LOAD_TYPE extra, for
 * the group cached under GROUP in the session. onCreate reads both, titles the toolbar with a
 * count and passes the group, the load type and the shared searchParams to
 * GroupMembersTask.setupGrid, which does the loading. A name search from the menu calls setupGrid
 * again with updated parameters. The request callbacks do nothing here.
 */
package com.mobile.eris.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.broadcast.ui.GroupMembersTask;
import app.model.ServerResult;
import app.model.Group;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class GroupMembersActivity extends BaseActivity implements RequestListener
{
    /**
     * Either R or M. Any other value leaves the toolbar without a title, because setTitleCount
     * handles only these two.
     */
    public String loadType;
    /**
     * Must be present in the cache, since refreshTitle reads its counts directly.
     */
    public Group group;
    public GroupMembersTask memberLoader;
    public String memberName;
    public Toolbar toolbar;
    public Map<String, String> searchParams = new HashMap<>();

    // "R" lists membership requests, "M" lists members
    public void refreshTitle()
    {
        // The count comes from the group: maxAge for requests, minAge for members, and 0 for any
        // other load type. setTitleCount takes an int, so the count is unboxed there, and a null
        // field would throw.
        Integer count = 0;
        if ("R".equals(loadType))
        {
            count = group.maxAge;
        }
        else if ("M".equals(loadType))
        {
            count = group.minAge;
        }
        setTitleCount(count);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_group_members);
            MainActivity mainActivity = SessionManager.getInstance().activity;

            toolbar = findViewById(R.id.groupMembersToolbar);
            loadType = getIntent().getExtras().getString("LOAD_TYPE");
            group = (Group) SessionManager.getInstance().cache.get("GROUP");
            // Called before setSupportActionBar, as on the group list screen, so the title set on
            // the toolbar is the one shown.
            refreshTitle();
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            memberLoader = new GroupMembersTask();
            // searchParams is still empty here, so the first load gets no search keys.
            memberLoader.setupGrid(this, group, loadType, searchParams);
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
            if (item.getItemId() == R.id.group_memberlist_search_details)
            {
                showDetailsSearchDialog();
            }
        }
        catch (Exception e)
        {
            CrashReporter.instance.report(e, true);
        }
        return super.onOptionsItemSelected(item);
    }

    public void setTitleCount(int count)
    {
        if ("R".equals(loadType))
        {
            // For example, a count of 3 on the requests list gives the requests label followed by
            // " (3)".
            toolbar.setTitle(StringUtils.getString(R.string.broadcast_group_requests) + " (" + count + ")");
        }
        else if ("M".equals(loadType))
        {
            toolbar.setTitle(StringUtils.getString(R.string.broadcast_group_members) + " (" + count + ")");
        }
    }

    /**
     * Unlike on the group list, the map is not cleared first, so searchType and memberName are
     * overwritten in place and any other keys stay. An empty name only shows a toast, and the
     * field starts with the last name searched.
     */
    public final void showDetailsSearchDialog()
    {
        try
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GroupMembersActivity.this, R.style.RoundedDialog);
            final View contentView = getLayoutInflater().inflate(R.layout.group_memberlist_search_details, null);
            dialogBuilder.setPositiveButton(StringUtils.getString(R.string.left_menu_search), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            memberName = ((EditText) contentView.findViewById(R.id.group_member_name_for_search)).getText().toString();
                            if (!StringUtils.isEmpty(memberName))
                            {
                                try
                                {
                                    searchParams.put("searchType", "details");
                                    searchParams.put("memberName", memberName);
                                    memberLoader.setupGrid(GroupMembersActivity.this, group, loadType, searchParams);
                                    dialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                    CrashReporter.instance.report(e, true);
                                }
                            }
                            else
                            {
                                showToast(StringUtils.getString(R.string.signup_name_error));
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
            EditText edtName = contentView.findViewById(R.id.group_member_name_for_search);
            edtName.setText(memberName);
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
    public void finish()
    {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true shows this menu, whose search item onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.group_memberlist_menu, menu);
        return true;
    }
}
