/*
 * Requests more items for an AbsListView once scrolling reaches its end, calling the Loader at
 * most once until loadDone reports the result.
 */
package it.norvevia.android.listeners;

import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

    private Loader loader;
    
    private boolean loading = false;
    /**
     * Starts false, so nothing loads until loadDone(true) is called.
     */
    private boolean moreItems;
    
    public EndlessScrollListener(Loader loader) {
        if (loader == null) throw new IllegalArgumentException("Loader must be not null");
        this.setLoader(loader);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Example: first 10, visible 5, total 15 gives 15 >= 15, so the bottom is reached.
        boolean bottomReached = (firstVisibleItem + visibleItemCount) >= totalItemCount;
        // The loading flag stops repeated scroll callbacks from firing duplicate loads.
        if (bottomReached && moreItems && (totalItemCount > 0) && !loading) {
            loading = true;
            loader.loadMore(totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }

    /**
     * Must follow every loadMore, or loading stays true and no further load fires.
     */
    public void loadDone(boolean moreElementsToLoad){
        moreItems = moreElementsToLoad;
        loading = false;
    }
    private void setLoader(Loader loader) {
        this.loader = loader;
    }

    public Loader getLoader(){
        return this.loader;
    }
    
    public interface Loader {
        
        void loadMore(int totalItemCount);
    }
}
