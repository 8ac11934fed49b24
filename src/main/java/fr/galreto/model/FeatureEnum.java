package fr.galreto.model;

/**
 * Features a user has in a profile, or looks for in the settings.
 */
public enum FeatureEnum {
    WHEELCHAIR, DOWN_SYNDROM, NEURODIVERGENT, OTHER
}
