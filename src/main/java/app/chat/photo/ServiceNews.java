package app.chat.photo;

public class ServiceNews {
    /**
     * Destination id that openChat treats as the news conversation.
     */
    public static final Long serviceNewsId=Long.valueOf(-100L);
    public static ServiceNews instance=null;
}
