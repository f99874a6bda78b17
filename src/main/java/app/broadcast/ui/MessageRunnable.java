/*
 * Handles one incoming broadcast event on the UI thread, choosing the reaction from its numeric
 * code. Two if-chains run one after the other. Codes handled by the first chain also reach the
 * final else of the second, where their payload is read again as a "sub action|..." pair. For
 * example, a 413 payload of "3" has no "|" and so triggers nothing there. After either chain, the
 * count markers in the body update the screen's session whenever a screen exists. Any exception
 * ends the event and is reported.
 */
package app.broadcast.ui;

import com.erra.dating.app.R;

import app.api.mapper.AppState;
import app.notification.AppPromptDialogs;
import app.model.ChatItem;
import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.support.StringUtils;

public class MessageRunnable implements Runnable{
    /**
     * Kept as text and parsed in run; an empty code skips every step, including the counter
     * updates.
     */
    public final String code;
    public final String body;
    public final String name;
    public final String payload;
    public final String avatar;
    public final Long contextId;
    public final Long userId;
    public final Long targetId;
    /**
     * Supplies the screen and activity; most codes dereference owner.screen, so the owner must
     * have been built for a BroadcastScreen.
     */
    public final BroadcastEventHandler owner;

    public MessageRunnable(BroadcastEventHandler owner, String code, String body, Long contextId, Long userId, Long targetId, String name, String payload, String avatar){
        this.owner = owner;
        this.code = code;
        this.body = body;
        this.contextId = contextId;
        this.userId = userId;
        this.targetId = targetId;
        this.name = name;
        this.payload = payload;
        this.avatar = avatar;
    }

