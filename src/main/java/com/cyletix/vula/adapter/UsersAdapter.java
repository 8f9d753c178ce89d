/*
 * Shows a list of users followed by one extra trailing row that invites new users. The constructor
 * and addItems fill the adapter's own list, and the RecyclerView then asks getItemCount,
 * getItemViewType, onCreateViewHolder and onBindViewHolder in turn. A user whose id and practice
 * id are both -1 is drawn as an empty-message row that shows its name instead of as a user row.
 * Clicks on user rows go to the supplied listener, and a tap on the invite row's link calls
 * VulaUtils.shareVula with the adapter's context.
 */
package com.cyletix.vula.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.EmptyItemModel;
import com.cyletix.vula.model.NewItemModel;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.GlideApp;
import com.cyletix.vula.util.OnRecyclerviewItemClickListener;
import com.cyletix.vula.widget.BaseVulaRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The adapter's own list: both the constructor and addItems copy elements into it with addAll,
     * so later changes to a caller's list do not show until addItems is called again.
     */
    private List<User> users = new ArrayList<>();
    private OnRecyclerviewItemClickListener onItemClickListener;

    /**
     * A null list leaves the adapter with only the trailing invite row, since getItemCount always
     * adds one.
     */
    public UsersAdapter(Context context, List<User> users, OnRecyclerviewItemClickListener onItemClickListener) {
        this.context = context;
        if (users != null) {
            this.users.addAll(users);
        }
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * With clearList true the new users replace the current ones; with false they are appended.
     * notifyDataSetChanged then rebinds every row, including the invite row at the new last
     * position.
     */
    public void addItems(List<User> users, boolean clearList) {
        if (clearList) {
            this.users.clear();
        }
        if (users != null) {
            this.users.addAll(users);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra row sits after all users, e.g. 3 users give a count of 4: positions 0 to 2 are
        // users and position 3 is the invite row.
        return (users != null ? users.size() : 0) + 1; /* Adding one view for special items such as 'Add new user' */
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is tested before indexing the list, because users.get(getItemCount() -
        // 1) would be one past the end.
        if (position == (getItemCount() - 1)) {
            return ViewTypes.NEW_ITEM.ordinal();
        }
        if (users == null) {
            return ViewTypes.NEW_ITEM.ordinal();
        }

        User user = users.get(position);
        // Both ids must be -1 for the empty-message row; a user with id -1 but a real practice id
        // is still drawn as a normal user row.
        if (user.getId() == (-1) && user.getPracticeId() == (-1)) {
            return ViewTypes.EMPTY.ordinal();
        }

        return ViewTypes.USER.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This repeats the sentinel test from getItemViewType, so the cast below matches the
        // holder type created for this position; if the two tests drifted apart, the cast would
        // throw ClassCastException.
        if (position < users.size()) {
            User user = users.get(position);
            if (user.getId() == (-1) && user.getPracticeId() == (-1)) {
                EmptyItemView v = (EmptyItemView) holder;
                v.setDetails(new EmptyItemModel(user.getName()));
            } else {
                UsersViewHolder holderItem = (UsersViewHolder) holder;
                holderItem.setUser(users.get(position));
            }
        } else {
            NewItemView holderItem = (NewItemView) holder;
            // Passes string resource ids rather than resolved text; NewItemView reads them back
            // from the model.
            holderItem.setDetails(new NewItemModel(R.string.new_user_invite_message,
                    R.string.new_user_invite_link, R.string.new_user_email_subject,
                    R.string.new_user_email_text));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type ints are ViewTypes ordinals, produced by getItemViewType and matched here the
        // same way.
        if (viewType == ViewTypes.USER.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_individual_user, parent, false);
            return new UsersViewHolder(view, onItemClickListener);
        } else if (viewType == ViewTypes.EMPTY.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_empty_item, parent, false);
            return new EmptyItemView(view);
        } else if (viewType == ViewTypes.NEW_ITEM.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_add_new_item, parent, false);
            return new NewItemView(view);
        } else {
            return null;
        }
    }

    /**
     * Non-static inner class, so setUser can reach the adapter's context for image loading and
     * drawables.
     */
    public class UsersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvUserName, tvPracticeName, tvUserTypeName;
        private ImageView imgOnCallUser;
        private OnRecyclerviewItemClickListener onItemClickListener;

        UsersViewHolder(View itemView, OnRecyclerviewItemClickListener onItemClickListener) {
            super(itemView);
            imgOnCallUser = (ImageView) itemView.findViewById(R.id.img_user);
            tvPracticeName = (TextView) itemView.findViewById(R.id.tv_practice_name);
            tvUserName = (TextView) itemView.findViewById(R.id.tv_user_name);
            tvUserTypeName = (TextView) itemView.findViewById(R.id.tv_user_type_name);
            this.onItemClickListener = onItemClickListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                // The position comes from getAdapterPosition, which RecyclerView reports as
                // NO_POSITION (-1) while the row is being removed; the third argument is always 0.
                onItemClickListener.onItemClick(view, getAdapterPosition(), 0);
            }
        }

        public void setUser(User user) {
            if (user == null) return;
            if (user != null) {
                // With a URL the picture is loaded through VulaUtils with the placeholder as
                // fallback. Without one, the Glide request on this recycled view is cleared first,
                // so an earlier load for another user cannot land on top of the placeholder.
                if (user.getPictureUrl() != null) {
                    VulaUtils.loadImageWithFallback(context, user.getPictureUrl(),
                            null, R.drawable.ic_user_placeholder, imgOnCallUser, 70);
                } else {
                    GlideApp.with(context).clear(imgOnCallUser);
                    imgOnCallUser.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_user_placeholder));
                }
                // Visibility is set on every bind because holders are recycled between rows.
                tvUserName.setVisibility(View.VISIBLE);
                tvUserName.setText(user.getName());
                user.getStatus();
            } else {
                tvUserName.setVisibility(View.GONE);
                imgOnCallUser.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doctor_on_call));
            }
            tvPracticeName.setText(user.getPracticeName());
            tvUserTypeName.setText(user.getUserTypeName());
        }
    }

    /**
     * Ordinals of these constants serve as RecyclerView view type ints, so their order fixes the
     * int each row type gets.
     */
    private enum ViewTypes {
        USER, EMPTY, NEW_ITEM
    }

    /**
     * Holder for the trailing invite row; only the link view carries the click handler.
     */
    private class NewItemView extends BaseVulaRecyclerViewHolder implements View.OnClickListener {
        private TextView messageView;
        private TextView linkView;
        private String emailSubject;
        private String emailText;

        public NewItemView(View itemView) {
            super(itemView);

            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            linkView = (TextView) itemView.findViewById(R.id.tv_link);
            linkView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            VulaUtils.shareVula(context);
        }

        /**
         * Sets both texts and keeps the email subject and text from the model on the holder.
         */
        public void setDetails(NewItemModel model) {
            messageView.setText(model.getMessage());
            linkView.setText(model.getLinkText());
            this.emailSubject = model.getEmailSubject();
            this.emailText = model.getEmailText();
        }
    }

    /**
     * Holder for sentinel users; its single text view shows the placeholder user's name.
     */
    private class EmptyItemView extends BaseVulaRecyclerViewHolder {
        private TextView messageView;

        public EmptyItemView(View itemView) {
            super(itemView);

            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        }

        public void setDetails(EmptyItemModel model) {
            messageView.setText(model.getMessage());
        }
    }
}
