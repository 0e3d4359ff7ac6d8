/*
 * Wraps each hot search word from the protobuf response in a SearchHotKeyword, keeping the
 * response order.
 */
package com.zallemex.news.jiecaonews.pojo;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutSearch;

import java.util.ArrayList;
import java.util.List;

public class SearchHotKeyword {
    public String word;

    /**
     * A response with no words gives an empty list rather than null.
     */
    public static List<SearchHotKeyword> fromResponse(PBAboutSearch.PBHotWordResponse response) {
        List<SearchHotKeyword> keywords = new ArrayList<SearchHotKeyword>();
        for (String word : response.getJcdataList()) {
            SearchHotKeyword keyword = new SearchHotKeyword();
            keyword.word = word;
            keywords.add(keyword);
        }
        return keywords;
    }
}
