/*
 * Feeds a RecyclerView with practices (or users to choose), plus one trailing invite row in every
 * layout except LIST_MY_PRACTICE. The Layout passed to the constructor fixes layout_id once, and
 * layout_id then decides the item count, the view type and how each row is bound. getItemViewType
 * maps a position to a PracticeAdapterItemType ordinal, onCreateViewHolder inflates the matching
 * holder for that ordinal, and onBindViewHolder casts the holder by position and fills it. A
 * practice whose id and facility id are both -1 is shown as an empty-state message rather than a
 * practice row.
 */
package com.cyletix.vula.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.EmptyItemModel;
import com.cyletix.vula.model.NewItemModel;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.GlideApp;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.widget.BaseVulaRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PracticesAdapter extends BaseVulaAdapter {

    /**
     * Row layout for practice items, chosen from Layout in the constructor; the settings layout
     * (LIST_MY_PRACTICE) is the one case with no trailing invite row.
     */
    private final int layout_id;
    private Context context;
    private OnRecyclerviewItemClickListener onItemClickListener;
    /**
     * Adapter-owned list; constructors and addItems copy entries into it instead of keeping the
     * caller's list.
     */
    private List<Practice> practices = new ArrayList<>();
    /**
     * When true, the "show full team" link is hidden on every practice row.
     */
    private boolean showingNationalServices = false;

    public enum Layout {
        CHOOSE_PRACTICE, LIST_MY_PRACTICE, CHOOSE_USER
    }

    public enum PracticeAdapterItemType {
        PRACTICE_ITEM, NEW_ITEM, EMPTY_ITEM
    }

    /**
     * Delegates to the Layout constructor with CHOOSE_PRACTICE, so rows use item_practice_on_call.
     */
    public PracticesAdapter(Context context, List<Practice> practices, OnRecyclerviewItemClickListener onItemClickListener, boolean showMyPractices) {
        this(context, practices, onItemClickListener, Layout.CHOOSE_PRACTICE);
    }

    public PracticesAdapter(final Context context, final List<Practice> practices, final OnRecyclerviewItemClickListener onItemClickListener, final String searchQuery, final Layout layout) {
        this(context, practices, onItemClickListener, layout);
        this.searchQuery = searchQuery;
    }

    public PracticesAdapter(final Context context, final List<Practice> practices, final OnRecyclerviewItemClickListener onItemClickListener, final String searchQuery, final boolean showingNationalServices) {
        this(context, practices, onItemClickListener, false);
        this.searchQuery = searchQuery;
        this.showingNationalServices = showingNationalServices;
    }

    /**
     * Practices and the listener are set here, but searchQuery and showingNationalServices keep
     * their defaults unless a delegating constructor sets them afterwards.
     */
    public PracticesAdapter(final Context context, final List<Practice> practices, final OnRecyclerviewItemClickListener onItemClickListener, final Layout layout) {
        this.context = context;
        if(practices != null) {
            this.practices.addAll(practices);
        }

        this.onItemClickListener = onItemClickListener;
        switch (layout){
            case LIST_MY_PRACTICE:
                layout_id = R.layout.item_practice_on_call_settings;
                break;
            case CHOOSE_PRACTICE:
                layout_id = R.layout.item_practice_on_call;
                break;
            case CHOOSE_USER:
                layout_id = R.layout.item_select_user;
                break;
                default: layout_id = R.layout.item_practice_on_call;
        }
    }

    /**
     * With replace false the new items are appended after the existing ones; a null list still
     * updates the query and refreshes all rows.
     */
    public void addItems(final List<Practice> items, final boolean replace, final String searchQuery) {
        if (replace) {
            practices.clear();
        }
        if(items != null) {
            practices.addAll(items);
        }
        this.searchQuery = searchQuery;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The settings layout shows exactly one row per practice; every other layout adds one row
        // at the end, e.g. 3 practices give a count of 4.
        if (layout_id == R.layout.item_practice_on_call_settings) {
            return practices != null ? practices.size() : 0;
        } else {
            return practices == null ? 1 : (practices.size() + 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (practices == null) {
            return layout_id == R.layout.item_practice_on_call_settings ? PracticeAdapterItemType.PRACTICE_ITEM.ordinal() : PracticeAdapterItemType.NEW_ITEM.ordinal();
        } else if (position == practices.size()) {
            return PracticeAdapterItemType.NEW_ITEM.ordinal();
        } else {
            Practice p = practices.get(position);
            // A practice with neither id nor facility id is an empty-state placeholder
            return p == null ? PracticeAdapterItemType.PRACTICE_ITEM.ordinal() : ((p.getId() == -1 && p.getFacilityId() == -1) ? PracticeAdapterItemType.EMPTY_ITEM.ordinal() : PracticeAdapterItemType.PRACTICE_ITEM.ordinal());
        }
    }

    /**
     * Which branch runs must agree with the view type chosen for the position, since each branch
     * casts the holder to the class onCreateViewHolder made for that type.
     */
    @Override
    public void onBindViewHolder(final BaseVulaRecyclerViewHolder holder, final int position) {
        holder.setTag(position);
        if (position < practices.size()) {
            // In the settings layout every row is a practice row, and a null practice is shown
            // with the "no practice name" text.
            if (layout_id == R.layout.item_practice_on_call_settings && holder instanceof OnCallPracticeViewHolder) {
                ((OnCallPracticeViewHolder) holder).showMyPractices(practices.get(position));
            } else {
                Practice p = practices.get(position);
                // Same -1/-1 test as getItemViewType, so this position was given an EmptyItemView
                // and the practice name is shown as the message.
                if (p != null && p.getId() == -1 && p.getFacilityId() == -1) {
                    ((EmptyItemView) holder).setDetails(new EmptyItemModel(p.getPracticeName()));
                } else {
                    ((OnCallPracticeViewHolder) holder).showReferralPractices(practices.get(position));

                }
            }
        } else if (layout_id == R.layout.item_select_user) {
            ((NewItemView) holder).setDetails(true, new NewItemModel(R.string.new_user_invite_message, R.string.new_user_invite_link, R.string.new_user_email_subject, R.string.new_user_email_text));
        } else {
            ((NewItemView) holder).setDetails(false, new NewItemModel(R.string.new_practice_invite_message, R.string.new_practice_invite_link, R.string.new_practice_email_subject, R.string.new_practice_email_text));
        }
    }

    @Override
    public BaseVulaRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The PRACTICE_ITEM holder inflates layout_id, so one holder class serves all three Layout
        // choices; views missing from a layout come back null and are skipped during binding.
        if (viewType == PracticeAdapterItemType.PRACTICE_ITEM.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layout_id, parent, false);
            return new OnCallPracticeViewHolder(view,onItemClickListener);
        } else if (viewType == PracticeAdapterItemType.NEW_ITEM.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_new_item, parent, false);
            return new NewItemView(view);
        } else if (viewType == PracticeAdapterItemType.EMPTY_ITEM.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_item, parent, false);
            return new EmptyItemView(view);
        }
        return null;
    }

    /**
     * Trailing invite row; clicking the link either shares the app or starts an email with the
     * subject and text stored by setDetails.
     */
    private class NewItemView extends BaseVulaRecyclerViewHolder implements View.OnClickListener {
        private TextView messageView;
        private TextView linkView;
        private String emailSubject;
        private String emailText;
        private boolean shareVulaInstead;

        public NewItemView(View view) {
            super(view);
            messageView = (TextView) view.findViewById(R.id.tv_message);
            linkView = (TextView) view.findViewById(R.id.tv_link);
            linkView.setOnClickListener(this);
            shareVulaInstead = false;
        }

        /**
         * The model carries string resource ids, as passed in onBindViewHolder; the flag selects
         * sharing over email when the link is clicked.
         */
        public void setDetails(boolean shareVulaInstead, NewItemModel newItemModel) {
            messageView.setText(newItemModel.getMessage());
            linkView.setText(newItemModel.getLinkText());
            emailSubject = newItemModel.getEmailSubject();
            emailText = newItemModel.getEmailText();
            this.shareVulaInstead = shareVulaInstead;
        }

        @Override
        public void onClick(View v) {
            if (shareVulaInstead) {
                VulaUtils.shareVula(context);
            } else {
                VulaUtils.sendEmail(context, emailSubject, emailText);
            }
        }
    }

    private class EmptyItemView extends BaseVulaRecyclerViewHolder {

        private TextView messageView;

        public EmptyItemView(View view) {
            super(view);
            messageView = (TextView) view.findViewById(R.id.tv_message);
        }

        public void setDetails(EmptyItemModel emptyItemModel) {
            messageView.setText(emptyItemModel.getMessage());
        }
    }

    /**
     * Practice row holder; it reports clicks to the listener with a code telling whether the whole
     * row or the full-team link was pressed.
     */
    public class OnCallPracticeViewHolder extends BaseVulaRecyclerViewHolder implements View.OnClickListener {
        private ImageView imgOnCallUser, imgOnCallIndicator;
        private TextView tvPracticeName, tvOnCallName, tvFacilityName, tvOnCallStatus, tvUserTypeName, tvShowFullTeam;
        private View itemView;
        private OnRecyclerviewItemClickListener onItemClickListener;


        OnCallPracticeViewHolder(final View v, final OnRecyclerviewItemClickListener onItemClickListener) {
            super(v);
            this.itemView = v;
            imgOnCallUser = (ImageView) v.findViewById(R.id.img_on_call_user);
            imgOnCallIndicator = (ImageView) v.findViewById(R.id.img_on_call_indicator);
            tvPracticeName = (TextView) v.findViewById(R.id.tv_practice_name);
            tvOnCallName = (TextView) v.findViewById(R.id.tv_on_call_name);
            tvFacilityName = (TextView) v.findViewById(R.id.tv_facility_name_name);
            tvOnCallStatus = (TextView) v.findViewById(R.id.tv_on_call_status);
            tvUserTypeName = (TextView) v.findViewById(R.id.tv_user_type_name);
            tvShowFullTeam = (TextView) v.findViewById(R.id.tv_show_full_team);
            this.onItemClickListener = onItemClickListener;
            v.setOnClickListener(this);
            if (tvShowFullTeam != null) {
                tvShowFullTeam.setOnClickListener(this);
            }
        }

        /**
         * The third argument is 1 for the "show full team" link and 0 for a click anywhere else on
         * the row, with the current adapter position.
         */
        @Override
        public void onClick(View view) {
            if (view == tvShowFullTeam) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, getAdapterPosition(), 1);
                }
            } else {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, getAdapterPosition(), 0);
                }
            }

        }

        /**
         * Binds the settings row: for a null practice the status is hidden and the placeholder
         * name is shown.
         */
        public void showMyPractices(final Practice practice) {
            if (practice == null) {
                tvOnCallStatus.setVisibility(View.GONE);
                tvPracticeName.setText(R.string.settings_no_practice_name);
                return;
            }
            tvOnCallStatus.setVisibility(View.VISIBLE);
            if(practice.isService()){
                tvOnCallStatus.setText(context.getString(R.string.status_button_assigned));
            }else {
                final User assignedUser = practice.getDisplayUser();
                // With no display user the status falls back to "off_duty", so only a user whose
                // status is exactly "on_call" gets the on-call label.
                String userStatus = assignedUser != null ? assignedUser.getStatus() : "off_duty";
                tvOnCallStatus.setText(context.getString("on_call".equals(userStatus) ? R.string.status_button_on_call : R.string.status_button_off_duty));
            }
            tvPracticeName.setText(practice.getName());
        }

        /**
         * Binds a row in the choose-practice or choose-user list: display user picture, name with
         * an optional coloured on-call suffix, practice and facility name, each with the search
         * query applied.
         */
        public void showReferralPractices(final Practice practice) {

            if (practice == null) {
                return;
            }
            if(practice.isService()){
                // For services the display user is replaced on the Practice object itself by its
                // user, so the change persists beyond this bind.
                practice.setDisplayUser(practice.getUser());
            }
            if (tvShowFullTeam != null) {
                if(practice.isService() ||showingNationalServices){
                    tvShowFullTeam.setVisibility(View.GONE);
                }
                else {
                    tvShowFullTeam.setVisibility(View.VISIBLE);
                }
            }
            if (practice.getDisplayUser() != null) {
                // Without a picture URL any pending image load on the recycled view is cleared
                // first, so an earlier row's picture cannot replace the placeholder.
                if (practice.getDisplayUser().getPictureUrl() != null) {
                    VulaUtils.loadImageWithFallback(context, practice.getDisplayUser().getPictureUrl(), null, R.drawable.ic_user_placeholder, imgOnCallUser, 70);
                } else {
                    GlideApp.with(context).clear(imgOnCallUser);
                    imgOnCallUser.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_user_placeholder));
                }
                if (tvUserTypeName != null) {
                    tvUserTypeName.setText(practice.getDisplayUser().getUserTypeName());
                }
                tvOnCallName.setVisibility(View.VISIBLE);
                tvOnCallName.setText(highlightSearchedText(context, practice.getDisplayUser().getName(), searchQuery));

                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(highlightSearchedText(context, practice.getDisplayUser().getName(), searchQuery));
                // Services get the status "neither", which never equals "on_call", so they get
                // neither the suffix nor the indicator.
                String status = practice.isService() ? "neither" : practice.getDisplayUser().getStatus();

                int onCallColor = VulaApplication.getContext().getResources().getColor(R.color.vula_orange);
                final ForegroundColorSpan fcsBlue = new ForegroundColorSpan(onCallColor);

                if (status != null && status.equals("on_call")) {
                    // The span covers only the appended suffix: for the name "Ann" start is 3 and
                    // end is 13, since " | On call" has 10 characters.
                    int start = sb.length();
                    // Spaces become non-breaking spaces so the suffix wraps as one unit instead of
                    // splitting across lines.
                    sb.append(" | On call".replace(' ', '\u00A0'));
                    int end = sb.length();
                    sb.setSpan(fcsBlue, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvOnCallName.setText(sb);
                imgOnCallIndicator.setVisibility(status == null || !status.equals("on_call") ? View.GONE : View.VISIBLE);
            } else {
                // With no display user the row shows only the practice and facility, with the
                // on-call doctor icon as the image.
                imgOnCallIndicator.setVisibility(View.GONE);
                if (tvOnCallStatus != null) {
                    tvOnCallStatus.setVisibility(View.GONE);
                }
                tvOnCallName.setVisibility(View.GONE);
                imgOnCallUser.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doctor_on_call));
            }
            if (tvPracticeName != null) {
                tvPracticeName.setText(highlightSearchedText(context, practice.getName(), searchQuery));
            }
            if (tvFacilityName != null) {
                tvFacilityName.setText(highlightSearchedText(context, practice.getFacilityName(), searchQuery));
            }
        }
    }
}
