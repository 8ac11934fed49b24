package fr.galreto.model;

/**
 * A user as the swap service shows one: a candidate or a friend.
 */
public class Candidate {
    private Long id;
    private String name;
    private String presentation;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPresentation() {
        return presentation;
    }
}
