/*
 * Holds one page of article records along with paging figures: which page this is, how many items
 * a page holds, and the overall item and page totals. Nothing here checks that the figures agree
 * with each other or with Items.
 */
package com.nortetec.worldscreen.phone.engine.res;

import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;

import java.util.ArrayList;

public class GetArticlesResBody {
    public int CurrentPage;
    public String Context;
    /**
     * May be null when never set; getItems returns this same list, not a copy.
     */
    public ArrayList<ArticleDbWarpper> Items;
    public int ItemsPerPage;
    public int TotalItems;
    /**
     * Stored as given, not computed from TotalItems and ItemsPerPage.
     */
    public int TotalPages;
    
    public int getCurrentPage() {
        return CurrentPage;
    }
    public void setCurrentPage(int currentPage) {
        CurrentPage = currentPage;
    }
    public String getContext() {
        return Context;
    }
    public void setContext(String context) {
        Context = context;
    }
    public ArrayList<ArticleDbWarpper> getItems() {
        return Items;
    }
    public void setItems(ArrayList<ArticleDbWarpper> items) {
        Items = items;
    }
    public int getItemsPerPage() {
        return ItemsPerPage;
    }
    public void setItemsPerPage(int itemsPerPage) {
        ItemsPerPage = itemsPerPage;
    }
    public int getTotalItems() {
        return TotalItems;
    }
    public void setTotalItems(int totalItems) {
        TotalItems = totalItems;
    }
    public int getTotalPages() {
        return TotalPages;
    }
    public void setTotalPages(int totalPages) {
        TotalPages = totalPages;
    }
    @Override
    public String toString() {
        // Uses the label GetChoiceArticleResBody and prints the whole Items list through each
        // element's toString.
        return "GetChoiceArticleResBody [CurrentPage=" + CurrentPage
                + ", Context=" + Context + ", Items=" + Items
                + ", ItemsPerPage=" + ItemsPerPage + ", TotalItems="
                + TotalItems + ", TotalPages=" + TotalPages + "]";
    }
    
}
