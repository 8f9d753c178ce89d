/*
 * Wraps another BaseVulaAdapter and inserts a header row before each section, translating between
 * base positions and on-screen positions. setSections sorts the sections by the base position
 * where each begins and stores them in a SparseArray keyed by their on-screen position.
 * positionToSectionedPosition and sectionedPositionToPosition count headers to convert between the
 * two. Ordinary rows are delegated to the base adapter for ids, view types, creation and binding,
 * with view types shifted by one so 0 stays free for headers. A header whose section has no rows
 * also shows an empty-state view, chosen by getEmptyState from network availability, the search
 * flag and the section's own list of states.
 */
package com.cyletix.vula.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.util.EmptyState;
import com.cyletix.vula.views.EmptyStateView;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.widget.BaseVulaRecyclerViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SectionedRecyclerViewAdapterHelper extends BaseVulaAdapter
{
    //The default state when there is no internet connection
    private static final int NO_INTERNET_STATE_POSITION = 0;
    //Most cases the internet is availbale but not data
    private static final int INTERNET_AVAILABLE_NO_DATA_STATE_POSITION = 1;
    //When network is availble but the specific search did not return specific data
    private static final int INTERNET_AVAILABLE_NO_SEARCHED_DATA_STATE_POSITION = 2;
    //The callee has the ability to create its own an emptyState based on its specific requirements
    private static final int CUSTOM_STATE_POSITION = 3;

    private LayoutInflater mLayoutInflater;
    /**
     * The wrapped adapter; its data changes reach this adapter only through the observer
     * registered in the constructor.
     */
    private BaseVulaAdapter mBaseAdapter;
    private final Context mContext;
    //The layout used for the section TextView
    private int mSectionResourceId;
    private int textResourceId;
    //Used in base adapter to register/notify adapter
    private boolean mValid = true;
    //Is the user currently searching
    private boolean isSearching;
    //Seperate sections of recycler items.
    private SparseArray<Section> mSections = new SparseArray<>();

    /**
     * Headers use view type 0; getItemViewType shifts base types up by one so they cannot collide
     * with it.
     */
    private static final int SECTION_TYPE = 0;

    public SectionedRecyclerViewAdapterHelper(Context context,
                                              int sectionResourceId, int textResourceId,
                                              BaseVulaAdapter mBaseAdapter, final boolean isSearching) {
        super();

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.mBaseAdapter = mBaseAdapter;
        mContext = context;
        // Fixed at construction; in getEmptyState it chooses between empty-state entries 1 and 2.
        this.isSearching = isSearching;

        // Forwards base changes with the start position mapped past the headers; a changed range is
        // stretched over any headers inside it. Every callback first recomputes mValid, and a change
        // of mValid is reported as a full data set change, so emptying the base adapter hides the
        // headers too.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mValid = SectionedRecyclerViewAdapterHelper.this.mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = SectionedRecyclerViewAdapterHelper.this.mBaseAdapter.getItemCount() > 0;
                int start = positionToSectionedPosition(positionStart);
                // With headers on screen at 0 and 3 (sections starting at base 0 and 2), a change
                // to base rows 1..2 maps to 2..4 and is sent as 3 rows from 2, header 3 included.
                notifyItemRangeChanged(start, positionToSectionedPosition(positionStart + itemCount - 1) - start + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                boolean wasValid = mValid;
                mValid = SectionedRecyclerViewAdapterHelper.this.mBaseAdapter.getItemCount() > 0;
                if (wasValid != mValid) {
                    notifyDataSetChanged();
                    return;
                }
                // Only the start is mapped; the count is passed unchanged and the sections' stored
                // positions are not moved here.
                notifyItemRangeInserted(positionToSectionedPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                boolean wasValid = mValid;
                mValid = SectionedRecyclerViewAdapterHelper.this.mBaseAdapter.getItemCount() > 0;
                if (wasValid != mValid) {
                    notifyDataSetChanged();
                    return;
                }
                notifyItemRangeRemoved(positionToSectionedPosition(positionStart), itemCount);
            }
        });
    }

    /**
     * Checks in order: a missing or empty list gives SUCCESS_DEFAULT, meaning no empty view; no
     * network gives entry 0; valid data gives entry 1, or entry 2 while searching; otherwise entry
     * 3 if present, else entry 1. Entries are read by index, so a non-empty list needs at least
     * two entries, and three when searching with valid data and the network up.
     */
    private EmptyState getEmptyState(Section section)
    {
        if(section.emptyStates == null || section.emptyStates.isEmpty())
        {
            return EmptyState.SUCCESS_DEFAULT;
        }
        //If there is no network connection select the first value in the emptystates arraylist
         else if (!Reachability.isNetworkAvailable())
        {
            return section.emptyStates.get(NO_INTERNET_STATE_POSITION);
        }
        //If we are not searching then set the state to indicate that
        // there is no user data and not that the search did not return any data
        else if(!isSearching && section.isDataValid())
        {
            return section.emptyStates.get(INTERNET_AVAILABLE_NO_DATA_STATE_POSITION);
        }
        //This is when the user was searching but did not have any result
        else if( isSearching && section.isDataValid)
        {
            return section.emptyStates.get(INTERNET_AVAILABLE_NO_SEARCHED_DATA_STATE_POSITION);
        }
        //Else use the default state
        else
        {
            // With four states, the network up and data not valid, entry 3 is shown; with only two
            // states the same case falls back to entry 1.
            return !section.isDataValid() && section.emptyStates.size() > CUSTOM_STATE_POSITION ?
            //The calle has defined its own predicated version of the emptyState
                    section.emptyStates.get(CUSTOM_STATE_POSITION) :
            //This is the default version
                    section.emptyStates.get(1);
        }
    }

    /**
     * Header row holding the section title and an empty-state view below it.
     */
    public class SectionViewHolder extends BaseVulaRecyclerViewHolder {

        public TextView tvTitle;
        public EmptyStateView emptyLayoutView;

        public SectionViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(
                    R.id.section_text);
            emptyLayoutView = itemView.findViewById(
                    R.id.rl_empty);
        }

        public void setInfo(String title, EmptyState emptyState, EmptyStateView.OnActionClicked onActionClicked)
        {
            tvTitle.setText(title);
            emptyLayoutView.setState(emptyState);
            // SUCCESS_DEFAULT means no empty view, so it is hidden and no action is wired.
            if(emptyState != EmptyState.SUCCESS_DEFAULT) {
                emptyLayoutView.setVisible(true);
                emptyLayoutView.setOnActionClicked(onActionClicked);
            }
            else
            {
                emptyLayoutView.setVisible(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 base rows and 2 sections give 7. mValid starts true, so headers show over
        // an empty base adapter until the base first reports a change.
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index (first header MAX_VALUE,
        // second MAX_VALUE - 1); other rows use the base id at the mapped position.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // For example, SearchItemAdapter's REGISTER type, ordinal 2, becomes 3 here;
        // onCreateViewHolder subtracts the 1 again.
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    public boolean isSectionHeaderPosition(int position) {
        // Keys in mSections are on-screen positions set by setSections.
        return mSections.get(position) != null;
    }

    /**
     * Adds one for each section starting at or before the base position. SparseArray keeps keys
     * ascending, which matches firstPosition order here, so the loop can stop at the first later
     * section. With sections at base 0 and 2, base 3 becomes 5.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * Header positions give -1; any other position loses one for each header at or before it. With
     * headers at 0 and 3, position 4 gives base 2, which maps forward to 4 again.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return SearchItemAdapter.INVALID_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    /**
     * Only SearchItemAdapter has a spinner; with any other base adapter the call does nothing.
     */
    public void setLoading(boolean isLoading)
    {
        if (mBaseAdapter instanceof SearchItemAdapter)
        {
            ((SearchItemAdapter) mBaseAdapter).setLoading(isLoading);
        }
    }

    // SetSection is called with an array of Sections
    public void setSections(Section[] sections) {
        // Sorts the caller's array in place by firstPosition, then gives each section the
        // on-screen position firstPosition plus the number of sections before it, so sections
        // starting at base 2 and 0 get headers at 0 and 3. Sections sharing a firstPosition get
        // adjacent headers. Each call rebuilds every key and redraws the whole list.
        mSections.clear();

        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            //Compare the positions so that the sections are in order
            public int compare(Section sectionA, Section sectionB) {
                // Arrays.sort on objects is stable, so sections with equal firstPosition keep the
                // caller's order.
                return (sectionA.firstPosition == sectionB.firstPosition)
                        ? 0
                        : ((sectionA.firstPosition < sectionB.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0; // offset position due to sections headings in the list
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BaseVulaRecyclerViewHolder holder, int position)
    {
        if (isSectionHeaderPosition(position))
        {
            Section section = mSections.get(position);
            // A section is empty when the next row is another header or this header is the last
            // row; only then is an empty state chosen, otherwise SUCCESS_DEFAULT hides the empty
            // view.
            boolean shouldDisplayEmpty = isSectionHeaderPosition(position + 1) || position == getItemCount() - 1;
            EmptyState state = EmptyState.SUCCESS_DEFAULT;
            if(shouldDisplayEmpty)
            {
                state = getEmptyState(section);
            }
            // Header tags hold the on-screen position, while base rows are tagged by the base
            // adapter with its own position.
            holder.setTag(position);
            ((SectionViewHolder)holder).setInfo(section.title,state, section.onActionClicked);
        }
        else
        {
            // Base rows are bound with the base position: with headers at 0 and 3, on-screen 4
            // binds base row 2.
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public BaseVulaRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int typeView)
    {

        if (typeView == SECTION_TYPE) {
            // Headers are inflated from the resource id given to the constructor.
            final View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view);
        } else {
            // Removes the one that getItemViewType added to base types.
            return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
        }
    }

    /**
     * One header: firstPosition is the base position where the section starts, and
     * sectionedPosition is its on-screen position, recomputed by every setSections call. The
     * four-argument constructor sets data as valid and startWithLoader to false. emptyStates keeps
     * the list that was passed in, indexed as getEmptyState describes.
     */
    public static class Section {
        private int firstPosition;
        private int sectionedPosition;
        private String title;
        private List<EmptyState> emptyStates = new ArrayList<>();
        private String emptyTextTitle;
        private String emptyTextBody;
        private String buttonText;
        private View.OnClickListener onEmptyActionClicked;
        private EmptyStateView.OnActionClicked onActionClicked;
        private boolean startWithLoader;
        private boolean isDataValid;

        public Section(int firstPosition, String title, List<EmptyState> emptyStates, EmptyStateView.OnActionClicked onActionClicked) {
            this(firstPosition, title, emptyStates, onActionClicked, true);
        }

        public Section(int firstPosition, String title, List<EmptyState> emptyStates, EmptyStateView.OnActionClicked onActionClicked, boolean isDataValid) {
            this(firstPosition, title, emptyStates, onActionClicked, isDataValid, false);
        }

        public Section(int firstPosition, String title, List<EmptyState> emptyStates, EmptyStateView.OnActionClicked onActionClicked, boolean isDataValid, boolean startWithLoader)
        {
            this.firstPosition = firstPosition;
            this.title = title;
            this.emptyStates = emptyStates;
            this.onActionClicked = onActionClicked;
            this.isDataValid = isDataValid;
            this.startWithLoader = startWithLoader;
        }


        public String getButtonText() {
            return buttonText;
        }

        public List<EmptyState> getEmptyStates() {
            return emptyStates;
        }

        public String getEmptyTextBody() {
            return emptyTextBody;
        }

        public String getEmptyTextTitle() {
            return emptyTextTitle;
        }

        public int getFirstPosition() {
            return firstPosition;
        }

        public EmptyStateView.OnActionClicked getOnActionClicked() {
            return onActionClicked;
        }

        public View.OnClickListener getOnEmptyActionClicked() {
            return onEmptyActionClicked;
        }

        public int getSectionedPosition() {
            return sectionedPosition;
        }

        public CharSequence getTitle() {
            return title;
        }

        public boolean isDataValid() {
            return isDataValid;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        /**
         * Read by getEmptyState the next time this header is bound.
         */
        public void setDataValid(boolean dataValid) {
            isDataValid = dataValid;
        }

        /**
         * Replaces the list that getEmptyState reads by index; the change shows at the header's
         * next bind.
         */
        public void setEmptyStates(List<EmptyState> emptyStates) {
            this.emptyStates = emptyStates;
        }

        public void setEmptyTextBody(String emptyTextBody) {
            this.emptyTextBody = emptyTextBody;
        }

        public void setEmptyTextTitle(String emptyTextTitle) {
            this.emptyTextTitle = emptyTextTitle;
        }

        /**
         * The header moves only once setSections runs again, since on-screen keys are computed
         * there.
         */
        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }

        public void setOnActionClicked(EmptyStateView.OnActionClicked onActionClicked) {
            this.onActionClicked = onActionClicked;
        }

        public void setOnEmptyActionClicked(View.OnClickListener onEmptyActionClicked) {
            this.onEmptyActionClicked = onEmptyActionClicked;
        }

        public void setSectionedPosition(int sectionedPosition) {
            this.sectionedPosition = sectionedPosition;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
