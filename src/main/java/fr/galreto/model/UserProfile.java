/*
 * Plain profile bean with a getter and a setter for each field. A screen or test fills it and
 * hands it to the profile client to save.
 */
package fr.galreto.model;

import java.util.Set;

/**
 * Profile of a user, as the profile service stores it.
 */
public class UserProfile {
    private String name;
    private String presentation;
    /**
     * A plain int, so an age never set reads as 0.
     */
    private int age;
    /**
     * Null until set.
     */
    private SexEnum sex;
    /**
     * The setter keeps the given set itself, not a copy, so later changes to that set also change
     * the profile.
     */
    private Set<FeatureEnum> features;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPresentation() {
        return presentation;
    }

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public SexEnum getSex() {
        return sex;
    }

    public void setSex(SexEnum sex) {
        this.sex = sex;
    }

    public Set<FeatureEnum> getFeatures() {
        return features;
    }

    public void setFeatures(Set<FeatureEnum> features) {
        this.features = features;
    }
}
