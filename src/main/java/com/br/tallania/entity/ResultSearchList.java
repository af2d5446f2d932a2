package com.br.tallania.entity;

import java.util.List;

/**
 * A page of search results, answered by the server for the request with the same token.
 */
public class ResultSearchList {

    public String token;
    public List<Search> result;
}
