/*
 * Builds plain search results from a protobuf search response, copying each article's id and title
 * in the order of the jcdata list. An empty list gives an empty result list.
 */
package com.zallemex.news.jiecaonews.pojo;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * One found article of a search page.
 */
public class SearchResult {
    private String articleId;
    public String title;

    public String getArticleId() {
        return articleId;
    }

    /**
     * Makes a new list on every call, so callers can change it freely.
     */
    public static List<SearchResult> fromResponse(PBAboutSearch.PBSearchResponse response) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        for (PBAboutFeedArticle.PBFeedArticle article : response.getJcdataList()) {
            SearchResult result = new SearchResult();
            result.articleId = article.getId();
            result.title = article.getTitle();
            results.add(result);
        }
        return results;
    }
}
