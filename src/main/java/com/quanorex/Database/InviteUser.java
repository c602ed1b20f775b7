/*
 * Holds a User with three independent flags, isUser, inviteSent and inviteReceived, each just
 * stored and returned. The JSON key constants are declared, but nothing in this class reads JSON.
 */
package com.quanorex.Database;

public class InviteUser {
    // JSON
    public static final String JSON_USER = "user";
    public static final String JSON_EXISTING = "existing";

    public static final String JSON_EMAILS = "emails";
    public static final String JSON_PHONES = "phones";

    public static final String JSON_INVITE_SENT = "invite_sent";
    public static final String JSON_INVITE_RECEIVED = "invite_received";

    // Properties
    private User user;
    private boolean isUser = false;

    private boolean inviteSent = false;
    private boolean inviteReceived = false;

    /**
     * Leaves all three flags false.
     */
    public InviteUser(User user) {
        this.user = user;
    }

    public InviteUser(User user, boolean isUser, boolean inviteSent, boolean inviteReceived){
        this.user = user;
        this.isUser = isUser;
        this.inviteSent = inviteSent;
        this.inviteReceived = inviteReceived;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isUser() {
        return isUser;
    }

    /**
     * Sets only the isUser flag; setUser replaces the wrapped User instead.
     */
    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public boolean isInviteSent() {
        return inviteSent;
    }

    public void setInviteSent(boolean inviteSent) {
        this.inviteSent = inviteSent;
    }

    public boolean isInviteReceived() {
        return inviteReceived;
    }

    public void setInviteReceived(boolean inviteReceived) {
        this.inviteReceived = inviteReceived;
    }

    @Override
    public String toString() {
        // Embeds user.toString(), or the text null when the User is null.
        return "InviteUser{" +
                "user=" + user +
                ", isUser=" + isUser +
                ", inviteSent=" + inviteSent +
                ", inviteReceived=" + inviteReceived +
                '}';
    }
}
