/*
 * Binds a flat list of form Field objects to a RecyclerView, with optional header views before
 * them and footer views after them, and builds a dedicated widget for each field type. Each row's
 * view type is derived from the field's type string. onCreateViewHolder builds the matching
 * widget, and each bind passes it to a per-type setter that restores the stored answer and
 * attaches listeners that write edits back. Reads and writes go to the shared SubformModel
 * whenever it holds data, and to the shared FormModel otherwise. Fields listed as incomplete are
 * shown unvalidated until edited, and the burns summary row is taken out of the list and put back
 * as weight and burned percentage change.
 */
package com.cyletix.vula.controller.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.main.SubformModel;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.model.specialisations.BurnsSummary;
import com.cyletix.vula.model.specialisations.Field;
import com.cyletix.vula.model.specialisations.Form;
import com.cyletix.vula.model.specialisations.HiddenField;
import com.cyletix.vula.model.specialisations.Section;
import com.cyletix.vula.model.specialisations.SelectionOption;
import com.cyletix.vula.widget.BaseFormTextField;
import com.cyletix.vula.widget.BaseVulaRecyclerViewHolder;
import com.cyletix.vula.widget.FormBurnsSummary;
import com.cyletix.vula.widget.FormBurnsViewSummary;
import com.cyletix.vula.widget.FormCheckBox;
import com.cyletix.vula.widget.FormDoubleDropdown;
import com.cyletix.vula.widget.FormDropdown;
import com.cyletix.vula.widget.FormExpandableCheckBox;
import com.cyletix.vula.widget.FormExpandableCheckBoxDouble;
import com.cyletix.vula.widget.FormEyeResults;
import com.cyletix.vula.widget.FormImageView;
import com.cyletix.vula.widget.FormImages;
import com.cyletix.vula.widget.FormPatientDetails;
import com.cyletix.vula.widget.FormRadioGroup;
import com.cyletix.vula.widget.FormSubform;
import com.cyletix.vula.widget.FormTextBox;
import com.cyletix.vula.widget.FormTextField;
import com.cyletix.vula.widget.FormTextFieldDropdown;
import com.cyletix.vula.widget.FormTitle;
import com.cyletix.vula.widget.SubformTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormEditorAdapter extends RecyclerView.Adapter<BaseVulaRecyclerViewHolder> {

    private final static String TAG = "FormEditorAdapter";

    /**
     * View type offset for field rows: a field whose type index is t gets view type OBJECT_BASE +
     * t. This keeps field types apart from header types, which are the header's own position
     * starting at 0.
     */
    private static final int OBJECT_BASE = 100000;
    /**
     * View type offset for footers: footer i gets FOOTER_BASE + i. The scheme holds only while
     * there are fewer than OBJECT_BASE headers and field type indexes stay below FOOTER_BASE -
     * OBJECT_BASE.
     */
    private static final int FOOTER_BASE = 200000;

    private Context context;
    private List<View> headers;
    private List<View> footers;
    /**
     * This is the caller's list itself, not a copy; addHiddenField and removeHiddenField remove
     * and insert entries in it directly.
     */
    private List<Field> objects;
    private FormModel formModel;
    private SubformModel subformModel;
    /**
     * One TextWatcher per tag (the field id, or the id plus "_" and a position). Each watcher is
     * reused across binds so it can be detached by identity from any text field.
     */
    private HashMap<String, TextWatcher> textWatcherMap = new HashMap<>();
    /**
     * Last text field bound under each watcher tag. The watcher looks up its target here when
     * validating, rather than using the view it was first created for.
     */
    private HashMap<String, BaseFormTextField> textFieldMap = new HashMap<>();
    /**
     * Fields currently taken out of objects, keyed by field id. Each entry keeps the id of the
     * field that preceded it so the field can be reinserted in the same place.
     */
    private HashMap<String, HiddenField> hiddenFieldsMap = new HashMap<>();

    /**
     * Receives clicks that need navigation or the camera. Several setters call it without a null
     * check, so it must be set before the user can tap subform, eye test or burn area rows.
     */
    private OnFormItemClickListener onFormItemClickListener;

    /**
     * Weight and burned percentage seen on the previous configureBurnsSummary call. They are
     * compared with the current values to decide whether the summary row must be shown again.
     */
    private String weightInKgOld;
    private String percentageOfBodyBurnedOld;

    /**
     * Ids of fields to render as not validated. An id leaves the list once setFieldValue writes
     * that field, or when a subform row is bound with values.
     */
    private List<String> incompleteFieldsIds = new ArrayList<>();

    /**
     * Chooses between editable binding, which uses model values and listeners, and read-only
     * binding, which uses the Field's own value; most setters return early when this is false.
     */
    private boolean isEditing = true;
    /**
     * One-shot flag passed to FormImages.initFormImages when an images row with no photos is
     * bound; setFormImages resets it to false after every bind.
     */
    private boolean imageDeleted = false;

    public FormEditorAdapter(Context context, List<Field> objects) {
        this.context = context;
        this.objects = objects;

        headers = new ArrayList<>();
        footers = new ArrayList<>();

        formModel = FormModel.getInstance();
        subformModel = SubformModel.getInstance();
        // Hides the burns summary row from the start. addHiddenField does nothing unless the
        // form's specialisation id is 3, so other forms keep that row if they have one.
        // configureBurnsSummary reinserts it once weight and burned percentage are both filled in.
        addHiddenField("burns_summary", 3L);
    }

    public Context getContext() {
        return context;
    }

    /**
     * A header's index is its view type, so adding one shifts every field and footer position by
     * one; the whole list is rebound.
     */
    public void addHeaderView(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    /**
     * Returns whether the view was among the headers, and notifies only in that case.
     */
    public boolean removeHeaderView(View view) {
        boolean success = headers.remove(view);
        if (success)
            notifyDataSetChanged();

        return success;
    }

    public int getHeaderViewsCount() {
        return headers.size();
    }

    public void addFooterView(View view) {
        footers.add(view);
        notifyDataSetChanged();
    }

    public boolean removeFooterView(View view) {
        boolean success = footers.remove(view);
        if (success)
            notifyDataSetChanged();

        return success;
    }

    public int getFooterViewsCount() {
        return footers.size();
    }

    /**
     * Counts fields only, without headers or footers; getItemCount gives the adapter total.
     */
    public int getCount() {
        return objects.size();
    }

    /**
     * Takes an index into the field list, not an adapter position; callers holding an adapter
     * position must first subtract getHeaderViewsCount.
     */
    public Field getItem(int position) {
        return objects.get(position);
    }

    /**
     * Copies the ids into the adapter's own list, so later removals in setFieldValue leave the
     * caller's list unchanged, then rebinds every row to redraw validation state.
     */
    public void setIncompleteFieldsIds(List<String> incompleteFieldsIds) {
        this.incompleteFieldsIds.clear();
        this.incompleteFieldsIds.addAll(incompleteFieldsIds);

        notifyDataSetChanged();
    }

    /**
     * Does not notify; rows already bound keep their previous mode until the adapter is refreshed.
     */
    public void setIsEditing(boolean isEditing) {
        this.isEditing = isEditing;
    }

    /**
     * True only for a non-null list with at least one element; callers check this before reading
     * values at index 0 or 1.
     */
    private boolean isValues(List<Object> values) {
        return values != null && !values.isEmpty();
    }

    /**
     * Example with two headers, five fields and one footer: positions 0 and 1 give types 0 and 1.
     * Positions 2 to 6 give OBJECT_BASE plus the type index of fields 0 to 4, and position 7 gives
     * FOOTER_BASE.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return position; // header views
        } else if (position >= headers.size() + objects.size()) {
            return position - headers.size() - objects.size() + FOOTER_BASE; // footer views
        } else {
            return getObjectItemViewType(position - headers.size()) + OBJECT_BASE; // Object view
        }
    }

    /**
     * Maps the field type string to a Field index by exact, case-sensitive match; the argument is
     * an index into the field list.
     */
    public int getObjectItemViewType(int position) {
        String fieldType = getItem(position).getFieldType();

        if("Title".equals(fieldType)) {
            return Field.INDEX_TITLE;

        }
        else if("Subform Title".equals(fieldType)) {
            return Field.INDEX_SUBFORM_TITLE;

        }
        else if("Text Field".equals(fieldType)) {
            return Field.INDEX_TEXT_FIELD;

        }
        else if("Text Box".equals(fieldType)) {
            return Field.INDEX_TEXT_BOX;

        }
        else if("Radio Group".equals(fieldType)) {
            return Field.INDEX_RADIO_GROUP;

        }
        else if("Check Box".equals(fieldType)) {
            return Field.INDEX_CHECK_BOX;

        }
        else if("Drop Down".equals(fieldType)) {
            return Field.INDEX_DROP_DOWN;

        }
        else if("Double Drop Down".equals(fieldType)) {
            return Field.INDEX_DOUBLE_DROP_DOWN;

        }
        else if("Text Field Drop Down".equals(fieldType)) {
            return Field.INDEX_TEXT_FIELD_DROP_DOWN;

        }
        else if("Images".equals(fieldType)) {
            return Field.INDEX_IMAGES;

        }
        else if("Eye Test".equals(fieldType)) {
            return Field.INDEX_EYE_TEST;

        }
        else if("Subform".equals(fieldType)) {
            return Field.INDEX_SUBFORM;

        }
        else if("Patient Details".equals(fieldType)) {
            return Field.INDEX_PATIENT_DETAILS;

        }
        else if("Eye Results".equals(fieldType)) {
            return Field.INDEX_EYE_RESULTS;

        }
        else if("Divider".equals(fieldType)) {
            return Field.INDEX_DIVIDER;

        }
        else if("Burn area".equals(fieldType)) {
            return Field.INDEX_BURN_AREA;

        }
        else if("Expandable Check Box".equals(fieldType)) {
            return Field.INDEX_EXPANDABLE_CHECK_BOX;

        }
        else if("Expandable Check Box Double".equals(fieldType)) {
            return Field.INDEX_EXPANDABLE_CHECK_BOX_DOUBLE;

        }
        else if("Burns summary".equals(fieldType)) {
            return Field.INDEX_BURNS_SUMMARY;

        }
        else {
            // Any type string not matched above, including null, renders as the burns view
            // summary.
            return Field.INDEX_BURNS_VIEW_SUMMARY;
        }
    }

    @Override
    public int getItemCount() {
        return headers.size() + objects.size() + footers.size();
    }

    /**
     * Decodes the view type built by getItemViewType. Below OBJECT_BASE it is a header index, from
     * FOOTER_BASE up it is a footer index, and otherwise it is a field type after subtracting
     * OBJECT_BASE. Header and footer holders wrap the stored view itself rather than a new one.
     */
    @Override
    public BaseVulaRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < OBJECT_BASE) {
            return new HeaderViewHolder(headers.get(viewType));
        } else if (viewType >= FOOTER_BASE) {
            return new FooterViewHolder(footers.get(viewType - FOOTER_BASE));
        }
        // The holder keeps the field type index so setField can dispatch to the matching setter
        // without recomputing it from the type string.
        return new FieldViewHolder(getFormView(viewType - OBJECT_BASE, parent), viewType - OBJECT_BASE);
    }

    /**
     * Receives an adapter position; subtracting the header count turns it into the field index
     * that setField and getItem expect.
     */
    @Override
    public void onBindViewHolder(BaseVulaRecyclerViewHolder holder, int position) {
        // Only field rows need binding; headers and footers are static views
        if (position >= headers.size() && position < headers.size() + objects.size()) {
            ((FieldViewHolder) holder).setField(position - headers.size());
        }
    }

    /**
     * Wraps a header view unchanged; nothing is rebound for it.
     */
    public class HeaderViewHolder extends BaseVulaRecyclerViewHolder {

        private View header;

        public HeaderViewHolder(View header) {
            super(header);
            this.header = header;
        }
    }

    public class FooterViewHolder extends BaseVulaRecyclerViewHolder {

        private View footer;

        public FooterViewHolder(View footer) {
            super(footer);
            this.footer = footer;
        }
    }

    /**
     * Holds one field widget built by getFormView; the widget is reconfigured for whichever field
     * it is bound to.
     */
    public class FieldViewHolder extends BaseVulaRecyclerViewHolder {

        private View formView;

        private int itemViewType;

        public FieldViewHolder(View formView, int itemViewType) {
            super(formView);
            this.formView = formView;
            this.itemViewType = itemViewType;
        }

        /**
         * Binding order matters. setFormView fills the widget from the model, then setDivider
         * reads the following field to set the bottom divider. The layout params are applied last,
         * so they replace any layout params a setter assigned during setFormView.
         */
        public void setField(int position) {
            Field field = getItem(position);
            setFormView(formView, field, itemViewType);
            setDivider(formView, itemViewType, position);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            formView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Builds a new, unbound widget for the field type. Eye test, subform and burn area rows all
     * use FormSubform and differ only in how their setters bind them.
     */
    private View getFormView(int formViewType, ViewGroup parent) {
        View v;

        switch (formViewType) {
            case Field.INDEX_TITLE:
                v = new FormTitle(getContext());
                break;
            case Field.INDEX_SUBFORM_TITLE:
                v = new SubformTitle(getContext());
                break;
            case Field.INDEX_TEXT_FIELD:
                v = new FormTextField(getContext());
                break;
            case Field.INDEX_TEXT_BOX:
                v = new FormTextBox(getContext());
                break;
            case Field.INDEX_RADIO_GROUP:
                v = new FormRadioGroup(getContext());
                break;
            case Field.INDEX_CHECK_BOX:
                v = new FormCheckBox(getContext());
                break;
            case Field.INDEX_DROP_DOWN:
                v = new FormDropdown(getContext());
                break;
            case Field.INDEX_DOUBLE_DROP_DOWN:
                v = new FormDoubleDropdown(getContext());
                break;
            case Field.INDEX_TEXT_FIELD_DROP_DOWN:
                v = new FormTextFieldDropdown(getContext());
                break;
            case Field.INDEX_IMAGES:
                v = new FormImages(getContext());
                break;
            case Field.INDEX_EYE_TEST:
                v = new FormSubform(getContext());
                break;
            case Field.INDEX_SUBFORM:
                v = new FormSubform(getContext());
                break;
            case Field.INDEX_PATIENT_DETAILS:
                v = new FormPatientDetails(getContext());
                break;
            case Field.INDEX_EYE_RESULTS:
                v = new FormEyeResults(getContext());
                break;
            case Field.INDEX_DIVIDER:
                // Divider rows are inflated from a layout against the parent without attaching, so
                // RecyclerView attaches them itself. setFormView has no case for them, so they are
                // never bound.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.form_viewer_field_divider, parent, false);
                break;
            case Field.INDEX_BURN_AREA:
                v = new FormSubform(getContext());
                break;
            case Field.INDEX_EXPANDABLE_CHECK_BOX:
                v = new FormExpandableCheckBox(getContext());
                break;
            case Field.INDEX_EXPANDABLE_CHECK_BOX_DOUBLE:
                v = new FormExpandableCheckBoxDouble(getContext());
                break;
            case Field.INDEX_BURNS_SUMMARY:
                v = new FormBurnsSummary(getContext());
                break;
            // Covers INDEX_BURNS_VIEW_SUMMARY and any other index.
            default:
                v = new FormBurnsViewSummary(getContext());
                break;
        }

        return v;
    }

    /**
     * Dispatches on the stored field type index. Divider rows, and any index without a case, fall
     * through to default and are left as built.
     */
    private void setFormView(View view, Field field, int formViewType) {
        switch (formViewType) {
            case Field.INDEX_TITLE:
                setFormTitle(view, field);
                break;
            case Field.INDEX_SUBFORM_TITLE:
                setSubFormTitle(view, field);
                break;
            case Field.INDEX_TEXT_FIELD:
                setFormTextField(view, field);
                break;
            case Field.INDEX_TEXT_BOX:
                setFormTextBox(view, field);
                break;
            case Field.INDEX_RADIO_GROUP:
                setFormRadioGroup(view, field);
                break;
            case Field.INDEX_CHECK_BOX:
                setFormCheckBox(view, field);
                break;
            case Field.INDEX_DROP_DOWN:
                setFormDropdown(view, field);
                break;
            case Field.INDEX_DOUBLE_DROP_DOWN:
                setFormDoubleDropdown(view, field);
                break;
            case Field.INDEX_TEXT_FIELD_DROP_DOWN:
                setFormTextFieldDropdown(view, field);
                break;
            case Field.INDEX_IMAGES:
                setFormImages(view, field);
                break;
            case Field.INDEX_EYE_TEST:
                setFormEyeTest(view, field);
                break;
            case Field.INDEX_SUBFORM:
                setFormSubform(view, field);
                break;
            case Field.INDEX_PATIENT_DETAILS:
                setFormPatientDetails(view, field);
                break;
            case Field.INDEX_EYE_RESULTS:
                setFormEyeResults(view, field);
                break;
            case Field.INDEX_BURN_AREA:
                setFormBurnArea(view, field);
                break;
            case Field.INDEX_EXPANDABLE_CHECK_BOX:
                setFormExpandableCheckBox(view, field);
                break;
            case Field.INDEX_EXPANDABLE_CHECK_BOX_DOUBLE:
                setFormExpandableCheckBoxDouble(view, field);
                break;
            case Field.INDEX_BURNS_SUMMARY:
                setFormBurnsSummary(view);
                break;
            case Field.INDEX_BURNS_VIEW_SUMMARY:
                setFormBurnsViewSummary(view, field);
                break;
            default:
                break;
        }
    }

    /**
     * Linear search by id over the field list only, returning the field index rather than an
     * adapter position, or -1 when no field has that id. Fields hidden by addHiddenField are not
     * found.
     */
    public int getFieldPosition (String fieldId) {
        for (int position = 0; position < getCount(); position++) {
            if (getItem(position).getId().equals(fieldId)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Reads through the subform model whenever it holds data, so rows bound while a subform is
     * being edited show that subform's answers. getFieldValues, getOptions and setFieldValue
     * follow the same rule.
     */
    private Object getFieldValue(String fieldId) {
        boolean isInSubform = !subformModel.isEmpty();
        return !isInSubform ? formModel.getFieldValue(fieldId) : subformModel.getFieldValue(fieldId);
    }

    private List<Object> getFieldValues(String fieldId) {
        boolean isInSubform = !subformModel.isEmpty();
        return !isInSubform ? formModel.getFieldValues(fieldId) : subformModel.getFieldValues(fieldId);
    }

    /**
     * Returns the second dropdown's options for a given first selection. The result may be null,
     * in which case callers leave the second list unchanged.
     */
    private List<String> getOptions(List<SelectionOption> selectionOptions,
                                    String selectedOption) {
        boolean isInSubform = !subformModel.isEmpty();
        return !isInSubform ? formModel.getOptions(selectionOptions, selectedOption) :
                subformModel.getOptions(selectionOptions, selectedOption);
    }

    /**
     * Every write from a listener passes through here, so editing a field clears its id from
     * incompleteFieldsIds and the next bind shows it as validated.
     */
    private void setFieldValue(String fieldId, Object fieldValue, Integer fieldValuePosition) {
        incompleteFieldsIds.remove(fieldId);

        boolean isInSubform = !subformModel.isEmpty();
        if (!isInSubform) {
            formModel.setFieldValue(fieldId, fieldValue, fieldValuePosition);
        } else {
            // When the subform's form names a label source, any written field whose id contains
            // that label id also becomes the subform's title. The test is a substring match on the
            // id, and a null value gives a null title.
            String labelId = subformModel.getForm().getLabelSourceId();
            if (labelId != null && fieldId.contains(labelId)) {
                subformModel.getForm().setTitle(valueOf(fieldValue));
            }
            subformModel.setFieldValue(fieldId, fieldValue, fieldValuePosition);
        }
    }

    /**
     * Keeps only the values that are Form instances, in their original order; anything else in the
     * list is skipped.
     */
    private List<Form> getFormValues(List<Object> values) {
        List<Form> forms = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Form) {
                forms.add((Form) value);
            }
        }
        return forms;
    }

    /**
     * Unlike String.valueOf, returns null for a null value rather than the text "null", so
     * TextUtils.isEmpty treats a missing value as empty.
     */
    private String valueOf(Object value) {
        return (value == null) ? null : String.valueOf(value);
    }

    /**
     * Linear scan; a field counts as validated unless its id is in incompleteFieldsIds.
     */
    private boolean isValidated(String fieldId) {
        for (String id : incompleteFieldsIds) {
            if (id.equals(fieldId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Detaches every cached watcher from the field, because the adapter does not record which one,
     * if any, is attached to it.
     */
    private void removeTextChangedListener(BaseFormTextField formTextField) {
        for (TextWatcher textWatcher: textWatcherMap.values()) {
            formTextField.removeTextChangedListener(textWatcher);
        }
    }

    /**
     * In read-only mode only the title is set; the subtitle text and visibility stay as the widget
     * had them.
     */
    private void setFormTitle(View view, Field field) {
        FormTitle title = (FormTitle) view;
        title.setTitle(field.getTitle());

        String subtitleText = field.getSubtitle();
        boolean subtitleIsVisible = !TextUtils.isEmpty(field.getSubtitle());

        if (isEditing) {
            title.setSubtitle(subtitleText);
            title.setSubtitleIsVisible(subtitleIsVisible);
        }
    }

    private void setSubFormTitle(View view, Field field) {
        SubformTitle subformTitle = (SubformTitle) view;
        subformTitle.setTitle(field.getTitle());

        String subtitleText = field.getSubtitle();
        boolean subtitleIsVisible = !TextUtils.isEmpty(field.getSubtitle());

        if (isEditing) {
            subformTitle.setSubtitle(subtitleText);
            subformTitle.setSubtitleIsVisible(subtitleIsVisible);
        }
    }

    /**
     * Attaches the cached watcher for the field and optional position; getTextWatcher builds the
     * tag.
     */
    private void addTextChangedListener(final BaseFormTextField formTextField,
                                          final Field field, final Integer optionalPosition) {
        formTextField.addTextChangedListener(
                getTextWatcher(formTextField, field, optionalPosition));
    }

    /**
     * A new watcher captures the field and position of the first bind under its tag. Later binds
     * reuse that watcher and only replace the text field it validates.
     */
    private TextWatcher getTextWatcher(final BaseFormTextField formTextField,
                                       final Field field, final Integer optionalPosition) {
        String tag = field.getId();
        if (optionalPosition != null) {
            tag += "_" + optionalPosition;
        }

        // Watchers are cached per tag, either the field id or the id plus "_" and the position,
        // such as "weight_0" and "weight_1". The same instance is returned on every bind, which
        // lets removeTextChangedListener detach it later by identity.
        // The watcher validates whichever view was bound last under its tag.
        final String watcherTag = tag;
        // Stored before the cache lookup so that a reused watcher validates the view bound now.
        textFieldMap.put(watcherTag, formTextField);
        TextWatcher textWatcher = textWatcherMap.get(tag);
        if (textWatcher != null) {
            return textWatcher;
        }

        // Only afterTextChanged acts: it writes the full text into the model at the captured
        // position and then re-validates the field.
        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence editable, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence editable, int start, int count,
                                          int after) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Writes after every change, including to empty text, so clearing a field stores
                // "" rather than removing the value.
                setFieldValue(field.getId(), editable.toString(), optionalPosition);
                BaseFormTextField formTextField = textFieldMap.get(watcherTag);

                // Number fields are valid when the text parses as a double, so "12.5" and "3" pass
                // while "" and "12,5" fail. Other fields are valid when they hold anything besides
                // whitespace, so "  " fails.
                if ("Number".equals(field.getInputType())) {
                    try {
                        Double.parseDouble(editable.toString());
                        formTextField.setIsValidated(true);
                    } catch (NumberFormatException e) {
                        formTextField.setIsValidated(false);
                    }
                } else {
                    formTextField.setIsValidated(!editable.toString().trim().isEmpty());
                }
            }
        };

        textWatcherMap.put(tag, textWatcher);
        return textWatcher;
    }

    /**
     * Read-only mode shows the Field's own value with input disabled. Editing mode shows the model
     * value and keeps it in sync through the watcher.
     */
    private void setFormTextField(View view, final Field field) {
        final FormTextField formTextField = (FormTextField) view;
        formTextField.setHint(field.getTitle());

        if (!isEditing) {
            formTextField.disable();
            formTextField.setText((String) field.getValue());
            return;
        }

        // Only "Number" gets a numeric keyboard with decimals; "Text", null and any other input
        // type string give capitalised sentence text.
        int inputType;
        String fieldInputType = field.getInputType();
        if ("Text".equals(fieldInputType)) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if ("Number".equals(fieldInputType)) {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        // Watchers are removed before the text is cleared so that setText(null) cannot write an
        // empty value into the model for this field.
        removeTextChangedListener(formTextField);
        formTextField.setText(null);
        formTextField.setHint(field.getTitle());
        formTextField.setInputType(inputType);
        formTextField.setIsValidated(isValidated(field.getId()));
        // Attached before the stored value is restored, so any text-change event raised by that
        // restore reaches the watcher.
        addTextChangedListener(formTextField, field, null);

        Object value = getFieldValue(field.getId());
        if (value != null) {
            // The stored value must be a String here; a value of any other type fails the cast.
            formTextField.setText((String) value);
        }
        formTextField.clearFocus();
    }

    /**
     * Same sequence as setFormTextField, without an input type: clear with watchers detached,
     * attach the watcher, then restore the stored value.
     */
    private void setFormTextBox(View view, final Field field) {
        final FormTextBox formTextBox = (FormTextBox) view;
        formTextBox.setHint(field.getTitle());

        if (!isEditing) {
            formTextBox.disable();
            formTextBox.setText((String) field.getValue());
            return;
        }

        removeTextChangedListener(formTextBox);
        formTextBox.setText(null);
        formTextBox.setIsValidated(isValidated(field.getId()));
        addTextChangedListener(formTextBox, field, null);

        Object value = getFieldValue(field.getId());
        if (value != null) {
            formTextBox.setText((String) value);
        }
    }

    /**
     * In read-only mode nothing is bound, so the group shows whatever its constructor set up.
     */
    private void setFormRadioGroup(View view, final Field field) {
        if (!isEditing) {
            return;
        }

        final FormRadioGroup formRadioGroup = (FormRadioGroup) view;
        formRadioGroup.setItems(field.getOptions());
        formRadioGroup.setIsValidated(isValidated(field.getId()));
        // Selecting any item writes the selected label and marks the group validated.
        formRadioGroup.setOnCheckedChangedListener(new FormRadioGroup.OnCheckedChangedListener() {

            @Override
            public void onCheckedChanged(FormRadioGroup radioGroup, int checkedId) {
                String response = radioGroup.getSelectedItem();
                setFieldValue(field.getId(), response, null);
                radioGroup.setIsValidated(true);
            }
        });

        Object value = getFieldValue(field.getId());
        if (value != null) {
            formRadioGroup.setSelectedItem((String) value);
        }
    }

    /**
     * The label is set in both modes; read-only mode only disables the box and does not show a
     * stored value.
     */
    private void setFormCheckBox(View view, final Field field) {
        final FormCheckBox formCheckBox = (FormCheckBox) view;
        formCheckBox.setText(field.getTitle());

        if (!isEditing) {
            formCheckBox.disable();
            return;
        }

        formCheckBox.setIsValidated(isValidated(field.getId()));
        formCheckBox.setOnCheckedChangedListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                setFieldValue(field.getId(), checked, null);
                formCheckBox.setIsValidated(true);
            }
        });

        // Accepts the stored value as a Boolean, or as a string compared case-insensitively with
        // "true", so "True" checks the box and "yes" does not. Any other type, or no value, leaves
        // it unchecked.
        Object value = getFieldValue(field.getId());
        if (value != null) {
            boolean checked = false;
            if(value instanceof String) {
                String checkedString = (String) value;
                checked = checkedString.toLowerCase().equals("true");
            } else if (value instanceof Boolean) {
                checked = (Boolean) value;
            }
            formCheckBox.setChecked(checked);
        } else {
            formCheckBox.setChecked(false);
        }
    }

    private void setFormDropdown(View view, final Field field) {
        final FormDropdown formDropdown = (FormDropdown) view;
        formDropdown.setHint(field.getTitle());

        if (!isEditing) {
            formDropdown.disable();
            formDropdown.setText((String) field.getValue());
            return;
        }

        final List<String> options = field.getOptions();
        FormDropdownAdapter adapter = new FormDropdownAdapter(getContext(), options);

        // Cleared first so that a widget that previously showed another selection shows none when
        // the field has no stored value.
        formDropdown.setSelectedItemPosition(AdapterView.INVALID_POSITION);
        formDropdown.setIsValidated(isValidated(field.getId()));
        formDropdown.setAdapter(adapter);
        formDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedOption = (String) formDropdown.getSelectedItem();
                setFieldValue(field.getId(), selectedOption, null);
                formDropdown.setIsValidated(true);
            }
        });

        // indexOf gives -1 for a value that is not among the options, so such a value shows no
        // selection.
        Object value = getFieldValue(field.getId());
        if (value != null) {
            formDropdown.setSelectedItemPosition(options.indexOf((String) value));
        }
    }

    /**
     * Two linked dropdowns: the first list comes from the field's options and the second from
     * getOptions for the chosen first item. A value is written only when a second item is picked,
     * as "first, second"; choosing the first item alone stores nothing.
     */
    private void setFormDoubleDropdown(View view, final Field field) {
        final FormDoubleDropdown formDoubleDropdown = (FormDoubleDropdown) view;
        formDoubleDropdown.setHint(0, field.getTitle());

        if (!isEditing) {
            formDoubleDropdown.disable();
            formDoubleDropdown.setText(0, (String) field.getValue());
            return;
        }

        final List<String> optionsFirst = field.getOptions();
        FormDropdownAdapter adapterFirst = new FormDropdownAdapter(getContext(), optionsFirst);

        // The title is the first dropdown's hint and the subtitle is the second's.
        formDoubleDropdown.setHint(1, field.getSubtitle());
        formDoubleDropdown.setIsValidated(isValidated(field.getId()));
        formDoubleDropdown.setAdapter(0, adapterFirst);
        formDoubleDropdown.setOnItemClickListener(0,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        String selectedOption = (String) formDoubleDropdown.getSelectedItem(0);
                        // The second list is refilled on each first-list choice so it matches the
                        // current first item; when getOptions returns null the old second list
                        // stays.
                        List<String> optionsSecond = getOptions(field.getSelectionOptions(),
                                selectedOption);
                        if (optionsSecond != null) {
                            FormDropdownAdapter adapterSecond = new FormDropdownAdapter(
                                    getContext(), optionsSecond);
                            formDoubleDropdown.setAdapter(1, adapterSecond);
                        }
                    }
                });
        formDoubleDropdown.setOnItemClickListener(1,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        String selectedFirstOption = (String) formDoubleDropdown.getSelectedItem(0);
                        String selectedSecondOption = (String) formDoubleDropdown.getSelectedItem(1);
                        // Example: choosing "Left" then "Upper" stores "Left, Upper".
                        String response = selectedFirstOption + ", " +
                                selectedSecondOption;
                        setFieldValue(field.getId(), response, null);
                        formDoubleDropdown.setIsValidated(true);
                    }
                });

        // Only the first stored value is used.
        List<Object> value = getFieldValues(field.getId());
        if (!isValues(value)) {
            return;
        }

        // Stored as "first, second"
        String responseValues = (String) value.get(0);
        // Splitting "Left, Upper" gives "Left" and "Upper". A value with no ", " gives one piece,
        // which restores only the first dropdown, and pieces after the second are ignored.
        String[] responseValuesSplit = responseValues.split(", ");

        String firstResponseValue = null;
        if (responseValuesSplit.length > 0) {
            firstResponseValue = responseValuesSplit[0];
        }
        if (firstResponseValue != null) {
            formDoubleDropdown.setSelectedItemPosition(0,
                    optionsFirst.indexOf(firstResponseValue));
        }

        // The second list is rebuilt from the restored first value before selecting, because no
        // second adapter has been set on this bind.
        if (1 < responseValuesSplit.length) {
            String secondResponseValue = responseValuesSplit[1];
            List<String> optionsSecond = getOptions(field.getSelectionOptions(),
                    firstResponseValue);
            if (optionsSecond != null) {
                int position = optionsSecond.indexOf(secondResponseValue);
                FormDropdownAdapter adapterSecond = new FormDropdownAdapter(getContext(),
                        optionsSecond);
                formDoubleDropdown.setAdapter(1, adapterSecond);
                formDoubleDropdown.setSelectedItemPosition(1, position);
            }
        }
    }

    /**
     * A dropdown whose trigger item reveals a free-text field. When the trigger is chosen, the
     * typed text becomes the field's value in place of the option label.
     */
    private void setFormTextFieldDropdown(View view, final Field field) {
        final FormTextFieldDropdown formTextFieldDropdown = (FormTextFieldDropdown) view;
        formTextFieldDropdown.setDropdownHint(field.getTitle());

        if (!isEditing) {
            formTextFieldDropdown.disable();
            formTextFieldDropdown.setText((String) field.getValue());
            return;
        }

        final List<String> options = field.getOptions();
        FormDropdownAdapter adapter = new FormDropdownAdapter(getContext(), options);

        // Resets the widget to a hidden, empty text field with no selection and no watcher, so
        // state from an earlier bind of this widget does not linger.
        removeTextChangedListener(formTextFieldDropdown);
        formTextFieldDropdown.setTextFieldText(null);
        formTextFieldDropdown.setTextFieldHint(field.getTitle());
        formTextFieldDropdown.setTextFieldIsVisible(false);
        formTextFieldDropdown.setSelectedItemPosition(AdapterView.INVALID_POSITION);
        formTextFieldDropdown.setTextFieldInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        formTextFieldDropdown.setTriggerItem(field.getTriggerOption());
        formTextFieldDropdown.setIsValidated(isValidated(field.getId()));
        formTextFieldDropdown.setAdapter(adapter);
        formTextFieldDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedOption = (String) formTextFieldDropdown.getSelectedItem();
                boolean isTriggerItem = selectedOption.equals(
                        formTextFieldDropdown.getTriggerItem());

                // Choosing the trigger attaches the watcher so that typing replaces the stored
                // value. Choosing any other item detaches it and marks the widget validated.
                if (isTriggerItem) {
                    addTextChangedListener(formTextFieldDropdown, field, null);
                } else {
                    removeTextChangedListener(formTextFieldDropdown);
                    formTextFieldDropdown.setIsValidated(true);
                }

                // Written after the watcher change, so the stored value is the option label until
                // the user types.
                setFieldValue(field.getId(), selectedOption, null);
            }
        });

        // Example with options "Yes", "No", "Other" and trigger "Other": a stored "No" selects
        // index 1 and hides the text field. "Other" selects index 2, shows an empty field and
        // attaches the watcher. "Sometimes" is not an option, so index 2 is selected and the field
        // is shown holding "Sometimes", without a watcher attached on this bind.
        Object value = getFieldValue(field.getId());
        if (value != null) {
            String stringValue = (String) value;
            String triggerItem = formTextFieldDropdown.getTriggerItem();

            int stringValuePosition = options.indexOf(stringValue);
            int triggerItemPosition = options.indexOf(triggerItem);
            int selectedItemPosition = (stringValuePosition != -1) ? stringValuePosition :
                    triggerItemPosition;

            boolean notInOptions = stringValuePosition == -1;
            boolean isTriggerItem = stringValue.equals(triggerItem);
            formTextFieldDropdown.setSelectedItemPosition(selectedItemPosition);
            formTextFieldDropdown.setTextFieldIsVisible(notInOptions || isTriggerItem);

            // The text is filled before any watcher is attached, so restoring it writes nothing
            // back.
            if (!options.contains(stringValue)) {
                formTextFieldDropdown.setTextFieldText(stringValue);
            }
            if (isTriggerItem) {
                addTextChangedListener(formTextFieldDropdown, field, null);
            }
        }
    }

    /**
     * Listeners are set in both modes. Photos come from the model when editing and from the
     * Field's own values otherwise.
     */
    private void setFormImages(View view, final Field field) {
        FormImages formImages = (FormImages) view;

        if (!isEditing) {
            formImages.disable();
        }

        formImages.setFormImagesListener(new FormImages.FormImagesListener() {

            @Override
            public void onAddPhotoClick() {
                if (onFormItemClickListener != null) {
                    onFormItemClickListener.onAddPhotoClick(field);
                }
            }

            @Override
            public void onPhotoClick(String photoPath) {
                if (onFormItemClickListener != null) {
                    onFormItemClickListener.onPhotoClick(photoPath);
                }
            }

            @Override
            public void onPhotoDeleteClick(int photoPosition) {
                // Deletes are forwarded only while editing, even though the listener is also set
                // in read-only mode.
                if (onFormItemClickListener != null && isEditing) {
                    onFormItemClickListener.onPhotoDeleteClick(field, photoPosition);
                }
            }
        });

        List<Object> photoPaths;
        if (isEditing) {
            photoPaths = getFieldValues(field.getId());
        } else {
            photoPaths = field.getValues();
        }

        // Each thumbnail is loaded at a size derived from a third of the screen width in pixels
        // (360 on a 1080-pixel-wide screen), passed through VulaUtils.convertPixelsToDp.
        if (isValues(photoPaths)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            for (final FormImageView formImageView : formImages.getFormImageViews(photoPaths)) {
                int maxRequiredSize = (int) VulaUtils.convertPixelsToDp(
                        (displayMetrics.widthPixels / 3), getContext());
                VulaUtils.loadImageWithFallback(getContext(), formImageView.getImagePath(),
                    null, 0, formImageView, maxRequiredSize);
            }
        } else {
            // With no photos the widget is reset and told whether this bind follows a deletion.
            formImages.initFormImages(imageDeleted);
        }
        // Cleared after every images bind, so the deletion flag is used only once.
        imageDeleted = false;
    }

    /**
     * Shows a subform entry, marked complete when the model holds values for it. When the subform
     * repeats and has values, "add another" is appended to the title and one item is listed per
     * stored Form.
     */
    private void setFormSubform(View view, final Field field) {
        if (!isEditing) {
            return;
        }

        List<Object> values = getFieldValues(field.getId());
        boolean hasValues = isValues(values);
        boolean generatesSubform = field.getForm().generatesSubforms();

        boolean isValidated = isValidated(field.getId());
        // Having values overrides an incomplete mark: the id is removed from incompleteFieldsIds,
        // so later binds also show the row as validated.
        if (!isValidated && hasValues) {
            incompleteFieldsIds.remove(field.getId());
            isValidated = true;
        }

        String title = field.getTitle();
        if (generatesSubform && hasValues) {
            title += getContext().getString(R.string.suffix_add_another);
        }

        final FormSubform formSubform = (FormSubform) view;
        formSubform.setTitle(title);
        formSubform.setClickable(true);
        formSubform.setEnabled(true);
        formSubform.setIsComplete(hasValues);
        formSubform.setIsValidated(isValidated);
        formSubform.setOnSubformClickListener(new FormSubform.OnSubformClickListener() {

            @Override
            public void onSubformClick(View view) {
                // Passes -1 unless the subform is non-repeating and already filled, in which case
                // 0 refers to the existing entry. Both flags are captured at bind time.
                int position = -1;
                if (!generatesSubform && hasValues) {
                    position = 0;
                }
                onFormItemClickListener.onSubformClick(field.getId(), position);
            }

            @Override
            public void onSubformItemClick(View view, int position) {
                // An item position is forwarded only when values exist; otherwise -1 is sent.
                if (!hasValues) {
                    position = -1;
                }
                onFormItemClickListener.onSubformClick(field.getId(), position);
            }

            @Override
            public void onSubformItemDeleteClick(View view, int position) {
                onFormItemClickListener.onSubformItemDeleteClick(field.getId(), position);
            }
        });

        // Item titles come from the stored Form values; non-Form values are skipped, so the list
        // can be shorter than values.
        if (hasValues && generatesSubform) {
            List<String> itemTitles = new ArrayList<>();
            for (Form form: getFormValues(values)) {
                itemTitles.add(form.getTitle());
            }
            formSubform.setItems(itemTitles);
        } else {
            formSubform.clearItems();
        }
    }

    /**
     * Fills the patient summary from the subfields of a Section stored as the field's value.
     * Subfields are matched by id, and any id that is absent leaves its part null. Date and time
     * come from the patient held by the shared form model.
     */
    private void setFormPatientDetails(View view, Field field) {
        FormPatientDetails formPatientDetails = (FormPatientDetails) view;

        String firstName = null;
        String surname = null;
        String gender = null;
        String age = null;
        String weightInKg = null;
        String IDNumber = null;
        String phoneNumber = null;

        List<Field> fields = ((Section) field.getValue()).getFields();
        for (Field subField : fields) {
            if ("first_name".equals(subField.getId())) {
                firstName = (String) subField.getValue();
            } else if ("surname".equals(subField.getId())) {
                surname = (String) subField.getValue();
            } else if ("gender".equals(subField.getId())) {
                gender = (String) subField.getValue();
            } else if ("age".equals(subField.getId())) {
                age = (String) subField.getValue();
            } else if ("weight_in_kg".equals(subField.getId())) {
                weightInKg = (String) subField.getValue();
            } else if ("id_number".equals(subField.getId())) {
                IDNumber = (String) subField.getValue();
            } else if ("phone_number".equals(subField.getId())) {
                phoneNumber = (String) subField.getValue();
            }
        }

        formPatientDetails.setFirstNameAndSurname(firstName, surname);
        formPatientDetails.setGenderAndAge(gender, age);
        formPatientDetails.setWeight(weightInKg);
        formPatientDetails.setIdNumber(IDNumber);
        formPatientDetails.setPhoneNumber(phoneNumber);

        String date = formModel.getPatient().getReadableCreationDateString();
        formPatientDetails.setDate(date);
        String time = formModel.getPatient().getReadableCreationTimeString();
        formPatientDetails.setTime(time);
    }

    private void setFormEyeResults(View view, Field field) {
        FormEyeResults formEyeResults = (FormEyeResults) view;

        // Eye positions: 1 is right, 0 is left
        List<Field> fields = ((Section) field.getValue()).getFields();
        for (Field subField : fields) {
            String subFieldId = subField.getId();
            // valueOf keeps a missing answer as null rather than "null"; subfield ids not listed
            // below are ignored.
            String subFieldValue = valueOf(subField.getValue());

            if ("score_right".equals(subFieldId)) {
                formEyeResults.setVision(1, subFieldValue);
            } else if ("score_left".equals(subFieldId)) {
                formEyeResults.setVision(0, subFieldValue);
            } else if ("pain_type_right".equals(subFieldId)) {
                formEyeResults.setEyePain(1, subFieldValue);
            } else if ("pain_type_left".equals(subFieldId)) {
                formEyeResults.setEyePain(0, subFieldValue);
            } else if ("cant_see_right".equals(subFieldId)) {
                formEyeResults.setLostVision(1, subFieldValue);
            } else if ("cant_see_left".equals(subFieldId)) {
                formEyeResults.setLostVision(0, subFieldValue);
            } else if ("appearance_right".equals(subFieldId)) {
                formEyeResults.setLooksUnusual(1, subFieldValue);
            } else if ("appearance_left".equals(subFieldId)) {
                formEyeResults.setLooksUnusual(0, subFieldValue);
            } else if ("how_long_right".equals(subFieldId)) {
                formEyeResults.setDuration(1, subFieldValue);
            } else if ("how_long_left".equals(subFieldId)) {
                formEyeResults.setDuration(0, subFieldValue);
            }
        }
    }

    /**
     * Eye test rows only forward a click with the field id; item clicks and deletes are ignored,
     * and in read-only mode nothing is bound.
     */
    private void setFormEyeTest(View view, final Field field) {
        if (!isEditing) {
            return;
        }

        FormSubform formSubform = (FormSubform) view;
        formSubform.setTitle(field.getTitle());
        formSubform.setIsValidated(isValidated(field.getId()));
        formSubform.setOnSubformClickListener(new FormSubform.OnSubformClickListener() {

            @Override
            public void onSubformClick(View view) {
                onFormItemClickListener.onEyeTestClick(field.getId());
            }

            @Override
            public void onSubformItemClick(View view, int position) {}

            @Override
            public void onSubformItemDeleteClick(View view, int position) {}
        });
    }

    private void setFormBurnArea(View view, final Field field) {
        if (!isEditing) {
            return;
        }

        final FormSubform formSubform = (FormSubform) view;
        formSubform.setTitle(field.getTitle());

        // Completion is read from the main form model, never the subform model, by checking that
        // calculate_burn_area has a value.
        boolean isComplete = formModel.getFieldValue("calculate_burn_area") != null;
        boolean isValidated = isValidated(field.getId());

        formSubform.setIsComplete(isComplete);
        formSubform.setIsValidated(isValidated);
        formSubform.setOnSubformClickListener(new FormSubform.OnSubformClickListener() {

            @Override
            public void onSubformClick(View view) {
                onFormItemClickListener.onBurnAreaClick(field.getId());
            }

            @Override
            public void onSubformItemClick(View view, int position) {}

            @Override
            public void onSubformItemDeleteClick(View view, int position) {}
        });
    }

    /**
     * Bound in both modes. The first option is used as the hint, so the field needs at least one
     * option.
     */
    private void setFormExpandableCheckBox(View view, final Field field) {
        final FormExpandableCheckBox formExpandableCheckBox = (FormExpandableCheckBox) view;

        List<String> options = field.getOptions();

        int inputType;
        String fieldInputType = field.getInputType();
        if ("Text".equals(fieldInputType)) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if ("Number".equals(fieldInputType)) {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        // Detached before new listeners are set so earlier watchers do not receive text set during
        // this bind.
        removeTextChangedListener(formExpandableCheckBox.getTextField());
        formExpandableCheckBox.setText(field.getTitle());
        formExpandableCheckBox.setTextFieldHint(options.get(0));
        formExpandableCheckBox.setTextFieldInputType(inputType);
        formExpandableCheckBox.setOnCheckedChangedListener(
                new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                // Unchecking stores "" in place of the answer; checking writes nothing until text
                // is typed.
                if (!checked) {
                    setFieldValue(field.getId(), "", null);
                }
            }
        });
        // The watcher tag is the plain field id, shared with any other text row that uses this id.
        addTextChangedListener(formExpandableCheckBox.getTextField(), field, null);

        Object value = getFieldValue(field.getId());
        if (value != null) {
            formExpandableCheckBox.setTextFieldText((String) value);
        }
    }

    /**
     * Two text fields under one box, stored as positions 0 and 1 of the field's values with
     * watcher tags id_0 and id_1. The field needs at least two options for the hints.
     */
    private void setFormExpandableCheckBoxDouble(View view, final Field field) {
        final FormExpandableCheckBoxDouble formExpandableCheckBoxDouble =
                (FormExpandableCheckBoxDouble) view;

        List<String> options = field.getOptions();
        String hintFirst = options.get(0);
        String hintSecond = options.get(1);

        int inputType;
        String fieldInputType = field.getInputType();
        if ("Text".equals(fieldInputType)) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if ("Number".equals(fieldInputType)) {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        removeTextChangedListener(formExpandableCheckBoxDouble.getTextField(0));
        removeTextChangedListener(formExpandableCheckBoxDouble.getTextField(1));
        formExpandableCheckBoxDouble.setText(field.getTitle());
        formExpandableCheckBoxDouble.setTextFieldHint(hintFirst, 0);
        formExpandableCheckBoxDouble.setTextFieldHint(hintSecond, 1);
        formExpandableCheckBoxDouble.setTextFieldInputType(inputType, 0);
        formExpandableCheckBoxDouble.setTextFieldInputType(inputType, 1);
        formExpandableCheckBoxDouble.setOnCheckedChangedListener(
                new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                if (!checked) {
                    // Clears both positions to "" when unchecked.
                    setFieldValue(field.getId(), "", 0);
                    setFieldValue(field.getId(), "", 1);
                }
            }
        });

        FormTextField formTextFieldFirst = formExpandableCheckBoxDouble.getTextField(0);
        FormTextField formTextFieldSecond = formExpandableCheckBoxDouble.getTextField(1);

        addTextChangedListener(formTextFieldFirst, field, 0);
        addTextChangedListener(formTextFieldSecond, field, 1);

        // Once any values exist, the stored list must hold both positions, because index 1 is read
        // directly. An empty string leaves that text field untouched.
        List<Object> values = getFieldValues(field.getId());
        if (isValues(values)) {
            String firstValue = (String) values.get(0);
            if (!TextUtils.isEmpty(firstValue)) {
                formExpandableCheckBoxDouble.setTextFieldText(firstValue, 0);
            }
            String secondValue = (String) values.get(1);
            if (!TextUtils.isEmpty(secondValue)) {
                formExpandableCheckBoxDouble.setTextFieldText(secondValue, 1);
            }
        }
    }

    /**
     * Summary values come from formModel.createBurnsSummary. A null summary gets a height of 0 and
     * leaves the displayed values unchanged.
     */
    private void setFormBurnsSummary(View view) {
        FormBurnsSummary formBurnsSummary = (FormBurnsSummary) view;
        BurnsSummary summary = formModel.createBurnsSummary();
        int height = (summary == null) ? 0 : AbsListView.LayoutParams.WRAP_CONTENT;

        formBurnsSummary.setLayoutParams(
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

        if (summary == null) {
            return;
        }

        formBurnsSummary.setFirstValue(
                summary.getFirstLitres(), summary.getFirstMillilitresPerHour());
        formBurnsSummary.setNextValue(
                summary.getNextLitres(), summary.getNextMillilitresPerHour());
        formBurnsSummary.setTotalValue(summary.getTotalLitres());
    }

    /**
     * Uses one of two sources: a comma-separated "burns_summary" string in the main model or, when
     * that is absent, the separate depth ticks and burned percentage. Patient images are then
     * assigned to the front or back slot.
     */
    private void setFormBurnsViewSummary(View view, Field field) {
        final FormBurnsViewSummary formBurnsSummary = (FormBurnsViewSummary) view;
        final FormModel model = FormModel.getInstance();
        Object summary = model.getFieldValue("burns_summary");
        if (summary != null && summary instanceof String) {
            // Needs at least four comma-separated numbers, each trimmed and rounded, so "12.4,
            // 30.6, 0, 43" shows 12, 31, 0 and 43.
            String[] depthSummary = ((String) summary).split(",");
            formBurnsSummary.setFullValue(Math.round(Float.parseFloat(depthSummary[0].trim())));
            formBurnsSummary.setPartialValue(Math.round(Float.parseFloat(depthSummary[1].trim())));
            formBurnsSummary.setIndeterminateValue(Math.round(Float.parseFloat(depthSummary[2].trim())));
            formBurnsSummary.setTotalValue(Math.round(Float.parseFloat(depthSummary[3].trim())));
        } else {
            // Each tick is set only from a Boolean; any other type, or no value, clears it.
            summary = model.getFieldValue("burn_depth_full_thickness");
            if (summary != null && summary instanceof Boolean) {
                formBurnsSummary.setFullTick((Boolean) summary);
            } else {
                formBurnsSummary.setFullTick(false);
            }
            summary = model.getFieldValue("burn_depth_partial_thickness");
            if (summary != null && summary instanceof Boolean) {
                formBurnsSummary.setPartialTick((Boolean) summary);
            } else {
                formBurnsSummary.setPartialTick(false);
            }
            summary = model.getFieldValue("burn_depth_indeterminate");
            if (summary != null && summary instanceof Boolean) {
                formBurnsSummary.setIndeterminateTick((Boolean) summary);
            } else {
                formBurnsSummary.setIndeterminateTick(false);
            }
            // The percentage must be a numeric string; an absent or non-string value shows 0.
            summary = model.getFieldValue("percentage_of_body_burned");
            if (summary != null && summary instanceof String) {
                formBurnsSummary.setTotalValue(Math.round(Float.parseFloat(((String)summary).trim())));
            } else {
                formBurnsSummary.setTotalValue(0);
            }
        }

        // Only images with a URL and a reference starting "burnpic_" are used. A reference
        // containing "_front_" fills the front slot and any other fills the back slot, and a later
        // match replaces an earlier one.
        List<PatientImage> images = model.getPatient().getPatientImages();
        for (PatientImage patientImage : images) {
            if (patientImage.getUrl() != null && patientImage.getReference() != null &&
                    patientImage.getReference().startsWith("burnpic_")) {
                if (patientImage.getReference().contains("_front_")) {
                    formBurnsSummary.setFrontImageUrl(patientImage.getUrl());
                } else {
                    formBurnsSummary.setBackImageUrl(patientImage.getUrl());
                }
            }
        }
    }

    /**
     * Skips read-only mode and the last field, leaving their divider as it was. Field types
     * without a case below are left untouched.
     */
    private void setDivider(View view, int formViewType, int position) {
        if (!isEditing) {
            return;
        }

        // itemCount is the next field's index; when it reaches getCount there is no next field.
        int itemCount = position + 1;
        if (itemCount >= getCount()) {
            return;
        }

        Field currentField = getItem(position);
        Field nextField = getItem(itemCount);
        boolean visibility = dividerRequired(currentField, nextField);

        String message = "setDivider " + currentField.getFieldType();

        switch (formViewType) {
            case Field.INDEX_TEXT_BOX:
                ((FormTextBox) view).setBottomDividerIsVisible(visibility);
                break;
            case Field.INDEX_DROP_DOWN:
                ((FormDropdown) view).setBottomDividerIsVisible(visibility);
                break;
            case Field.INDEX_DOUBLE_DROP_DOWN:
                ((FormDoubleDropdown) view).setBottomDividerIsVisible(visibility);
                break;
            case Field.INDEX_TEXT_FIELD_DROP_DOWN:
                ((FormTextFieldDropdown) view).setBottomDividerIsVisible(visibility);
                break;
            case Field.INDEX_SUBFORM:
                ((FormSubform) view).setBottomDividerIsVisible(visibility);
                break;
            case Field.INDEX_BURN_AREA:
                ((FormSubform) view).setBottomDividerIsVisible(visibility);
                break;
        }
    }

    /**
     * The divider shows unless the next field is a text box, dropdown, double dropdown, text-field
     * dropdown or subform. For example, a dropdown before a title shows it, and a dropdown before
     * another dropdown hides it.
     */
    private boolean dividerRequired(Field currentField, Field nextField) {
        boolean visibility = false;

        String nextFieldType = nextField.getFieldType();
        if ("Text Box".equals(nextFieldType)) {
            visibility = false;
        } else if ("Drop Down".equals(nextFieldType)) {
            visibility = false;
        } else if ("Double Drop Down".equals(nextFieldType)) {
            visibility = false;
        } else if ("Text Field Drop Down".equals(nextFieldType)) {
            visibility = false;
        } else if ("Subform".equals(nextFieldType)) {
            visibility = false;
        } else {
            visibility = true;
        }

        // The current field's own type then overrides that result. A subform always shows the
        // divider. A text-field dropdown with a stored value shows it exactly when its text field
        // is visible, meaning the value is free text or the trigger item, matching
        // setFormTextFieldDropdown.
        String type = currentField.getFieldType();
        if ("Text Field Drop Down".equals(type)) {
            // Reads the main form model directly, not through the subform-aware getFieldValue.
            Object selectedValue = formModel.getFieldValue(currentField.getId());
            if (selectedValue != null) {
                String stringValue = (String) selectedValue;
                List<String> options = currentField.getOptions();
                String triggerOption = currentField.getTriggerOption();

                int selectedValuePosition = options.indexOf(stringValue);
                boolean notInOptions = selectedValuePosition == -1;
                boolean isTriggerOption = stringValue.equals(triggerOption);

                visibility = notInOptions || isTriggerOption;
            }
        } else if ("Subform".equals(type)) {
            visibility = true;
        }

        return visibility;
    }

    public void configureBurnsSummary() {
        // Only configure form specialisation for burns (3)
        if (3L == formModel.getSpecialisationId()) {
            // Acts only for specialisation 3 while editing.
            if (isEditing) {
                String weightInKg = getBurnsSummaryData("weight_in_kg");
                String percentageOfBodyBurned = getBurnsSummaryData("percentage_of_body_burned");

                boolean hasWeightInKg = !TextUtils.isEmpty(weightInKg);
                boolean hasPercentageOfBodyBurned = !TextUtils.isEmpty(percentageOfBodyBurned);

                // Example: the first call with weight "70" and percentage "20" compares against
                // null old values, finds a change and reinserts the summary row. A repeat call
                // with the same values does nothing, and clearing either value hides the row
                // again.
                if (hasWeightInKg && hasPercentageOfBodyBurned) {
                    boolean isWeightInKgDifferent = hasBurnsSummaryDataChanged(weightInKg,
                            weightInKgOld);
                    boolean isPercentageOfBodyBurnedDifferent = hasBurnsSummaryDataChanged(
                            percentageOfBodyBurned, percentageOfBodyBurnedOld);

                    if (isWeightInKgDifferent || isPercentageOfBodyBurnedDifferent) {
                        removeHiddenField("burns_summary", 3L);
                        notifyDataSetChanged();
                    }
                } else if (!hasWeightInKg || !hasPercentageOfBodyBurned) {
                    // addHiddenField returns at once if the row is already hidden, so repeated
                    // calls change nothing.
                    addHiddenField("burns_summary", 3L);
                }

                // Updated on every editing call, even when nothing was reinserted, so each change
                // is measured from the last call.
                weightInKgOld = weightInKg;
                percentageOfBodyBurnedOld = percentageOfBodyBurned;
            }
        }
    }

    private String getBurnsSummaryData(String fieldId) {
        Object fieldValue = getFieldValue(fieldId);
        return valueOf(fieldValue);
    }

    /**
     * newFieldValue is non-null here because the caller checked it is not empty; a null old value
     * always counts as changed.
     */
    private boolean hasBurnsSummaryDataChanged(String newFieldValue, String oldFieldValue) {
        return !newFieldValue.equals(oldFieldValue);
    }

    /**
     * Does nothing for another specialisation, or when the id is already hidden. Otherwise it
     * removes the first field with the id and records the id of the field before it (none when it
     * was first), so removeHiddenField can restore its place.
     */
    private void addHiddenField(String fieldId, long specialisationId) {
        HiddenField hiddenField = hiddenFieldsMap.get(fieldId);
        if (specialisationId != formModel.getSpecialisationId() || hiddenField != null) {
            return;
        }

        for (int position = 0; position < getCount(); position++) {
            Field field = getItem(position);
            if (fieldId.equals(field.getId())) {
                objects.remove(field);

                hiddenField  = new HiddenField();
                hiddenField.setField(field);
                if (position > 0) {
                    hiddenField.setPreviousFieldId(getItem(position - 1).getId());
                }
                hiddenFieldsMap.put(field.getId(), hiddenField);

                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Reinserts the field just after the recorded previous field. When there was none, or that
     * field is no longer in the list, it goes to index 0.
     */
    private void removeHiddenField(String fieldId, long specialisationId) {
        HiddenField hiddenField = hiddenFieldsMap.get(fieldId);
        if (specialisationId != formModel.getSpecialisationId() || hiddenField == null) {
            return;
        }

        hiddenFieldsMap.remove(fieldId);

        int position = 0;
        if (hiddenField.getPreviousFieldId() != null) {
            for (int index = 0; index < getCount(); index++) {
                Field field = getItem(index);
                if (hiddenField.getPreviousFieldId().equals(field.getId())) {
                    position = index + 1;
                    break;
                }
            }
        }

        objects.add(position, hiddenField.getField());
        notifyDataSetChanged();
    }

    /**
     * Sets the pool limit to zero for every field view type, so the shared pool holds none of
     * their scrapped holders and new ones come from onCreateViewHolder.
     */
    public void setUnlimitedViewItems(RecyclerView.RecycledViewPool recycledViewPool) {
        // One entry per field view type (0 to 19)
        for (int formViewType = 0; formViewType < Field.FIELD_COUNT; formViewType++) {
            recycledViewPool.setMaxRecycledViews(OBJECT_BASE + formViewType, 0);
        }
        // Nor is the header's holder kept, so a header put in place of another one is shown.
        recycledViewPool.setMaxRecycledViews(0, 0);
    }

    /**
     * Read and reset by the next images bind, so it must be set before that row is refreshed.
     */
    public void setImageDeleted(boolean imageDeleted) {
        this.imageDeleted = imageDeleted;
    }

    public void setOnFormItemClickListener(OnFormItemClickListener onFormItemClickListener) {
        this.onFormItemClickListener = onFormItemClickListener;
    }

    /**
     * Callbacks for actions the adapter cannot handle itself, each given the field id or Field
     * involved.
     */
    public interface OnFormItemClickListener {
        /**
         * position is -1, or the index of an existing subform entry as computed in setFormSubform.
         */
        void onSubformClick(String fieldId, int position);

        void onSubformItemDeleteClick(String subformId, int position);

        void onAddPhotoClick(Field field);

        void onPhotoClick(String imagePath);

        void onPhotoDeleteClick(Field field, int position);

        void onMobileNumberClicked(String phoneNumber);

        void onBurnAreaClick(String subformId);

        void onEyeTestClick(String fieldId);
    }
}
