package com.zalvetec.stalkercurve;

/**
 * Answer of a search: the text (or the first letter, abc) to search for, and its end.
 */
public interface SearchMovieListener {
    void onSearch(String search, String abc);

    void onSearchDone();
}
