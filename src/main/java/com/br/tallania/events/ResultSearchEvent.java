package com.br.tallania.events;

import com.br.tallania.entity.Search;

/**
 * The outcome of a random search: the profile found, or none (search null).
 */
public class ResultSearchEvent {

    private String token;
    private String idProfile;
    private Search search;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public Search getSearch() {
        return search;
    }

    public void setSearch(Search search) {
        this.search = search;
    }
}
