package fr.galreto.model;

/**
 * A user as the user service answers a login and the messaging service lists friends.
 */
public class UserDTO {
    private Long id;
    private String token;

    public Long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
