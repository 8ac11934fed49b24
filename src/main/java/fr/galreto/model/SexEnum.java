package fr.galreto.model;

/**
 * Sex of a profile, or the sex searched for in the settings.
 */
public enum SexEnum {
    FEMALE(0), MALE(1);

    private final int sexId;

    SexEnum(int sexId) {
        this.sexId = sexId;
    }

    /**
     * @return the number the server knows this sex by
     */
    public int getSexId() {
        return sexId;
    }
}
