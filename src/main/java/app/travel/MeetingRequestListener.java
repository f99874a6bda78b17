/*
 * Click handler that opens a meeting request dialog for one grid profile, passing the stored
 * profile and number; the travel grid adapter passes its travel type as that number.
 */
package app.travel;

import android.view.View;

import com.mobile.eris.meeting.MeetingRequest;

import app.model.UserProfile;

public class MeetingRequestListener implements View.OnClickListener {
	public final UserProfile item;
	public final int position;
	
	public MeetingRequestListener(TravelGridAdapter outer, UserProfile item, int position) {
		this.item = item;
		this.position = position;
	}
	
	public void onClick(View view) {
		MeetingRequest request = new MeetingRequest();
		request.showMeetingRequestDialog(item, position);
	}
}
