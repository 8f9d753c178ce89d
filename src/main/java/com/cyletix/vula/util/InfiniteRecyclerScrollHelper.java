package com.cyletix.vula.util;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Helper for loading items in a RecyclerView via an infinite scroll pattern.
 * items are added to the end of the RecyclerView using the loadMoreItems method once the user has
 * scrolled down a pre-defined amount.
 */
public abstract class InfiniteRecyclerScrollHelper extends RecyclerView.OnScrollListener
{
    int mVisibleItemCount;
    int mTotalItemCount;
    int mFirstVisibleItem;
    /**
     * Starts true, so the first load is not requested until the item count exceeds mPreviousTotal
     * (0), meaning the first page has arrived.
     */
    private boolean mIsLoading = true;
    int mPreviousTotal = 0;
    int mCurrentPage = 1;
    int mVisibleThreshold = 2;
    int mTotalPageSize = -1;
    private InfiniteRecyclerLinearLayoutManager mLinearLayoutManager;
    private boolean onScrollOnly = false;

    public InfiniteRecyclerScrollHelper(InfiniteRecyclerLinearLayoutManager linearLayoutManager)
    {
        // Checks only on scroll events by default. handleLayoutChanges adds checks after layout
        // passes later.
        this(linearLayoutManager, true);
    }

    public InfiniteRecyclerScrollHelper(InfiniteRecyclerLinearLayoutManager linearLayoutManager, boolean onScrollOnly)
    {
        mLinearLayoutManager = linearLayoutManager;
        this.onScrollOnly = onScrollOnly;
        if (!onScrollOnly) {
            addLayoutChangeHandler();
        }
    }

    private void addLayoutChangeHandler() {

        // Overwrites any listener already set on the layout manager.
        mLinearLayoutManager.setOnLayoutCompletedListener(new InfiniteRecyclerLinearLayoutManager.LayoutCompleteListener() {
            @Override
            public void onLayoutCompleted() {
                checkIfMoreItemsAreNeeded();
            }
        });
    }

    /**
     * Lets the helper determine if more items should be loaded without
     * a scroll event having been fired.
     */
    public void checkIfMoreItemsAreNeeded() {
        // A dy of 1 makes the downward-scroll branch run. The view argument is null, so onScrolled
        // must never use recyclerView.
        onScrolled(null, 0, 1);
    }

    public int getCurrentPage()
    {
        return mCurrentPage;
    }

    public void handleLayoutChanges() {

        if (onScrollOnly) {
            onScrollOnly = false;
            addLayoutChangeHandler();
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
        //scrolling has become idle
        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
            checkIfMoreItemsAreNeeded();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        //ignore if user is scrolling up
        if(dy > 0)
        {
            mVisibleItemCount = mLinearLayoutManager.getChildCount();
            mTotalItemCount = mLinearLayoutManager.getItemCount();
            mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

            //listview is still loading
            if (mIsLoading)
            {
                //new items have been added, so it's no longer loading
                if (mTotalItemCount > mPreviousTotal)
                {
                    mIsLoading = false;
                    //record the new size for comparison
                    mPreviousTotal = mTotalItemCount;
                }
            }

            //Still not loading and reached the bottom
            if (!mIsLoading && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + mVisibleThreshold) )
            {
                //if total page size is on, make sure the page is not over size
                if (mTotalPageSize != -1 && mCurrentPage + 1 > mTotalPageSize) {
                    return;
                }

                // mCurrentPage is not advanced here. The subclass must call setCurrentPage, or the
                // same page is requested again.
                mIsLoading = true;
                loadMoreItems(mCurrentPage + 1);
            }
        }
    }

    /**
     * mPreviousTotal is kept, so loading clears only when the item count exceeds the last recorded
     * total or setLoading(false) is called.
     */
    public void reset()
    {
        mIsLoading = true;
        mCurrentPage = 1;
        mTotalPageSize = -1;
    }

    public void setCurrentPage(int p)
    {
        mCurrentPage = p;
    }

    public void setLoading(boolean loading) {

        mIsLoading = loading;
    }

    public void setTotalPageSize(int ts)
    {
        mTotalPageSize = ts;
    }

    /**
     * Called when more items need to be added to the RecyclerView.
     */
    public abstract void loadMoreItems(int page);
}
