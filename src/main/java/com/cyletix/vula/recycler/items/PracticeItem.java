/*
 * Shared binding for rows that show a practice and the person it displays. Subclasses only set the
 * three fields and pick a layout, and populateLayout fills whichever optional views that layout
 * contains. For a service, the practice's user becomes its display user before anything is read.
 * The display user then drives the photo, name, on-call suffix and indicator. Both the row and the
 * optional full-team link report action 1.
 */
package com.cyletix.vula.recycler.items;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;
import com.cyletix.vula.util.GlideApp;

public abstract class PracticeItem extends RecyclerItem {

    /**
     * Set by subclass constructors; a null practice makes populateLayout return without touching
     * the view.
     */
    protected Practice practice;
    protected boolean sameTeam;
    protected boolean showFullTeam;

    public Practice getPractice() {
        return practice;
    }

    public boolean isSameTeam() {
        return sameTeam;
    }

    @Override
    public void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener) {
        if (practice==null) return;

        final Context context = v.getContext();

        // The photo, online indicator and user name views are used without null checks, so every
        // layout a subclass returns must contain them. The remaining views are checked before use.
        ImageView ivUser = (ImageView) v.findViewById(R.id.img_on_call_user);
        ImageView ivOnline = (ImageView) v.findViewById(R.id.img_on_call_indicator);

        TextView tvPractName = (TextView) v.findViewById(R.id.tv_practice_name);
        TextView tvUserName = (TextView) v.findViewById(R.id.tv_on_call_name);
        TextView tvFacility = (TextView) v.findViewById(R.id.tv_facility_name_name);
        TextView tvOnCall = (TextView) v.findViewById(R.id.tv_on_call_status);
        TextView tvUserTypeName = (TextView) v.findViewById(R.id.tv_user_type_name);
        TextView tvShowFullTeam = (TextView) v.findViewById(R.id.tv_show_full_team);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row and the full-team link send the same action code 1, so the listener
                // cannot tell which one was tapped.
                if(listener!=null) listener.onItemClick(PracticeItem.this, 1);
            }
        });

        if(tvShowFullTeam!=null) {
            tvShowFullTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClick(PracticeItem.this, 1);
                }
            });
        }

        // Writes into the shared Practice model during binding. For a service, the displayed
        // person becomes its own user, replacing any display user set earlier.
        if(this.practice.isService()){
            this.practice.setDisplayUser(practice.getUser());
        }

        // The full-team link shows only when requested and the practice is neither a service nor a
        // national service. Every other case sets GONE explicitly, so a recycled view cannot keep
        // an older VISIBLE state.
        if (tvShowFullTeam!=null) {
            if(showFullTeam) {
                if (!this.practice.isService() && !this.practice.isNationalService()) {
                    tvShowFullTeam.setVisibility(View.VISIBLE);
                } else {
                    tvShowFullTeam.setVisibility(View.GONE);
                }
            } else {
                tvShowFullTeam.setVisibility(View.GONE);
            }
        }

        // Any Glide request left on the recycled photo view is cleared before the new picture or
        // placeholder is set. This stops a late image from a previous row from overwriting it.
        if(this.practice.getDisplayUser()!=null){
            //load picture
            GlideApp.with(context).clear(ivUser);
            if (this.practice.getDisplayUser().getPictureUrl() != null) {
                VulaUtils.loadImageWithFallback(context, this.practice.getDisplayUser().getPictureUrl(),
                        null,
                        R.drawable.ic_user_placeholder,
                        ivUser,
                        70);
            } else
                ivUser.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_user_placeholder ));

            //user type
            if(tvUserTypeName!=null){
                tvUserTypeName.setText(this.practice.getDisplayUser().getUserTypeName());
            }
            //user name
            tvUserName.setVisibility(View.VISIBLE);
            tvUserName.setText(VulaUtils.highlightSearchedText(context, this.practice.getDisplayUser().getName(), searchWord));

            // This text replaces the plain highlighted name set just above. It carries the same
            // highlighting and may add an on-call suffix.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(VulaUtils.highlightSearchedText(context, this.practice.getDisplayUser().getName(), searchWord));

            String status = this.practice.getDisplayUser().getStatus();

            int orange = VulaApplication.getContext().getResources().getColor(R.color.vula_orange);
            ForegroundColorSpan fcsOrange = new ForegroundColorSpan(orange);
            if(status!=null && status.equals("on_call")) {
                int start = builder.length();
                // For a name of length 3, start is 3 and the ten-character suffix gives an orange
                // span from 3 to 13. Non-breaking spaces keep the suffix from splitting across
                // lines.
                builder.append(" | On call".replace(' ', '\u00A0')); // Non-breaking space
                builder.setSpan(fcsOrange, start, builder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvUserName.setText(builder);

            //user on call
            ivOnline.setVisibility(status!=null && status.equals("on_call")? View.VISIBLE : View.GONE);
        } else {//show doctor on call as default user image and hide user details
            // Without a display user, the row shows the generic doctor-on-call image and hides the
            // indicator, the on-call label and the name.
            ivOnline.setVisibility(View.GONE);
            if(tvOnCall!=null) tvOnCall.setVisibility(View.GONE);
            tvUserName.setVisibility(View.GONE);
            ivUser.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doctor_on_call));
        }

        // Practice and facility names are optional in the layout and are highlighted against the
        // search word, like the user name.
        if(tvPractName!=null)
            tvPractName.setText(VulaUtils.highlightSearchedText(context, this.practice.getName(), searchWord));
        if(tvFacility!=null)
            tvFacility.setText(VulaUtils.highlightSearchedText(context, this.practice.getFacilityName(), searchWord));
    }
}
