/*
 * Plain settings bean with a getter and a setter for each field. It carries the search range, the
 * wanted sex and features, and the notification choices.
 */
package fr.galreto.model;

import java.util.Set;

/**
 * Search settings of a user, as the profile service stores them.
 */
public class UserSettings {
    /**
     * 0 until set.
     */
    private int distance;
    private Set<FeatureEnum> features;
    /**
     * notification and vibrate are shorts here, unlike the boolean copies kept in
     * ToolBox.isNotification and ToolBox.isVibrate.
     */
    private short notification;
    private short vibrate;
    /**
     * ageMin and ageMax are set independently; nothing here keeps ageMin at or below ageMax.
     */
    private int ageMin;
    private int ageMax;
    /**
     * Null until set; the same holds for features.
     */
    private SexEnum wantedSex;

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public Set<FeatureEnum> getFeatures() {
        return features;
    }

    public void setFeatures(Set<FeatureEnum> features) {
        this.features = features;
    }

    public short getNotification() {
        return notification;
    }

    public void setNotification(short notification) {
        this.notification = notification;
    }

    public short getVibrate() {
        return vibrate;
    }

    public void setVibrate(short vibrate) {
        this.vibrate = vibrate;
    }

    public int getAgeMin() {
        return ageMin;
    }

    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }

    public int getAgeMax() {
        return ageMax;
    }

    public void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }

    public SexEnum getWantedSex() {
        return wantedSex;
    }

    public void setWantedSex(SexEnum wantedSex) {
        this.wantedSex = wantedSex;
    }
}
