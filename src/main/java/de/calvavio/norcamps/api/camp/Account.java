package de.calvavio.norcamps.api.camp;

/**
 * The member's own account data as the server sends it for "member.get.data".
 */
public class Account {

    private String email;
    private String nickname;
    private Boolean newsletter;

    public Account(String email, String nickname, Boolean newsletter) {
        this.email = email;
        this.nickname = nickname;
        this.newsletter = newsletter;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public Boolean isNewsletter() {
        return newsletter;
    }
}
