/*
 * List row showing a message and a link. Tapping the link opens an email with the stored subject
 * and body through VulaUtils.sendEmail. The row never calls the click listener it is given.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public class EmailToAddItem extends RecyclerItem {

    private String message = null, linkText = null, emailSubject = null, emailText = null;

    public EmailToAddItem(String message, String linkText, String emailSubject, String emailText){
        this.message = message;
        this.linkText = linkText;
        this.emailSubject = emailSubject;
        this.emailText = emailText;
    }

    @Override
    public int getType() {
        return RecyclerItemEnum.getType(EmailToAddItem.class);
    }

    @Override
    public void populateLayout(View v, String searchWord, OnRecyclerViewItemClickListener listener) {
        TextView tvMessage = (TextView) v.findViewById(R.id.tv_message);
        TextView tvLink = (TextView) v.findViewById(R.id.tv_link);

        tvMessage.setText(message);
        tvLink.setText(linkText);

        tvLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the clicked view's context, so the email starts from the screen that
                // currently hosts the list.
                VulaUtils.sendEmail(v.getContext(), emailSubject, emailText);
            }
        });

    }

    public static int getLayoutId() {
        return R.layout.item_add_new_item;
    }
}
