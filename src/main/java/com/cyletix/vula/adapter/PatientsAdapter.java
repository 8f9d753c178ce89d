/*
 * Feeds a RecyclerView of patients in which one advert row may be inserted at a fixed index read
 * from resources. While an advert tag is set, each adapter position at or after that index is
 * mapped to a patient index by subtracting one. getItemCount, getItemViewType, getItem and
 * patientIndexForPosition each apply this rule. Advert views are built lazily, cached by position
 * until resetAdverts destroys them, and placed into recycled holders on bind. A stop-interactions
 * flag disables row clicks, and clicks reach the listener with the raw adapter position.
 */
package com.cyletix.vula.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyletix.vula.R;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.util.AdvertHelper;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.widget.BaseVulaRecyclerViewHolder;
import com.cyletix.vula.widget.PatientListItem;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;
import java.util.List;

public class PatientsAdapter extends BaseVulaAdapter {

    private static final String TAG = "PatientsAdapter";
    private Context mContext;
    private List<Patient> mPatients;
    private String currentAdvertTag;
    /**
     * Keyed by adapter position, so rebinding the same position reuses its view instead of
     * creating another.
     */
    private HashMap<Integer, PublisherAdView> mAdverts;
    private int mMidAdvertPosition;
    private boolean mShowPlaceholderAdverts;
    private OnRecyclerviewItemClickListener mOnItemClickListener;
    private boolean stopUserInterations = false;

    public PatientsAdapter(Context context, List<Patient> patients, boolean showPlaceholder, String currentAdvertTag, boolean stopUserInterations) {

        mContext = context;
        mPatients = patients;
        mMidAdvertPosition = context.getResources().getInteger(R.integer.mid_advert_position);
        mAdverts = new HashMap<>();
        mShowPlaceholderAdverts = showPlaceholder;
        this.currentAdvertTag = currentAdvertTag;
        this.stopUserInterations = stopUserInterations;

    }

    /**
     * Returns the cached view for the position, or creates a hidden one using the current tag; the
     * ad size only matters on first creation.
     */
    private PublisherAdView addAdvert(AdSize adSize, Integer position) {

        if (mAdverts.get(position) != null) {

            return mAdverts.get(position);
        } else {

            PublisherAdView adView = AdvertHelper.createAdvert(mContext, null, adSize, AdvertHelper.getAdTag(currentAdvertTag));
            adView.setVisibility(View.GONE);
            mAdverts.put(position, adView);
            return adView;
        }

    }

    private PublisherAdView advertForPosition(int position) {

        return addAdvert(AdSize.SMART_BANNER, position);
    }

    public void addAllData(List<Patient> patients) {

        mPatients.addAll(patients);
    }

    public void clear() {

        mPatients.clear();
    }

    public Patient getItem(int position) {

        // With mid position 5 and a tag set, position 4 reads patient 4 and position 6 reads
        // patient 5. Position 5 also maps to patient 4, but it is typed as the advert row, so it
        // is never bound as a patient.
        if (position >= mMidAdvertPosition && currentAdvertTag != null) {
            position--;
        }

        if (position >= mPatients.size()) { // the list does not hold this position (yet)
            return null;
        }

        return mPatients.get(position);
    }

    @Override
    public int getItemCount() {
        synchronized (this) {

            if (mPatients == null || mPatients.size() == 0) return 0;
            // With mid position 5 and a tag set, 10 patients give 11 rows and 3 patients give 3
            // rows with no advert; exactly 5 patients give 6 rows, with the advert last.
            int count = mPatients.size();

            // One advert is inserted at the mid advert position
            if (mPatients.size() >= mMidAdvertPosition && currentAdvertTag != null) {
                count += 1;
            }

            return count;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // The row type is the layout id itself, which onCreateViewHolder switches on.
        if (position == mMidAdvertPosition && currentAdvertTag != null) {

            return R.layout.advert_row;
        } else {

            return R.layout.widget_patient_list_item;
        }
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    public boolean isStopUserInterations() {
        return stopUserInterations;
    }

    /**
     * Turns an adapter position, such as the one given to the click listener, into a patient index
     * using the same offset as getItem.
     */
    public int patientIndexForPosition(int position) {

        if (position >= mMidAdvertPosition && currentAdvertTag != null) {
            position--;
        }
        return position;
    }

    public void resetAdverts() {

        // Each cached view is destroyed before the map is cleared, so the next bind of the advert
        // row creates a fresh one.
        for (PublisherAdView adView : mAdverts.values()) {
            adView.destroy();
        }
        mAdverts.clear();
    }

    public void setCurrentAdvertTag(String tag) {

        // A null tag removes the advert row from counts and position mapping. A new tag is used
        // only for adverts created after this call.
        currentAdvertTag = tag;
    }

    public void setOnItemClickListener(OnRecyclerviewItemClickListener listener) {

        mOnItemClickListener = listener;
    }

    public void setStopUserInterations(boolean stopUserInterations) {
        // Rebinding happens only when the value changes, and it reapplies clickability to each
        // patient row.
        if (this.stopUserInterations != stopUserInterations) {
            this.stopUserInterations = stopUserInterations;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(BaseVulaRecyclerViewHolder holder, int position) {
        if (holder instanceof PatientViewHolder) {
            ((PatientViewHolder)holder).setPatient(getItem(position));
            holder.itemView.setClickable(!stopUserInterations);
        } else if (holder instanceof AdvertViewHolder) {
            ((AdvertViewHolder)holder).setAdvert(advertForPosition(position));
        }
    }

    @Override
    public BaseVulaRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        BaseVulaRecyclerViewHolder viewHolder;
        switch (viewType) {
            case R.layout.advert_row:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.advert_row, parent, false);
                viewHolder = new AdvertViewHolder(view, mShowPlaceholderAdverts);
                break;
            default:
                viewHolder = new PatientViewHolder(PatientListItem.inflate(mContext, parent), mOnItemClickListener);
                break;
        }

        return viewHolder;
    }

    public static class AdvertViewHolder extends BaseVulaRecyclerViewHolder {

        private LinearLayout container;
        private boolean mShowPlaceholderAdverts;

        AdvertViewHolder(View itemView, boolean showPlaceholderAdvert) {

            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.advert_layout);
            mShowPlaceholderAdverts = showPlaceholderAdvert;
        }

        void setAdvert(PublisherAdView advert) {

            // A recycled holder may still contain an earlier advert, so it is emptied first.
            container.removeAllViews();
            container.addView(advert);

            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Placeholder mode reserves a fixed height from resources; otherwise the container
            // wraps the advert.
            if (mShowPlaceholderAdverts) {

                height = container.getContext().getResources().getDimensionPixelSize(R.dimen.patient_advert_height);
            }

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mShowPlaceholderAdverts ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(layout);
        }
    }

    public static class PatientViewHolder extends BaseVulaRecyclerViewHolder implements View.OnClickListener {

        private PatientListItem patientListItem;
        private OnRecyclerviewItemClickListener mOnItemClickListener;

        PatientViewHolder(PatientListItem itemView, OnRecyclerviewItemClickListener onItemClickListener) {

            super(itemView);

            patientListItem = itemView;
            mOnItemClickListener = onItemClickListener;
            patientListItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View option) {

            if (mOnItemClickListener != null) {

                // The position counts the advert row, so listeners need patientIndexForPosition to
                // reach the patient; the last argument is passed as 0.
                mOnItemClickListener.onItemClick(option, getAdapterPosition(), 0);
            }
        }

        public void setPatient(Patient patient) {

            patientListItem.setPatient(patient);
        }
    }

}