    @Override
    public void run() {
        try{
            if (!StringUtils.isEmpty(code)){

                // A non-numeric code throws here, and the catch at the end then skips the whole
                // event.
                int eventCode = Integer.parseInt(code);

                if( eventCode == 413 || eventCode == 414
                        || eventCode == 415
                        || eventCode == 416 ){
                    owner.showPrivateRequestStatus(body, userId, name, payload, avatar, eventCode);
                }
                else if (eventCode == 423) {
                    BroadcastEventHandler.showLoverList(owner, payload);
                }
                else if (eventCode == 419) {
                    BroadcastEventHandler.showViewersList(owner, payload);
                }
                else if (eventCode == 422){
                    BroadcastEventHandler.showDiamondSenders(owner, payload);
                }
                else if (eventCode == 420){
                    // The item is built from tags and then rewritten by applyModerator. The strip
                    // is refreshed afterwards from the same body.
                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    BroadcastEventHandler.applyModerator(owner, item, true);
                    BroadcastEventHandler.updateModeratorList(owner, body);
                }
                else if (eventCode == 421){
                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    BroadcastEventHandler.applyModerator(owner, item, false);
                    BroadcastEventHandler.updateModeratorList(owner, body);
                    BroadcastEventHandler.updateModeratorList(owner, body);
                }
                else if (eventCode == 435){
                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    item.setStarred(true);
                    item.setText(StringUtils.getString(R.string.broadcast_roulette_entitled_public,
                            item.getName()));
                    owner.screen.enqueueMessage(item, true, false);
                }
                else if (eventCode == 441){
                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    item.setStarred(true);
                    // Only the exact payload "true" selects the private text.
                    boolean privateMode = "true".equals(payload);
                    item.setText(privateMode ? StringUtils.getString(R.string.broadcast_streamconversion_private_result):
                            StringUtils.getString(R.string.broadcast_streamconversion_public_result));
                    owner.screen.enqueueMessage(item, true, false);
                }
                else if (eventCode == 443){
                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    item.setStarred(true);
                    // The flag comes from the "<audioOnly>" section inside the payload, not from
                    // the body.
                    boolean audioOnly = "true".equals(LayoutUtils.extractBetweenMarkers(payload,"<audioOnly>"));
                    item.setText(audioOnly ? StringUtils.getString(R.string.broadcast_audio_only):
                            StringUtils.getString(R.string.broadcast_audio_and_video));
                    owner.screen.enqueueMessage(item, true, false);

                    // Only switches audio-only on; once the screen is audio-only, this event never
                    // turns it off.
                    if(!owner.screen.isAudioOnly()){
                        owner.screen.setAudioOnly(audioOnly);
                    }
                }
                else if (eventCode == 426){
                    owner.screen.handleRemoveMember(userId, name, payload);
                }

                if(eventCode == 403){
                    if(!StringUtils.isEmpty(payload)){
                        ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                        // Empty payloads are dropped; this is the only enqueue here whose third
                        // argument is true.
                        owner.screen.enqueueMessage(item, true, true);
                    }
                }
                else if(eventCode == 402){

                    // Tears the user down in order: the stream is switched off, the strips are
                    // refreshed from the body, and the user's view is removed and marked inactive.
                    owner.screen.getMemberList().switchStream(false, userId, null);
                    BroadcastEventHandler.updateModeratorList(owner, body);
                    BroadcastEventHandler.updateTopDiamondSenders(owner, body);
                    owner.screen.removeMemberView(userId);
                    owner.screen.setMemberActive(userId, false);
                }
                else if(eventCode == 410){
                    owner.screen.getMemberList().switchStream(true, userId, payload);
                }
                else if(eventCode == 405){

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    item.setText(StringUtils.getString(R.string.broadcast_camera_request_recv));
                    item.setStarred(true);
                    // notified is true only if the first "|" token, or the whole payload when
                    // there is no "|", is "true". For example, "true|x" gives true.
                    item.setNotified("true".equals(payload != null && payload.contains("|") ? payload.split("\\|")[0] : payload));

                    // Ignored for members who have already joined. Any older request from the same
                    // user is removed, so the list holds one request per user.
                    if(owner.screen.getMemberList() == null || !owner.screen.getMemberList().isJoined(item.getUserId())){
                        BroadcastEventHandler.removeFromList(owner, owner.screen.camRequests, item);
                        owner.screen.camRequests.add(item);
                        owner.screen.updateCamRequestCount();

                        // In next-match mode the request goes to the tracker instead of the chat.
                        if(owner.screen.viewerTracker.isNextMatchEnabled()){
                            owner.screen.viewerTracker.onCandidateReceived(item);
                        }
                        else{
                            owner.screen.enqueueMessage(item, true, false);
                        }
                    }
                }
                else if (eventCode == 406){

                    owner.screen.removeRequestsFrom(owner.screen.camRequests, userId, false);
                    owner.screen.updateCamRequestCount();
                }
                else if (eventCode == 407){
                    owner.activity.showSnackBar(R.string.broadcast_camera_reject_msg);
                    // displayCount records the last camera event, 407 or 408.
                    owner.screen.displayCount = 407;
                    owner.screen.refreshDisplay(false);
                }
                else if (eventCode == 408){
                    // A repeated 408 is ignored while displayCount is still 408, so the warning
                    // appears once until another event changes it.
                    if(owner.screen.displayCount != 408) {
                        owner.screen.displayCount = 408;
                        owner.screen.refreshDisplay(false);

                        final boolean localCameraOn = "true".equals(payload != null && payload.contains("|") ? payload.split("\\|")[0] : payload);

                        // The warning dialog needs a session, but the snackbar is shown either
                        // way.
                        if(owner.screen.getSession() != null)
                            AppPromptDialogs.instance.showBroadcastWarning(owner.activity, false,
                                    new DismissConfirmListener(this, localCameraOn));
                        owner.activity.showSnackBar(R.string.broadcast_camera_confirm_msg);
                    }
                }
                else if(eventCode == 409){

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    Long roomId = null;

                    // Expects the format built by sendPresenceUpdate, for example
                    // "true|55|3000|x". A payload with only one token before the "|" throws on
                    // tokens[1] and ends the event.
                    if (payload != null && payload.contains("|")) {
                        String[] tokens = payload.split("\\|");
                        item.setNotified("true".equals(tokens[0]));
                        roomId = Long.parseLong(tokens[1]);

                        if(tokens.length >= 3 && !StringUtils.isEmpty(tokens[2]))
                            item.setDurationMs(Long.parseLong(tokens[2]));
                        if(tokens.length >= 4 && !StringUtils.isEmpty(tokens[3]))
                            item.setExtra(tokens[3]);
                    }
                    else{
                        item.setNotified("true".equals(payload));
                    }

                    // Accepted when no room id was sent or when it matches the session's room;
                    // other rooms are ignored.
                    if(owner.screen.getSession() != null && (roomId == null || roomId.equals(owner.screen.getSession().getRoomId()))){
                        if(owner.screen.viewerTracker.isNextMatchEnabled()){
                            owner.screen.viewerTracker.onCandidateSelected(item);
                        }
                        else{
                            owner.screen.getMemberList().addJoiner(item, null);
                        }
                    }
                }
                else if (eventCode == 442){

                    owner.screen.viewerTracker.handleMessage(userId, payload);
                }
                else if (eventCode == 445){

                    owner.screen.getConference().onMessageReceived(payload);
                }
                else if (eventCode == 446){

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.handleCommand(item, payload);
                }
                else if (eventCode == 411) {

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.handleBlockNotice(item);
                }
                else if (eventCode == 444) {
                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.handleUnblockNotice(item);
                }
                else if (eventCode == 417) {

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.handleKickNotice(item);
                }
                else if (eventCode == 432) {

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.handleSuspendNotice(item);
                }
                else if (eventCode == 418) {

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.handleFavoriteNotice(item);
                }
                else if (eventCode == 430) {
                    owner.screen.handleStatusMessage(payload);
                }
                else if(eventCode == 436){

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.showItemNotice(item, payload);
                }
                else if(eventCode == 437){

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    // Only the payload is passed on; the built item is not used.
                    owner.screen.showTextNotice(payload);
                }
                else if(eventCode == 438){

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.handleCommand(item, payload);
                }
                else if(eventCode == 439){

                    owner.screen.showStatusNotice(payload);
                }
                else if(eventCode == 440){

                    owner.screen.showDirectNotice(body, payload);
                }
                else if(eventCode == 433){

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.showRoulette(item, payload);
                }
                else if(eventCode == 434){

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                    owner.screen.showRoulette(item, payload);
                }
                else if(eventCode == 425){

                    // Uses the first "|" token as the time; a null payload throws and ends the
                    // event.
                    String time = payload.split("\\|")[0];
                    owner.screen.applyFaceMask(time, null);
                }
                else if(eventCode == 401){

                    ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);

                    // False only when the payload is exactly "L-" plus the sender's id. For
                    // example, "L-7" from user 7 suppresses both the joined notice and
                    // markFavorite.
                    final boolean selfCheck = StringUtils.isEmpty(payload) || !payload.equals("L-"+String.valueOf(userId));

                    // The joined notice appears only while the session's min count is below 10;
                    // the session is dereferenced without a check.
                    if(selfCheck && owner.screen.getSession().getMinCount() < 10){
                        item.setText(StringUtils.getString(R.string.broadcast_member_justjoined));
                        item.setStarred(true);
                        owner.screen.enqueueMessage(item, true, false);
                    }

                    // Runs only for this device's own join. It restores the pending source, status
                    // code, queue, audio-only mode, conference and history from the body's
                    // markers.
                    if(AppState.getInstance().getCache().getUserId().equals(userId)){
                        owner.screen.setPendingSource(LayoutUtils.extractBetweenMarkers(body, "<bgf>"));
                        owner.screen.setRequestPending(true);
                        final String status = LayoutUtils.extractBetweenMarkers(body, "<bsc>");

                        if(!StringUtils.isEmpty(status)){
                            owner.screen.showStatusCode(Integer.parseInt(status));
                        }

                        final String queue = LayoutUtils.extractBetweenMarkers(body, "<bnm>");
                        if( "true".equals(queue) ){
                            owner.screen.viewerTracker.applyEnabled(true, false, new QueueCallback(this));
                        }
                        final String panel = LayoutUtils.extractBetweenMarkers(body, "<bao>");
                        if( "true".equals(panel) ){
                            owner.screen.setAudioOnly(true);
                        }
                        final String admin = LayoutUtils.extractBetweenMarkers(body, "<bco>");
                        if( "true".equals(admin) ){
                            owner.screen.getConference().enableConference();
                        }
                        BroadcastEventHandler.updateHistory(owner, body);

                        final String mainMember = LayoutUtils.extractBetweenMarkers(body, "<bmn>");
                        // A main-member value of "0_0", or this user's own room, selects no
                        // member.
                        if( !StringUtils.isEmpty(mainMember) && !"0_0".equals(mainMember) && !owner.screen.getSession().getRoomId().equals(userId) ){
                            owner.screen.selectMember(mainMember, null);
                        }
                    }
                    // Runs for every 401, from any user.
                    owner.screen.getMemberList().updateSplitScreen(item);
                    BroadcastEventHandler.updateModeratorList(owner, body);
                    BroadcastEventHandler.updateTopDiamondSenders(owner, body);

                    if(selfCheck)
                        BroadcastEventHandler.markFavorite(owner, body, item);

                    owner.screen.setMemberActive(userId, true);
                }
                else{
                    // the payload itself starts with a numeric sub action
                    int action = BroadcastEventHandler.parseEventCode(owner, payload);
                    if(action == 1){
                        String info = BroadcastEventHandler.getPart(owner, payload, 1);
                        owner.screen.showStatusNotice(info);
                    }
                    else if(action == 2){

                        ChatItem item = owner.screen.buildMessageFromTags(body, userId, avatar, name, payload);
                        // The first matching substring sets the text: "thumbsup", then
                        // "nextmatch_gift", then "wordgame_gift", and otherwise the generic gift
                        // text.
                        String text = payload != null && payload.contains("thumbsup")? StringUtils.getString(R.string.broadcast_thumbsup_received): payload != null && payload.contains("nextmatch_gift") ?
                                StringUtils.getString(R.string.nextmatch_part1_title)+" "+StringUtils.getString(R.string.nextmatch_part2_title): payload != null && payload.contains("wordgame_gift") ? StringUtils.getString(R.string.broadcast_wordgame_looser_gift) : StringUtils.getString(R.string.broadcast_gift_received);
                        item.setText(text);
                        item.setStarred(true);
                        owner.screen.handleTextCommand(item, payload);

                        if(AppState.getInstance().getCache().getUserId().equals(userId)){
                            owner.screen.setPendingSource(item.getBody());
                        }
                        owner.screen.enqueueMessage(item, true, false);
                        BroadcastEventHandler.updateTopDiamondSenders(owner, body);
                    }
                }
                // Runs for every parsed code. Only non-empty "<blc>", "<bvc>" and "<bdc>" sections
                // change the max, min and current counts, and a non-numeric value throws here. The
                // session is dereferenced without a check.
                if(owner.screen != null){
                    final String maxCount = LayoutUtils.extractBetweenMarkers(body, "<blc>");
                    if(!StringUtils.isEmpty(maxCount)){
                        owner.screen.getSession().setMaxCount(Integer.parseInt(maxCount));
                    }
                    final String minCount = LayoutUtils.extractBetweenMarkers(body, "<bvc>");
                    if(!StringUtils.isEmpty(minCount)){
                        owner.screen.getSession().setMinCount(Integer.parseInt(minCount));
                    }
                    final String count = LayoutUtils.extractBetweenMarkers(body, "<bdc>");
                    if(!StringUtils.isEmpty(count)){
                        owner.screen.getSession().setCount(Integer.parseInt(count));
                        // The broadcast's diamonds changed: the account view loads the earnings again.
                        AppState.instance.reloadEarnings = true;
                    }
                    // Called even when no count changed.
                    owner.screen.updateCounters();
                }
            }
        }
        catch (Exception ex){
            // Steps after the failing one, including the counter updates, are skipped for this
            // event.
            CrashReporter.getInstance().reportError(ex);
        }
    }
}
