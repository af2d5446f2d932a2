package com.br.tallania.events;

import com.br.tallania.entity.Search;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a search shown as a list; an event with no results has an empty list.
 */
public class ResultSearchListEvent {

    private List<Search> resultSearchList = new ArrayList<>();
    private String token;

    public List<Search> getResultSearchList() {
        return resultSearchList;
    }

    public void setResultSearchList(List<Search> resultSearchList) {
        this.resultSearchList = resultSearchList;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
