/*
 * Edits one broadcast group and saves each change to the server one field at a time. setGroup
 * fills the name field, four checkboxes and the photo from a Group, or from a new empty one when
 * none was passed. Every editor calls saveField, which checks the input and sends request 99.
 * onPreExecute turns request 99 into a save URL built from the group's startId, the field name and
 * the value, and request 100 into a delete URL. After a save, onPostExecute swaps in the server's
 * parsed copy of the group and calls updateStatus to redraw the status labels and the delete
 * button; after a delete it closes the screen.
 */
package com.mobile.eris.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;
import com.mobile.eris.custom.InputDialog;
import com.mobile.eris.custom.LabelWithCheckBox;
import com.mobile.eris.custom.TextWithLabel;

import app.base.ui.BaseActivity;
import app.image.PhotoPicker;
import app.api.mapper.ApiMapper;
import app.model.FilterOption;
import app.model.ServerResult;
import app.model.Group;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends BaseActivity implements RequestListener
{
    /**
     * Set from the session in onCreate. Its appManager.requestHelper runs every save and delete
     * request and loads the photo, so it must be set before any of those happen.
     */
    public MainActivity mainActivity = null;
    /**
     * Created on the first setGroup call and then reused. Its callback uses the group field itself
     * rather than a captured object, so it writes into whichever group is current when the upload
     * finishes.
     */
    public PhotoPicker photoPicker = null;
    /**
     * Kept so saveField can write a shortened name back into the visible field.
     */
    public TextWithLabel groupNameField;
    /**
     * Null only until setGroup runs. After each successful save it is replaced by the group parsed
     * from the server's answer.
     */
    public Group group = null;
    public static final int DEFAULT_VALUE = 0;

    /**
     * Binds the screen to a group. updateStatus needs the group field to be assigned before it
     * runs. loadPhoto runs last, after all editors and listeners are in place.
     */
    public final void setGroup(Group newGroup)
    {
        // A null argument, such as the null the list screen caches for its create button, starts
        // an empty group, so the code below can read fields without a null check.
        this.group = newGroup == null ? new Group() : newGroup;
        updateStatus();
        if (photoPicker == null)
        {
            photoPicker = new PhotoPicker(new PhotoPicker.UploadCallback()
            {
                @Override
                public void onFileId(Long fileId)
                {
                    // loadPhoto shows sessionId in preference to limitId, so the uploaded picture
                    // appears before the save answer comes back.
                    group.sessionId = fileId;
                    loadPhoto();
                    // The key text_groupPhoto gives the field name groupPhoto, the text after the
                    // last underscore.
                    saveField(GroupActivity.this, "text_groupPhoto", String.valueOf(fileId));
                }
            });
        }

        // Hands saveField's result back to the dialog. The result is false when validation fails
        // or when the name had to be shortened.
        InputDialog.InputResultListener onPreDoneListener = new InputDialog.InputResultListener()
        {
            @Override
            public boolean onResult(String key, String value, List<FilterOption> optionList)
            {
                return saveField(GroupActivity.this, key, value);
            }
        };
        // Always returns true, whatever saveField decides, and sends the checkbox state as the
        // text "true" or "false".
        LabelWithCheckBox.CheckedResultListener onCheckedListener = new LabelWithCheckBox.CheckedResultListener()
        {
            @Override
            public boolean onResult(String key, boolean value)
            {
                saveField(GroupActivity.this, key, String.valueOf(value));
                return true;
            }
        };

        // A pending (not yet approved) name takes precedence over the approved one
        String zone = group.zone;
        if (StringUtils.isEmpty(zone))
        {
            zone = group.title;
        }
        groupNameField = findViewById(R.id.broadcast_group_name);
        // The key text_name gives the field name name, which is the only field validateField
        // accepts while the name field is empty.
        groupNameField.setValues(StringUtils.getString(R.string.broadcast_group_name), zone).registerOnclickListener("text_name", onPreDoneListener);

        // When this key reaches saveField, the text after its last underscore becomes the field
        // name sent to the server; for example, checkbox_broadcast_group_visibleonlivestream sends
        // visibleonlivestream.
        LabelWithCheckBox visibleOnLivestream = findViewById(R.id.broadcast_group_visibleonlivestream);
        visibleOnLivestream.setText(StringUtils.getString(R.string.broadcast_group_visibleonlivestream));
        visibleOnLivestream.setChecked(group.autoPlay);
        visibleOnLivestream.key = "checkbox_broadcast_group_visibleonlivestream";
        visibleOnLivestream.setResultListener(onCheckedListener);

        LabelWithCheckBox membersVisible = findViewById(R.id.broadcast_group_membersvisible);
        membersVisible.setText(StringUtils.getString(R.string.broadcast_group_membersvisible));
        membersVisible.setChecked(group.autoSave);
        membersVisible.key = "checkbox_broadcast_group_membersvisible";
        membersVisible.setResultListener(onCheckedListener);

        LabelWithCheckBox membersCanBroadcast = findViewById(R.id.broadcast_group_memberscanbroadcast);
        membersCanBroadcast.setText(StringUtils.getString(R.string.broadcast_group_memberscanbroadcast));
        membersCanBroadcast.setChecked(group.soundEnabled);
        membersCanBroadcast.key = "checkbox_broadcast_group_memberscanbroadcast";
        membersCanBroadcast.setResultListener(onCheckedListener);

        LabelWithCheckBox publicLivestream = findViewById(R.id.broadcast_group_publiclivestream);
        publicLivestream.setText(StringUtils.getString(R.string.broadcast_group_publiclivestream));
        publicLivestream.setChecked(group.vibrateEnabled);
        publicLivestream.key = "checkbox_broadcast_group_publiclivestream";
        publicLivestream.setResultListener(onCheckedListener);

        findViewById(R.id.broadcast_group_addphoto_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Picking a photo is blocked until a name has been entered; validateField shows
                // the toast.
                if (!validateField("text_groupPhoto"))
                {
                    return;
                }
                // Storage and camera permissions are requested before the picker opens. A denial
                // does nothing.
                GroupActivity.this.requestPermission(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA
                        },
                        new BaseActivity.PermissionCallback()
                        {
                            @Override
                            public void onGranted()
                            {
                                try
                                {
                                    // Request code 3 must match the code onActivityResult checks
                                    // before it passes the result to photoPicker.
                                    startActivityForResult(photoPicker.createPickerIntent(false, false, false, true), 3);
                                }
                                catch (Throwable e)
                                {
                                    CrashReporter.instance.report(e, true);
                                }
                            }

                            @Override
                            public void onDenied()
                            {
                            }
                        });
            }
        });

        loadPhoto();
    }

    /**
     * Sends nothing when validation fails and returns false. Otherwise the text after the last
     * underscore of key becomes the field name for request 99. A name longer than 50 characters is
     * cut to 50, written back into the field and announced with a toast. The shortened value is
     * still sent, but the method then returns false.
     */
    public static boolean saveField(GroupActivity main, String key, String value)
    {
        boolean isValid = main.validateField(key);
        boolean isValueValid = false;

        if (isValid)
        {
            isValueValid = true;
            try
            {
                // Examples: text_name gives name. A key without an underscore gives the whole key,
                // because lastIndexOf returns -1 and the substring starts at index 0.
                String fieldName = key.substring(key.lastIndexOf("_") + 1);

                if ("name".equals(fieldName) && value != null && value.length() > 50)
                {
                    value = value.substring(0, 50);
                    main.groupNameField.getTextView().setText(value);
                    main.showToast(StringUtils.getString(R.string.broadcast_group_useshortname));
                    isValueValid = false;
                }

                // onPreExecute builds the save URL for request 99, and onPostExecute adopts the
                // group the server returns.
                main.mainActivity.appManager.requestHelper.executeTask(main, 99, true, fieldName, value);
            }
            catch (Throwable e)
            {
                CrashReporter.instance.report(e, true);
            }
        }
        return isValueValid;
    }

    /**
     * Loads the picture into the photo view and makes the view visible. When neither id is set,
     * the view is left as it was.
     */
    public final void loadPhoto()
    {
        try
        {
            // A pending photo is shown in preference to the approved one
            Long imageId = group.sessionId != null ? group.sessionId : group.limitId;
            if (imageId != null)
            {
                // For example, file id 42 gives the server base URL followed by
                // /image?fileId=42&smallImage=true.
                String imageUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + imageId + "&smallImage=" + true;
                ImageView imgProfilePic = findViewById(R.id.broadcast_group_photo);
                mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageUrl, imgProfilePic, new String[0]);
                imgProfilePic.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * First resets both labels to the salmon-coloured prompts. For a group the server already
     * knows (startId set), it then replaces them: a pending value shows "waiting for approval",
     * otherwise an approved value shows "approved" in emerald. The pending value is checked first,
     * so a group with both a pending and an approved name shows as waiting. The delete button is
     * shown only for such a group and is hidden otherwise.
     */
    public final void updateStatus()
    {
        AppCompatButton deleteButton = findViewById(R.id.broadcast_group_delete);
        TextView nameStatus = findViewById(R.id.broadcast_group_name_status);
        TextView photoStatus = findViewById(R.id.broadcast_group_addphoto_status);

        nameStatus.setTextColor(getResources().getColor(R.color.salmonColor));
        photoStatus.setTextColor(getResources().getColor(R.color.salmonColor));
        nameStatus.setText(StringUtils.getString(R.string.broadcast_group_definename));
        photoStatus.setText(StringUtils.getString(R.string.broadcast_group_definephoto));
        if (group != null && group.startId != null)
        {
            if (!StringUtils.isEmpty(group.zone))
            {
                nameStatus.setText(StringUtils.getString(R.string.broadcast_group_status_waitingapproval));
            }
            else if (!StringUtils.isEmpty(group.title))
            {
                nameStatus.setTextColor(getResources().getColor(R.color.emeraldColor));
                nameStatus.setText(StringUtils.getString(R.string.broadcast_group_status_approved));
            }
            if (group.sessionId != null)
            {
                photoStatus.setText(StringUtils.getString(R.string.broadcast_group_status_waitingapproval));
            }
            else if (group.limitId != null)
            {
                photoStatus.setTextColor(getResources().getColor(R.color.emeraldColor));
                photoStatus.setText(StringUtils.getString(R.string.broadcast_group_status_approved));
            }
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Deleting needs confirmation. Only Yes sends request 100, and a
                        // successful result closes this screen in onPostExecute.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GroupActivity.this, R.style.RoundedDialog);
                        dialogBuilder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        try
                                        {
                                            mainActivity.appManager.requestHelper.executeTask(GroupActivity.this, 100, true);
                                        }
                                        catch (Exception e)
                                        {
                                            CrashReporter.instance.report(e, true);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                        Dialog dialog = dialogBuilder.setTitle(StringUtils.getString(R.string.general_confirmation)).
                                setMessage(StringUtils.getString(R.string.broadcast_group_delete_confirm)).create();
                        // Showing a dialog for an activity that is finishing can throw, so the
                        // dialog is skipped in that case.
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
            });
        }
        else
        {
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code 3 is passed on to PhotoPicker.
        if (requestCode == 3)
        {
            try
            {
                photoPicker.handleActivityResult(requestCode, resultCode, data);
            }
            catch (Exception e)
            {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_group);
            // The main activity held by the session supplies the request helper used by every
            // save, delete and image load.
            mainActivity = SessionManager.getInstance().activity;
            Toolbar myToolbar = findViewById(R.id.groupToolbar);
            myToolbar.setTitle(StringUtils.getString(R.string.broadcast_group_createnew));
            setSupportActionBar(myToolbar);
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // The group to edit arrives through the session cache under the key GROUP. The list
            // screen stores null there to create a new group.
            setGroup((Group) SessionManager.getInstance().cache.get("GROUP"));
        }
        catch (Throwable e)
        {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onPostExecute(MainActivity mainActivity, int requestType, ServerResult serverResult) throws JSONException
    {
        // A missing or failed result is ignored and leaves the screen unchanged.
        if (serverResult == null || !serverResult.success)
        {
            return;
        }
        if (requestType == 99)
        {
            Object dataAsJson = serverResult.response.get("data");
            if (dataAsJson instanceof JSONObject)
            {
                // The previous group is kept only to tell the first save from later ones. If it
                // had no startId, the server has just created the group, so the "created" toast is
                // shown.
                Group groupFromRes = group;
                // The server's copy becomes the local group, so its startId and its pending and
                // approved values drive updateStatus and every later save.
                group = ApiMapper.parseStreamGroup((JSONObject) dataAsJson);
                updateStatus();
                if (groupFromRes == null || groupFromRes.startId == null)
                {
                    showToast(StringUtils.getString(R.string.broadcast_group_status_created));
                }
            }
        }
        else if (requestType == 100)
        {
            finish();
        }
    }

    @Override
    public String onPreExecute(MainActivity mainActivity, int requestType, Object... params)
    {
        // Returns the request URL, or null for a request type it cannot build, including a delete
        // for an unsaved group.
        StringBuilder taskRequestURL = new StringBuilder();
        switch (requestType)
        {
            case 99:
                // The URL is the server_group_save path followed by groupId, name and value. For
                // example, startId 7, field name and value a&b give groupId=7&name=name&value=a^b.
                // Every & in the value becomes ^, so the value cannot start a new query parameter.
                Util.appendFormattedAndString(R.string.server_group_save, new Object[0], taskRequestURL, "?groupId=");
                taskRequestURL.append(group.startId)
                        .append("&name=")
                        .append(params[0])
                        .append("&value=")
                        .append(String.valueOf(params[1]).replaceAll("\\&", "\\^"));
                break;
            case 100:
                if (group != null && group.startId != null)
                {
                    Util.appendFormattedAndString(R.string.server_group_delete, new Object[0], taskRequestURL, "?groupId=");
                    taskRequestURL.append(group.startId);
                    break;
                }
                else
                {
                    return null;
                }
            default:
                return null;
        }
        return taskRequestURL.toString();
    }

    // Fields other than the name can only be saved once a name has been entered
    public final boolean validateField(String key)
    {
        // Reads the name from the on-screen field rather than from group, so a name that was typed
        // but not yet saved still counts. Returns true for any key whose suffix is name. Any other
        // key returns false, with a toast, while the field is empty.
        String paramName = key.substring(key.lastIndexOf("_") + 1);
        TextWithLabel nameText = findViewById(R.id.broadcast_group_name);
        String name = nameText.getTextView().getText() == null ? null : nameText.getTextView().getText().toString();
        boolean nameRequired = true;
        if (!"name".equals(paramName) && StringUtils.isEmpty(name))
        {
            nameRequired = false;
            showToast(R.string.broadcast_group_definename);
        }
        return nameRequired;
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home, the up arrow, closes the screen, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
