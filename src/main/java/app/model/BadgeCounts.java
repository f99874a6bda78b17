package app.model;

import java.io.Serializable;

/**
 * Unread counters shown as badges in the drawer and the bottom bar.
 */
public class BadgeCounts implements Serializable {

    public int messageCount;
    public int visitorCount;
    public int giftCount;
    public int notificationCount;
    public int meetingCount;
    public int newsCount;
    public Integer groupMessageCount = 0;
    public Integer serviceMessageCount = 0;
}
