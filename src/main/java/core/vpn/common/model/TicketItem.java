package core.vpn.common.model;

/**
 * One support ticket in a list, or one message of a ticket's thread.
 */
public class TicketItem {
    private int id;
    private String content;
    private long createTime;
    private boolean viewed;
    private boolean fromUser;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public boolean isFromUser() {
        return fromUser;
    }
}
