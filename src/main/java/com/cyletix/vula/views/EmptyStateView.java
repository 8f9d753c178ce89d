/*
 * A white, vertical panel for empty or error screens that shows an optional icon, title, message
 * and action button. It can be set up from XML attributes when it is built, or later from an
 * EmptyState. All three constructors lead to init, which reads the attributes, inflates the child
 * layout into this view, caches the four child views and then applies visibility before content.
 * setState and the single setters later drive the same child views. A button tap reaches onClick,
 * which handles two known action strings itself and passes every other case to the registered
 * listener.
 */
package com.cyletix.vula.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.util.EmptyState;

public class EmptyStateView extends LinearLayout
        implements View.OnClickListener {


    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvMessage;
    private Button btnAction;
    /**
     * Last value passed to setState. It stays null when only XML or the single setters were used,
     * and onClick then skips both built-in actions.
     */
    private EmptyState currentState;
    private OnActionClicked onActionClicked;

    public EmptyStateView(Context context) {
        super(context);
        init(null, 0);
    }

    public EmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public EmptyStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Attribute values must be read before recycle. The child layout is inflated only afterwards,
     * so the findViewById lookups below work only once inflate has run.
     */
    private void init(AttributeSet attrs, int defStyle) {

        // Load attributes (indices into R.styleable.EmptyStateView)
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.EmptyStateView, defStyle, 0);

        // -1 marks "no icon": getResourceId returns it when the attribute is absent, and the
        // drawable lookup is then skipped.
        int iconResource = a.getResourceId(
                2,
                -1);

        Drawable iconDrawable = iconResource != -1
                ? AppCompatResources.getDrawable(getContext(), iconResource)
                : null;
        String title = a.getString(6);
        String message = a.getString(4);
        String actionText = a.getString(0);
        // Every visibility flag defaults to false, so leaving an attribute out of the XML hides
        // that part.
        boolean isVisible = a.getBoolean(8, false);
        boolean iconVisible = a.getBoolean(3, false);
        boolean titleVisible = a.getBoolean(7, false);
        boolean messageVisible = a.getBoolean(5, false);
        boolean actionVisible = a.getBoolean(1, false);
        a.recycle();

        // Inflate view
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true places the inflated children inside this
        // LinearLayout itself.
        inflater.inflate(R.layout.widget_empty_state_view, this, true);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        setOrientation(LinearLayout.VERTICAL);

        // Get references
        ivIcon = findViewById(R.id.iv_icon);
        tvTitle = findViewById(R.id.tv_error_header);
        tvMessage = findViewById(R.id.tv_error_body);
        btnAction = findViewById(R.id.btn_error_action);
        // The view is its own click listener, so every button tap lands in onClick.
        btnAction.setOnClickListener(this);

        // Apply attributes
        setVisible(isVisible);
        setIconVisible(iconVisible);
        setTitleVisible(titleVisible);
        setMessageVisible(messageVisible);
        setActionVisible(actionVisible);

        if (iconDrawable != null) {
            ivIcon.setImageDrawable(iconDrawable);
        } else {
            setIconVisible(false);
        }
        // TextUtils.isEmpty treats null and the empty string alike, so an unset or blank title
        // both hide the title view.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        } else {
            setTitleVisible(false);
        }
        if (!TextUtils.isEmpty(message)) {
            tvMessage.setText(message);
        } else {
            setMessageVisible(false);
        }
        if (!TextUtils.isEmpty(actionText)) {
            btnAction.setText(actionText);
        } else {
            setActionVisible(false);
        }
    }

    private void shareVula() {
        VulaUtils.shareVula(getContext());
    }

    private void supportEmailTapped(){
        VulaUtils.sendEmail(
                getContext(),
                getContext().getString(R.string.email_support_subject),
                getContext().getString(R.string.email_support_body));
    }

    @Override
    public void onClick(View view) {
        // Matching uses the action text resource id, not what the button shows. A state whose
        // action is the contact string opens the support email, and the listener is not called
        // even if one is set.
        if (currentState != null && currentState.getActionText() == R.string.error_action_contact_vula){
            supportEmailTapped();
        } else if (currentState != null && currentState.getActionText() == R.string.error_action_invite_colleague){
            shareVula();
        } else if (onActionClicked != null) {
            onActionClicked.onActionClicked(currentState);
        }
    }

    /**
     * Set an action text not in the state.
     *
     * @param resourceID string resource of the action text
     */
    public void setActionText(int resourceID) {
        // Same as passing no formatting text: the resource string is shown as is, and currentState
        // is left unchanged.
        setActionText(resourceID, null);
    }

    public void setActionVisible(boolean visible) {
        btnAction.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setIcon(int resourceID) {
        ivIcon.setImageDrawable(getContext().getResources().getDrawable(resourceID));
    }

    public void setIconVisible(boolean visible) {
        ivIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Set a message not in the state.
     *
     * @param resourceID string resource of the message
     */
    public void setMessage(int resourceID) {
        setMessage(resourceID, null);
    }

    public void setMessageVisible(boolean visible) {
        tvMessage.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnActionClicked(OnActionClicked onActionClicked) {
        this.onActionClicked = onActionClicked;
    }

    /**
     * Set the current state for this {@link EmptyStateView}. Please note: any previous settings
     * will be irreversibly changed.
     *
     * @param currentState the state to show, or null to hide this view
     */
    public void setState(EmptyState currentState) {
        // A part whose id is -1 keeps its earlier text or icon but is hidden. For example, a state
        // with an icon and title but a message of -1 shows the icon and title and hides the
        // message view.
        this.currentState = currentState;
        if (this.currentState != null) {
            setVisible(true);
            if (this.currentState.getIcon() != -1) {
                setIcon(this.currentState.getIcon());
            }
            setIconVisible(this.currentState.getIcon() != -1);

            if (this.currentState.getTitle() != -1) {
                setTitle(this.currentState.getTitle(), this.currentState.getTitleFormattingText());
            }
            setTitleVisible(this.currentState.getTitle() != -1);

            if (this.currentState.getMessage() != -1) {
                setMessage(this.currentState.getMessage(), this.currentState.getMessageFormattingText());
            }
            setMessageVisible(this.currentState.getMessage() != -1);

            if (this.currentState.getActionText() != -1) {
                setActionText(this.currentState.getActionText(), this.currentState.getActionFormattingText());
            }
            setActionVisible(this.currentState.getActionText() != -1);

        } else {
            // Only the whole view is hidden; the child views keep their content and visibility.
            setVisible(false);
        }
    }

    /**
     * Set a title not in the state.
     *
     * @param resourceID string resource of the title
     */
    public void setTitle(int resourceID) {
        setTitle(resourceID, null);
    }

    public void setTitleVisible(boolean visible) {
        tvTitle.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    public interface OnActionClicked {

        /**
         * Called when the action has been tapped for this {@link EmptyStateView}.
         *
         * @param emptyState The state that's been shown by this {@link EmptyStateView}.
         */
        void onActionClicked(EmptyState emptyState);
    }

    /**
     * Substitution happens only for non-empty formatting text. With "5", a resource reading "%s
     * items" becomes "5 items". With null or "", the raw resource text is shown, so any format
     * specifier stays literal.
     */
    public void setActionText(int resourceID, String formattingText) {
        String text = !TextUtils.isEmpty(formattingText) ?
                getContext().getString(resourceID, formattingText) :
                getContext().getString(resourceID);
        btnAction.setText(text);
    }

    /**
     * Same formatting rule as setActionText, applied to the message view.
     */
    public void setMessage(int resourceID, String formattingText) {
        String text = !TextUtils.isEmpty(formattingText) ?
                getContext().getString(resourceID, formattingText) :
                getContext().getString(resourceID);
        tvMessage.setText(text);
    }

    /**
     * Same formatting rule as setActionText, applied to the title view.
     */
    public void setTitle(int resourceID, String formattingText) {
        String text = !TextUtils.isEmpty(formattingText) ?
                getContext().getString(resourceID, formattingText) :
                getContext().getString(resourceID);
        tvTitle.setText(text);
    }
}
