package utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a search reply. items is never null (callers cast it to ArrayList and clear it),
 * and searchId starts at 0 (callers unbox it).
 */
public class SearchResult {

    private List<SearchItem> items = new ArrayList<>();
    private Long searchId = 0L;
    private Long page = 0L;
    private String searchText;
    private boolean online;

    public SearchResult() {
    }

    public List<SearchItem> getItems() {
        return items;
    }

    public void setItems(List<SearchItem> items) {
        this.items = items;
    }

    public Long getSearchId() {
        return searchId;
    }

    public void setSearchId(Long searchId) {
        this.searchId = searchId;
    }

    public void setPage(Long page) {
        this.page = page;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
