/*
 * Confirm-button handler that removes one matched profile everywhere it is kept. It rebuilds the
 * adapter's item array without that profile and deletes its candidate image file. It also strips
 * it from the cached match list and saves that list. Profiles are matched by their updated value,
 * not by identity. Any exception stops the remaining steps and is reported.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.api.mapper.AdAwareBaseAdapter;
import app.media.CallMediaRecorder;
import app.model.ProfileDetails;
import app.model.ProfileList;
import app.support.CrashReporter;
import app.support.ReservoirCache;

public class RemoveSharedPhotoClick implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog is dismissed before the work, so it closes even if a later step fails.
        dialogInterface.dismiss();
        AdAwareBaseAdapter adapter = parent;
        try {
            Object[] items = adapter.items;
            ArrayList<Object> remaining = new ArrayList<>();
            for (Object item : items) {
                // Only ProfileDetails items survive this filter, so any other item type in the
                // array is dropped as well. For example, items [A(updated=x), B(updated=y)] with
                // photo.updated=x leave [B]. A null updated on an item throws and goes to the
                // catch.
                if (item instanceof ProfileDetails && !((ProfileDetails) item).updated.equals(photo.updated)) {
                    remaining.add(item);
                }
            }
            Object[] updatedItems = new Object[remaining.size()];
            for (int index = 0; index < remaining.size(); index++) {
                updatedItems[index] = remaining.get(index);
            }
            // The adapter is updated before the file and cache steps. If those fail, the list
            // already shows the removal.
            adapter.setItems(updatedItems);
            // The image file name is derived from the same updated value used for matching.
            CallMediaRecorder.deleteFile(NextMatchController.candidateImageFile(photo.updated));
            ProfileList profileList = ReservoirCache.getInstance().getMatches();
            if (profileList != null) {
                List<ProfileDetails> profiles = profileList.profiles;
                // The cache is saved only when it held at least one profile. An empty or missing
                // list is left untouched.
                if (profiles != null && profiles.size() > 0) {
                    Iterator<ProfileDetails> iterator = profileList.profiles.iterator();
                    while (iterator.hasNext()) {
                        // The iterator's remove is used so entries can be dropped while walking
                        // the list.
                        if (iterator.next().updated.equals(photo.updated)) {
                            iterator.remove();
                        }
                    }
                    ReservoirCache.getInstance().saveMatches(profileList);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public RemoveSharedPhotoClick(MatchesAdapter matchesAdapter, ProfileDetails profileDetails) {

        this.parent=matchesAdapter;
        this.photo=profileDetails;
    }

    public final MatchesAdapter parent;
    public final ProfileDetails photo;
}
