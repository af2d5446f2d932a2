/*
 * Carries the parameters of a profile search: paging, age range, gender, language, location and
 * filters. Only the token has a getter, and every other field is write-only through its setter.
 * The primitive fields always hold a value (0 or 0.0 when never set), while the two Boolean
 * filters can stay null.
 */
package com.br.tallania.entity;

/**
 * The profile/search request. onlines and withImage are left out of the JSON when not set.
 */
public class SearchRequest {

    /**
     * Identifies the request, and the matching ResultSearchList carries the same token back.
     */
    private String token;
    private int skip;
    private int limit;
    private int ageFrom;
    private int ageTo;
    private String genderSearch;
    private int global;
    private String language;
    private String idProfile;
    private int type;
    private double latitude;
    private double longitude;
    private int maxDistance;
    /**
     * Boxed Boolean so that null can mean unset, which is distinct from false and which the
     * primitive fields above cannot express.
     */
    private Boolean onlines;
    private Boolean withImage;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setAgeFrom(int ageFrom) {
        this.ageFrom = ageFrom;
    }

    public void setAgeTo(int ageTo) {
        this.ageTo = ageTo;
    }

    public void setGenderSearch(String genderSearch) {
        this.genderSearch = genderSearch;
    }

    public void setGlobal(int global) {
        this.global = global;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setOnlines(Boolean onlines) {
        this.onlines = onlines;
    }

    public void setWithImage(Boolean withImage) {
        this.withImage = withImage;
    }
}
