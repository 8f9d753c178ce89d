/*
 * Backs a RecyclerView list of facility rows, each built from a BaseVulaModel. getItemViewType
 * picks a row kind from the model's class and the adapter's mode, using the enum's ordinals as
 * view type ids. onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it
 * from baseVulaModels. In REGISTER mode one extra row after the models invites the user to add a
 * facility and is filled from registrationModel. A loading spinner row records its position when
 * bound so that setLoading can redraw only that row, while addItems replaces or extends the list
 * and redraws everything.
 */
package com.cyletix.vula.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.EmptyItemModel;
import com.cyletix.vula.model.NewItemModel;
import com.cyletix.vula.model.SpinnerModel;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.widget.BaseVulaRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchItemAdapter extends BaseVulaAdapter
{
    /**
     * Passed to the click listener by rows that have no list position;
     * SectionedRecyclerViewAdapterHelper also returns it for header positions.
     */
    public final static int INVALID_POSITION = -1;
    private List<BaseVulaModel> baseVulaModels = new ArrayList<BaseVulaModel>();
    /**
     * Supplies the message and link text for the trailing REGISTER row; NEW_ITEM rows carry their
     * own NewItemModel inside the list instead.
     */
    private NewItemModel registrationModel = null;
    private Context mContext;
    private OnRecyclerviewItemClickListener mOnItemClickListener;
    /**
     * Mode of the whole list, fixed at construction: it decides whether the trailing register row
     * exists and how facility rows are coloured and decorated.
     */
    private ReferralItemViewType mReferralItemViewType;
    /**
     * Spinner visibility, applied each time the spinner row is bound, so a value set before that
     * row exists still shows once it appears.
     */
    private boolean loading = false;
    /**
     * Adapter position of the spinner row at its last bind, or -1 until one has been bound;
     * setLoading only redraws a row once this is set.
     */
    private int spinnerIndex = -1;

    /**
     * Replaces the rows when removeExisting is true and appends otherwise; a null list adds
     * nothing but still updates the query and redraws, so highlighting on old rows follows the new
     * query too.
     */
    public void addItems(List<BaseVulaModel> newBaseVulaModels, boolean removeExisting, String searchQuery)
    {
        if (removeExisting)
        {
            baseVulaModels.clear();
        }

        if (newBaseVulaModels != null)
        {
            baseVulaModels.addAll(newBaseVulaModels);
        }

        this.searchQuery = searchQuery;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        if (baseVulaModels == null)
        {
            return 0;
        }

        int count = 0;

        // The register row is extra, so 3 models in REGISTER mode give a count of 4, and position
        // 3 is that row.
        if (mReferralItemViewType == ReferralItemViewType.REGISTER)
        {
            count ++;
        }

        count += baseVulaModels.size();

        return count;
    }

    @Override public int getItemViewType(int position)
    {
        // Checked first: in REGISTER mode any position at or past the end of the models is the
        // trailing register row, whatever kind of models come before it.
        if (mReferralItemViewType == ReferralItemViewType.REGISTER &&
                position >= baseVulaModels.size())
        {
            return ReferralItemViewType.REGISTER.ordinal();
        }
        else if (position < baseVulaModels.size() &&
                baseVulaModels.get(position) instanceof NewItemModel)
        {
            return ReferralItemViewType.NEW_ITEM.ordinal();
        }
        else if (position < baseVulaModels.size() &&
                baseVulaModels.get(position) instanceof EmptyItemModel)
        {
            return ReferralItemViewType.EMPTY_ITEM.ordinal();
        }
        else if (position < baseVulaModels.size() &&
                baseVulaModels.get(position) instanceof SpinnerModel)
        {
            // A SpinnerModel reuses the SEARCH_FACILITIES id, which onCreateViewHolder turns into
            // the loading spinner row rather than a facility row.
            return ReferralItemViewType.SEARCH_FACILITIES.ordinal();
        }

        // Plain facility models fall through to the base class; onCreateViewHolder builds a
        // FacilityViewHolder for any id it does not match.
        return super.getItemViewType(position);
    }

    /**
     * The ordinals act as view type ids in getItemViewType and onCreateViewHolder, so reordering
     * the constants changes the ids both use; SectionedRecyclerViewAdapterHelper shifts them up by
     * one when wrapping this adapter.
     */
    public enum ReferralItemViewType
    {
        RECENT_FACILITIES, SEARCH_FACILITIES, REGISTER, UPDATE_PROFILE, NEW_ITEM, EMPTY_ITEM
    }


    /**
     * Initialise SearchItemAdapter with a default registration model inviting the user to add a new facility.
     *
     * @param models The models to initialize the adapter with.
     */
    public SearchItemAdapter(Context context, List<BaseVulaModel> models, ReferralItemViewType referralItemViewType,
                             OnRecyclerviewItemClickListener onRecyclerviewItemClickListener, String searchQuery)
    {
        this(context, models, referralItemViewType, onRecyclerviewItemClickListener, searchQuery,
                new NewItemModel(R.string.new_facility_invite_message,R.string.new_facility_invite_link,R.string.new_facility_email_subject,R.string.new_facility_email_text));
    }
    /**
     * Initialise SearchItemAdapter.
     *
     * @param models The models to initialize the adapter with.
     */
    public SearchItemAdapter(Context context, List<? extends BaseVulaModel> models, ReferralItemViewType referralItemViewType,
                             OnRecyclerviewItemClickListener onRecyclerviewItemClickListener, String searchQuery, NewItemModel regModel)
    {
        mContext = context;

        if (models != null)
        {
            // The models are copied into this adapter's own list, so later changes to the caller's
            // list are not seen; addItems is the way to change rows.
            baseVulaModels.addAll(models);
        }

        mReferralItemViewType = referralItemViewType;
        mOnItemClickListener = onRecyclerviewItemClickListener;
        registrationModel = regModel;
        // searchQuery belongs to the base adapter and drives the highlighting in
        // setFacilityDetails.
        this.searchQuery = searchQuery;
    }

    /**
     * View holder for a facility list item, forwarding clicks to the item click listener.
     */
    public class FacilityViewHolder extends BaseVulaRecyclerViewHolder implements View.OnClickListener
    {
        private ImageView imgFacilityIcon;
        private TextView txtFacilityName;
        private ImageView imgArrow;
        private View divider;
        /**
         * Handed in by onCreateViewHolder when the holder is built, not read from the adapter at
         * click time.
         */
        private OnRecyclerviewItemClickListener mOnItemClickListener;
        private View layout;

        @Override
        public void onClick(View v)
        {
            if (mOnItemClickListener != null)
            {
                // getAdapterPosition counts in whichever adapter the RecyclerView holds, so under
                // SectionedRecyclerViewAdapterHelper it includes section headers.
                mOnItemClickListener.onItemClick(v, getAdapterPosition(), 0);
            }
        }

        FacilityViewHolder(View view, OnRecyclerviewItemClickListener viewListener)
        {
            super(view);
            imgFacilityIcon = (ImageView) view.findViewById(R.id.img_facility_icon);
            txtFacilityName = (TextView) view.findViewById(R.id.text_facility_name);
            // Register-mode lists hide the facility icon; this is set once per holder, so it
            // assumes the mode does not change after holders exist.
            imgFacilityIcon.setVisibility(mReferralItemViewType == ReferralItemViewType.REGISTER ?
                    View.GONE : View.VISIBLE);
            imgArrow = (ImageView) view.findViewById(R.id.img_facility_arrow);
            divider = view.findViewById(R.id.view_divider);
            mOnItemClickListener = viewListener;
            layout = view;
            view.setOnClickListener(this);
        }

        void setBackgroundColor(int backgroundColor)
        {
            layout.setBackgroundColor(backgroundColor);
        }

        void setFacilityDetails(int facilityIcon, int textColor, String facilityName, boolean showArrow, boolean showDivider)
        {
            imgFacilityIcon.setImageResource(facilityIcon);
            // The name passes through the base adapter's highlightSearchedText with the current
            // searchQuery before it is shown.
            txtFacilityName.setText(highlightSearchedText(mContext, facilityName, searchQuery));
            txtFacilityName.setTextColor(textColor);
            imgArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
            divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }
    }

    @Override public void onBindViewHolder(BaseVulaRecyclerViewHolder holder, int position)
    {
        // Tags the position this adapter was asked to bind; when wrapped, that is the base
        // position, not the on-screen one.
        holder.setTag(position);
        if (holder instanceof FacilityViewHolder)
        {
            // The mode sets the look of every facility row: RECENT_FACILITIES gives a history
            // icon, white text and no arrow or divider; REGISTER gives black text with a divider;
            // every other mode gives black text with an arrow.
            int facilityIcon = mReferralItemViewType == ReferralItemViewType.RECENT_FACILITIES ?
                    R.drawable.ic_history_white : R.drawable.ic_hospital;

            boolean showArrow = false;
            boolean showDivider = false;
            int colorId = android.R.color.black;

            if (mReferralItemViewType == ReferralItemViewType.RECENT_FACILITIES)
            {
                colorId = android.R.color.white;
            }
            else if (mReferralItemViewType == ReferralItemViewType.REGISTER)
            {
                showDivider = true;
            }
            else
            {
                showArrow = true;
            }

            // colorId is a colour resource id; it is turned into an actual colour here.
            int textColor = mContext.getResources().getColor(colorId);

            // Facility holders bound past the end of the models skip the update and keep whatever
            // they last showed.
            if (position < baseVulaModels.size())
            {
                ((FacilityViewHolder) holder)
                        .setFacilityDetails(facilityIcon, textColor, baseVulaModels.get(position).getDisplayName(), showArrow, showDivider);

                // Only search and recent lists set a background; rows in other modes keep the
                // layout's own background.
                if (mReferralItemViewType == ReferralItemViewType.SEARCH_FACILITIES)
                {
                    ((FacilityViewHolder) holder)
                            .setBackgroundColor(mContext.getResources().getColor(R.color.background_white));
                }
                else if (mReferralItemViewType == ReferralItemViewType.RECENT_FACILITIES)
                {
                    // The preference holds a colour resource id, which is resolved to a colour on
                    // the next line.
                    int backgroundColor = VulaPreferences.getCurrentThemeBackgroundColour(mContext);
                    ((FacilityViewHolder) holder)
                            .setBackgroundColor(mContext.getResources().getColor(backgroundColor));
                }
            }
        }
        else if (holder instanceof LoadingSpinnerView)
        {
            ((LoadingSpinnerView) holder).setVisible(loading);
            // Records where the spinner sits so setLoading can later refresh only this row.
            spinnerIndex = position;
        }
        else if (holder instanceof NewItemView)
        {
            // The casts here and in the EMPTY_ITEM branch rely on getItemViewType choosing those
            // types only for NewItemModel and EmptyItemModel entries.
            if (position < baseVulaModels.size())
            {
                ((NewItemView) holder).setDetails((NewItemModel) baseVulaModels.get(position));
            }
        }
        else if (holder instanceof EmptyItemView)
        {
            if (position < baseVulaModels.size())
            {
                ((EmptyItemView) holder).setDetails((EmptyItemModel) baseVulaModels.get(position));
            }
        }
        else
        {
            ((NoReferralItemView) holder).setNoDetails(registrationModel);
        }
    }

    @Override
    public BaseVulaRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Register and new-item rows inflate the same layout but behave differently: the register
        // row reports clicks to the listener, while the new-item row opens an email.
        if (viewType == ReferralItemViewType.REGISTER.ordinal())
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_new_item, parent, false);
            return new NoReferralItemView(view);
        }
        else if (viewType == ReferralItemViewType.SEARCH_FACILITIES.ordinal())
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            return new LoadingSpinnerView(view);
        }
        else if (viewType == ReferralItemViewType.NEW_ITEM.ordinal())
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_new_item, parent, false);
            return new NewItemView(view);
        }
        else if (viewType == ReferralItemViewType.EMPTY_ITEM.ordinal())
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_item, parent, false);
            return new EmptyItemView(view);
        }

        // Every other id, including RECENT_FACILITIES, UPDATE_PROFILE and the base class default,
        // becomes a facility row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_facility, parent, false);
        return new FacilityViewHolder(view, mOnItemClickListener);
    }

    /**
     * Trailing REGISTER row; both the link and the whole row are clickable and report position -1,
     * so the listener can tell it apart from a facility.
     */
    private class NoReferralItemView extends BaseVulaRecyclerViewHolder implements View.OnClickListener
    {
        private TextView textView;
        private TextView linkView;

        public NoReferralItemView(View view)
        {
            super(view);
            textView = (TextView) view.findViewById(R.id.tv_message);
            linkView = (TextView) view.findViewById(R.id.tv_link);
            linkView.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override public void onClick(View v)
        {
            if (mOnItemClickListener != null)
            {
                mOnItemClickListener.onItemClick(v, -1, 0);
            }
        }

        public void setNoDetails(NewItemModel regModel)
        {
            textView.setText(regModel.getMessage());
            linkView.setText(regModel.getLinkText());
        }
    }

    /**
     * Row for a NewItemModel in the list; only the link reacts, opening an email with the subject
     * and text stored by the latest setDetails, since holders are reused across positions.
     */
    private class NewItemView extends BaseVulaRecyclerViewHolder implements View.OnClickListener
    {
        private TextView messageView;
        private TextView linkView;
        private String emailSubject;
        private String emailText;

        public NewItemView(View view)
        {
            super(view);
            messageView = (TextView) view.findViewById(R.id.tv_message);
            linkView = (TextView) view.findViewById(R.id.tv_link);
            linkView.setOnClickListener(this);
        }

        @Override public void onClick(View v)
        {
            VulaUtils.sendEmail(mContext, emailSubject, emailText);
        }

        public void setDetails(NewItemModel regModel)
        {
            messageView.setText(regModel.getMessage());
            linkView.setText(regModel.getLinkText());
            emailSubject = regModel.getEmailSubject();
            emailText = regModel.getEmailText();
        }
    }

    /**
     * Shows only the model's message and takes no clicks.
     */
    private class EmptyItemView extends BaseVulaRecyclerViewHolder
    {
        private TextView messageView;

        public EmptyItemView(View view)
        {
            super(view);
            messageView = (TextView) view.findViewById(R.id.tv_message);
        }

        public void setDetails(EmptyItemModel regModel)
        {
            messageView.setText(regModel.getMessage());
        }
    }

    /**
     * Bound for SpinnerModel rows; setVisible shows or hides the progress bar while the row itself
     * stays in the list.
     */
    private class LoadingSpinnerView extends BaseVulaRecyclerViewHolder implements View.OnClickListener
    {

        ProgressBar progressBar;

        public LoadingSpinnerView(View view)
        {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.spinner);
        }

        @Override
        public void onClick(View v)
        {
            if (mOnItemClickListener != null)
            {
                mOnItemClickListener.onItemClick(v, INVALID_POSITION, 0);
            }
        }

        public void setVisible(boolean isVisible)
        {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Does nothing when the state is unchanged; otherwise it stores the state and, if the spinner
     * has been bound, redraws it at the recorded position. Under
     * SectionedRecyclerViewAdapterHelper this change passes through its observer, which maps the
     * position past the headers.
     */
    public void setLoading(boolean isLoading)
    {
        if(isLoading != loading)
        {
            loading = isLoading;
            if(spinnerIndex >= 0)
            {
                notifyItemChanged(spinnerIndex);
            }
        }
    }
}
