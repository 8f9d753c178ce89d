/*
 * Holds one form session as a process-wide singleton: a form definition is deep-copied into a
 * value-holding data form and an untouched layout form, and callers then read and write field
 * values by field id. The same state maps both ways between the data form and a Patient:
 * populateForm fills fields from a stored patient, and createPatient rebuilds a patient from the
 * fields, flattening subform items into suffixed info keys. Flattened field lists for editor and
 * viewer screens, required-field validation, and burns advice text and fluid figures are all
 * derived from these two forms. The singleton can be saved to and restored from a Bundle through
 * Parcelable, with the patient reloaded from the Realm database by id.
 */
package com.cyletix.vula.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyletix.vula.R;
import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.model.patient.PatientInfo;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.practice.PreferredPractice;
import com.cyletix.vula.model.specialisations.BurnsSummary;
import com.cyletix.vula.model.specialisations.Field;
import com.cyletix.vula.model.specialisations.Form;
import com.cyletix.vula.model.specialisations.Section;
import com.cyletix.vula.model.specialisations.SelectionOption;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Form data and operations
 */

public class FormModel implements Parcelable {
    /**
     * Also the Bundle key under which save and restore store the singleton.
     */
    private static final String TAG = FormModel.class.getSimpleName();
    /**
     * Item index meaning "no subform item": getSubform reads the template from the layout form,
     * and setFieldValue compares field ids without an "_n" suffix.
     */
    private static final int DEFAULT_SUBFORM_ITEM_INDEX = -1;

    /**
     * Shared by every caller of getInstance; restore only fills it while it is still null.
     */
    private static FormModel formInstance;

    private Patient patient;
    /**
     * Holds the values the user enters; every lookup, set, validate and createPatient walks this
     * copy.
     */
    private Form dataForm;
    /**
     * Separate deep copy of the same form, used for structure only (editor fields, titles,
     * next-field lookup, subform templates), so value edits on dataForm never reach it.
     */
    private Form layoutForm;
    private long specialisationId;
    /**
     * Becomes true on setFieldValue, addFieldValue and editFieldValue, even when no field id
     * matches; only clearForm resets it.
     */
    private boolean isData = false;

    private Practice referralPractice;

    /**
     * Lazily creates the singleton; not synchronized, so it assumes calls from one thread.
     */
    public static FormModel getInstance() {
        if (formInstance == null) {
            formInstance = new FormModel();
        }

        return formInstance;
    }

    /**
     * Restores only when the bundle carries the TAG key and no instance exists yet, so a live
     * instance is never replaced by the saved one.
     */
    public static void restore(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(TAG) && formInstance == null) {
                formInstance = savedInstanceState.getParcelable(TAG);
            }
        }
    }

    public static void save(Bundle outState) {
        outState.putParcelable(TAG, formInstance);
    }

    public FormModel() {

    }

    /**
     * Resetting both forms makes isEmpty true again, so the next setForm copies a new definition;
     * specialisationId goes to -1 rather than 0.
     */
    public void clearForm() {
        dataForm = null;
        layoutForm = null;
        specialisationId = -1;
        referralPractice = null;
        patient = null;
        isData = false;
    }

    public boolean isEmpty() {
        return dataForm == null && layoutForm == null;
    }

    /**
     * Copies only while either form is missing, so later calls are ignored until clearForm. Two
     * separate copies keep data and layout independent.
     */
    public void setForm(Form form) {
        if (dataForm == null || layoutForm == null) {
            dataForm = (Form) copy(form);
            layoutForm = (Form) copy(form);
        }
    }

    /**
     * Deep copy by Java serialization round trip; the whole object graph must be Serializable. Any
     * IOException, including NotSerializableException, or ClassNotFoundException is printed and
     * null is returned instead.
     */
    private Object copy(Object input) {
        Object output = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(input);
            oos.flush();
            oos.close();

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            output = ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return output;
    }

    public Form getForm() {
        return dataForm;
    }

    public Form getDataForm() {
        return dataForm;
    }

    /**
     * Linear search of dataForm by id; the first matching field wins and null means no match.
     * dataForm must already be set by setForm or the Parcel constructor.
     */
    public Object getFieldValue(String fieldId) {
        for (Section section : dataForm.getSections(false)) {
            for (Field field : section.getFields()) {
                if (field.getId().equals(fieldId)) {
                    return field.getValue();
                }
            }
        }

        return null;
    }

    public Object getFieldValue(String fieldId, int index) {
        for (Section section : dataForm.getSections(false)) {
            for (Field field : section.getFields()) {
                if (field.getId().equals(fieldId)) {
                    return field.getValue(index);
                }
            }
        }

        return null;
    }

    /**
     * Returns the value only when its runtime class equals type exactly, so subclasses are
     * rejected. The search stops at the first field with that id even when its value has the wrong
     * type.
     */
    public Object getFieldValueForType(String fieldId, Class type, int index) {
        Object value = null;

        sectionLoop:
        for (Section section : dataForm.getSections(false)) {
            for (Field field : section.getFields()) {
                if (field.getId().equals(fieldId)) {
                    value = field.getValue(index);

                    // For example, an unfilled burns_summary image slot holding a String yields
                    // null here rather than a ClassCastException in the caller.
                    if (value == null || !value.getClass().equals(type)) {
                        value = null;
                    }

                    break sectionLoop;
                }
            }
        }

        return value;
    }

    public List<Object> getFieldValues(String fieldId) {
        for (Section section : dataForm.getSections(false)) {
            for (Field field : section.getFields()) {
                if (field.getId().equals(fieldId)) {
                    return field.getValues();
                }
            }
        }

        return null;
    }

    /**
     * A null index replaces the field's value; a non-null index sets only that slot.
     */
    public void setFieldValue(String fieldId, Object fieldValue, Integer index) {
        isData = true;

        sectionLoop:
        for (Section section : dataForm.getSections(false)) {
            for (Field field : section.getFields()) {
                if (field.getId().equals(fieldId)) {
                    if (index == null) {
                        field.setValue(fieldValue);
                    } else {
                        field.setValue(fieldValue, index);
                    }

                    break sectionLoop;
                }
            }
        }
    }

    /**
     * Unlike the other mutators this does not mark isData.
     */
    public void removeFieldValue(String fieldId, int index) {
        sectionLoop:
        for (Section section : dataForm.getSections(false)) {
            for (Field field : section.getFields()) {
                if (field.getId().equals(fieldId)) {
                    field.removeValue(index);
                    break sectionLoop;
                }
            }
        }
    }

    public void addFieldValue(String fieldId, Object fieldValue) {
        isData = true;

        sectionLoop:
        for (Section section : dataForm.getSections(false)) {
            for (Field field : section.getFields()) {
                if (field.getId().equals(fieldId)) {
                    field.addValue(fieldValue);
                    break sectionLoop;
                }
            }
        }
    }

    /**
     * Removes the value at index and then appends the new one, so the edited value ends up after
     * the field's remaining values.
     */
    public void editFieldValue(String fieldId, Object fieldValue, int index) {
        isData = true;

        sectionLoop:
        for (Section section : dataForm.getSections(false)) {
            for (Field field : section.getFields()) {
                if (field.getId().equals(fieldId)) {
                    field.removeValue(index);
                    field.addValue(fieldValue);
                    break sectionLoop;
                }
            }
        }
    }

    public Form getLayoutForm() {
        return layoutForm;
    }

    /**
     * Flattens every section of the layout form into one list; an empty list comes back when no
     * layout form is set.
     */
    public List<Field> getEditorFormFields() {
        List<Field> fields = new ArrayList<>();

        if (layoutForm != null) {
            for (Section section : layoutForm.getSections(false)) {
                fields.addAll(section.getFields());
            }

            filterFields(fields);
        }

        return fields;
    }

    /**
     * Viewer list built from dataForm, which holds the values; the first burns_advice field found
     * is dropped.
     */
    public List<Field> getViewerFormFields() {
        List<Field> fields = new ArrayList<>();

        getViewerFormFields(dataForm, fields);

        for (int i = 0; i < fields.size(); i++) {
            if ("burns_advice".equals(fields.get(i).getId())) {
                fields.remove(i);
                break;
            }
        }

        return fields;
    }

    /**
     * Sections are walked with getSections(true), unlike the false used elsewhere. Three section
     * types collapse into one synthetic field each, and every other section contributes its filled
     * fields.
     */
    private void getViewerFormFields(Form form, List<Field> fields) {
        if (form == null) {
            return;
        }

        List<Section> sections = form.getSections(true);
        Section section;

        for (int i = 0; i < sections.size(); i++) {
            section = sections.get(i);

            if ("Patient Information".equals(section.getSectionType())) {
                addCustomField(section, fields, "patient_details", "Patient Details");
            } else if ("Ophthalmology".equals(section.getSectionType())) {
                addCustomField(section, fields, "eye_results", "Eye Results");
            } else if ("Burns".equals(section.getSectionType())) {
                addCustomField(section, fields, "burns_view_summary", "Burns view summary");
            } else {
                addFields(section, fields);
            }

            addDividerField(sections, fields, i);
        }

        // addDividerField can leave a divider as the last entry, which is trimmed here so the list
        // never ends on one.
        int index = fields.size()-1;
        if (index >= 0 && "Divider".equals(fields.get(index).getFieldType())) {
            fields.remove(index);
        }
    }

    /**
     * A Title is not added directly: a synthetic copy is held and emitted only before the next
     * field that passes shouldAddField, so headings with no filled fields after them vanish. A
     * subform clears the pending title because addSubformFields adds its own titles.
     */
    private void addFields(Section section, List<Field> fields) {
        Field titleField = null;

        for (Field field : section.getFields()) {
            if (field.getId() == null) {
                continue;
            }

            // sectionHasValues checks the whole section, so a title whose section has no values at
            // all is never even held.
            if ("Title".equals(field.getFieldType()) && sectionHasValues(section)) {
                titleField = getTitleField(field.getId(), field.getTitle(), field.getSubtitle());
            } else if ("Subform".equals(field.getFieldType())) {
                addSubformFields(field, fields);
                titleField = null;
            } else {
                if (shouldAddField(field)) {
                    if (titleField != null) {
                        fields.add(titleField);
                        titleField = null;
                    }

                    fields.add(field);
                }
            }
        }
    }

    /**
     * The four fixed ids go to Patient setters; every other non-title field is stored as patient
     * info through addPatientInfo(Patient, Field). A missing value reaches the setters as null.
     */
    private void addPatientDetails(Patient patientProfile, Section section) {
        String value;

        for (Field field : section.getFields()) {
            if (skip(field)) {
                continue;
            }

            value = valueOf(field.getValue());

            if ("first_name".equals(field.getId())) {
                patientProfile.setFirstName(value);
            } else if ("surname".equals(field.getId())) {
                patientProfile.setSurname(value);
            } else if ("id_number".equals(field.getId())) {
                patientProfile.setIdNumber(value);
            } else if ("phone_number".equals(field.getId())) {
                patientProfile.setPhoneNumber(value);
            } else {
                addPatientInfo(patientProfile, field);
            }
        }
    }

    /**
     * Handles a non-details section. The comment field becomes the patient comment, burns_summary
     * is split into its summary text and two image slots, and every other field goes through the
     * per-field overload.
     */
    private void addPatientInfo(Patient patient, Section section) {
        for (Field field : section.getFields()) {
            if (skip(field)) {
                continue;
            }

            if ("comment".equals(field.getId())) {
                patient.setComment(valueOf(field.getValue()));
            } else if ("burns_summary".equals(field.getId())) {
                // Slot 0 holds the summary text; the cast assumes it is a String or null.
                String summary = (String) field.getValue(0);
                patient.putPatientInfo(field.getId(), summary);

                // An image slot not filled holds the "" left by padding up to the age in slot 3.
                PatientImage patientImage = (PatientImage) getFieldValueForType(field.getId(),
                        PatientImage.class, 1);
                if (patientImage != null) {
                    patient.putPatientImage(patientImage.getUrl(), patientImage.getReference());
                }

                patientImage = (PatientImage) getFieldValueForType(field.getId(),
                        PatientImage.class, 2);
                if (patientImage != null) {
                    patient.putPatientImage(patientImage.getUrl(), patientImage.getReference());
                }
            } else {
                addPatientInfo(patient, field);
            }
        }
    }

    /**
     * Subform items are flattened through addPatientSubform. A check box is stored only when its
     * value reads "true", and any other field only when its text is non-empty, so cleared fields
     * leave no info entry.
     */
    private void addPatientInfo(Patient patient, Field field) {
        String value;

        if ("Subform".equals(field.getFieldType())) {
            List<Form> forms = getForms(field.getValues());
            addPatientSubform(patient, forms);
        } else if ("Check Box".equals(field.getFieldType())) {
            value = valueOf(field.getValue());
            if (!TextUtils.isEmpty(value)) {
                if (value.equals("true")) {
                    String message = "CHECKBOX " + value;
                    patient.putPatientInfo(field.getId(), value);
                }
            }
        } else {
            value = valueOf(field.getValue());
            if (!TextUtils.isEmpty(value)) {
                patient.putPatientInfo(field.getId(), value);
            }
        }
    }

    /**
     * Each item's fields are stored under the field id, with "_" and the item position appended
     * when the subform generates subforms. For example, a field "dose" in the second item becomes
     * "dose_1". initPatientInfoSubformField parses the same suffix on the way back.
     */
    private void addPatientSubform(Patient patient, List<Form> forms) {
        int subformIndex = 0;
        String value;

        for (Form subform : forms) {
            for (Section section : subform.getSections(false)) {
                for (Field field : section.getFields()) {
                    value = valueOf(field.getValue());
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }

                    if ("Check Box".equals(field.getFieldType())) {
                        if (!value.equals("true")) {
                            continue;
                        }
                    }

                    String fieldId = field.getId();
                    // Without generated subforms, every item writes the bare id, so a later item
                    // overwrites an earlier one's entry.
                    if (subform.generatesSubforms()) {
                        fieldId += "_" + subformIndex;
                    }

                    patient.putPatientInfo(fieldId, value);
                }
            }

            subformIndex++;
        }
    }

    /**
     * Only the last Images field of the section is used, and each of its values must be a
     * PatientImage.
     */
    private void addPatientImages(Patient patient, Section section) {
        Field patientImagesField = null;

        for (Field field : section.getFields()) {
            if (skip(field)) {
                continue;
            }

            if ("Images".equals(field.getFieldType())) {
                patientImagesField = field;
            }
        }

        if (patientImagesField == null) {
            return;
        }

        List<Object> patientImages = patientImagesField.getValues();
        if (patientImages == null || patientImages.isEmpty()) {
            return;
        }

        PatientImage patientImage;
        for (Object object : patientImages) {
            patientImage = (PatientImage) object;
            patient.putPatientImage(patientImage.getUrl(), patientImage.getReference());
        }
    }

    /**
     * Only Title fields are skipped; protected so subclasses can widen the rule.
     */
    protected boolean skip(Field field) {
        return "Title".equals(field.getFieldType());
    }

    /**
     * Replaces a Title at the end of the list, so only the latest heading stays before fields.
     * Title A, Title B, then a field gives [B, field].
     */
    private void addTitleField(List<Field> fields, Field titleField) {
        int index = fields.size()-1;
        if (index >= 0 && "Title".equals(fields.get(index).getFieldType())) {
            fields.remove(index);
        }

        fields.add(titleField);
    }

    /**
     * Same as addFields but emits "Subform Title" headings, so nested headings differ from
     * top-level ones in the viewer list.
     */
    private void getSubformFields(Section section, List<Field> fields) {
        Field titleField = null;

        for (Field field : section.getFields()) {
            if (field.getId() == null) {
                continue;
            }

            if ("Title".equals(field.getFieldType()) && sectionHasValues(section)) {
                titleField = getSubformTitleField(field.getId(), field.getTitle(), field.getSubtitle());
            } else if ("Subform".equals(field.getFieldType())) {
                addSubformFields(field, fields);
                titleField = null;
            } else {
                if (shouldAddField(field)) {
                    if (titleField != null) {
                        fields.add(titleField);
                        titleField = null;
                    }

                    fields.add(field);
                }
            }
        }
    }

    /**
     * True when any field, titles included, has a non-empty values list.
     */
    private boolean sectionHasValues(Section section) {
        for (Field field : section.getFields()) {
            List<Object> values = field.getValues();
            if (values != null && !values.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes through the iterator so the list can shrink while it is walked; drops invalid field
     * types and the burns_advice field.
     */
    private void filterFields(List<Field> fields) {
        Iterator<Field> iterator = fields.iterator();
        Field field;

        while (iterator.hasNext()) {
            field = iterator.next();
            if (!Field.isValidFieldType(field) || "burns_advice".equals(field.getId())) {
                iterator.remove();
            }
        }
    }

    /**
     * fieldId must be non-null; returns null when no field matches.
     */
    private Field getField(Form form, String fieldId) {
        for (Section section : form.getSections(false)) {
            for (Field field : section.getFields()) {
                if (fieldId.equals(field.getId())) {
                    return field;
                }
            }
        }

        String message = "Cannot find field with id " + fieldId;
        return null;
    }

    /**
     * Walks the layout form in order and returns the first field of fieldType that comes after
     * fieldId. For example, with fields a(Text), b(Check Box), c(Text), asking for the next Text
     * after a gives c. Returns null when fieldId is null, is not found, or nothing of that type
     * follows.
     */
    public String getNextFieldId(String fieldId, String fieldType) {
        if (fieldId != null) {
            Form form = layoutForm;

            boolean indexFound = false;

            for (Section section : form.getSections(false)) {
                for (Field field : section.getFields()) {
                    if (indexFound && fieldType.equals(field.getFieldType())) {
                        return field.getId();
                    }

                    if (fieldId.equals(field.getId())) {
                        indexFound = true;
                    }
                }
            }
        }

        String message = "Cannot find field with id " + fieldId;
        return null;
    }

    /**
     * Returns the ids of required fields that are empty. A list value counts as filled when
     * non-empty, a String value only when non-blank after trim, and a numeric text field only when
     * it parses as a double. A drop-down whose value equals its trigger option is reported even
     * when filled.
     */
    public List<String> validate() {
        List<String> errorFields = new ArrayList<>();
        List<Object> values;
        String value;
        boolean isFilled;

        for (Section section : dataForm.getSections(false)) {
            for (Field field : section.getFields()) {
                if (skip(field)) {
                    continue;
                }

                if (field.isRequired()) {
                    boolean isTriggerOption = false;

                    if ("Text Field Drop Down".equals(field.getFieldType())) {
                        value = (String) field.getValue();
                        isTriggerOption = field.getTriggerOption().equals(value);
                    }

                    values = field.getValues();
                    isFilled = values != null && values.size() > 0;

                    // This overrides the list check, so a values list holding only "  " counts as
                    // empty.
                    if (field.getValue() instanceof String) {
                        isFilled = !((String) field.getValue()).trim().isEmpty();
                    }

                    if (isFilled && "Text Field".equals(field.getFieldType())
                            && "Number".equals(field.getInputType())) {
                        // For example, "12.5" passes and "12,5" or "abc" fails.
                        try {
                            Double.parseDouble((String) field.getValue());
                        } catch (NumberFormatException nfe) {
                            isFilled = false;
                        }
                    }

                    if (!isFilled || isTriggerOption) {
                        errorFields.add(field.getId());
                    }
                }
            }
        }

        return errorFields;
    }

    /**
     * Keeps null as null rather than turning it into the text "null", so the TextUtils.isEmpty
     * checks treat absent values as empty.
     */
    protected String valueOf(Object value) {
        String stringValue = null;

        if (value != null) {
            stringValue = String.valueOf(value);
        }

        return stringValue;
    }

    /**
     * Synthetic heading for viewer lists; it reuses the source field's id but carries no value.
     */
    private Field getTitleField(String fieldId, String title, String subtitle) {
        Field field = new Field();
        field.setId(fieldId);
        field.setFieldType("Title");
        field.setTitle(title);
        field.setSubtitle(subtitle);
        return field;
    }

    public String getTitle() {
        String title = null;
        if (layoutForm != null) {
            title = layoutForm.getTitle();
        }

        return title;
    }

    private Field getSubformTitleField(String id, String title, String subtitle) {
        Field field = new Field();
        field.setId(id);
        field.setFieldType("Subform Title");
        field.setTitle(title);
        field.setSubtitle(subtitle);

        return field;
    }

    /**
     * Takes values 0 and 1 and adds the field only if at least one is non-empty.
     */
    private void addExpandableCheckBoxDoubleField(List<Field> fields, Field field) {
        List<Object> values = field.getValues();

        if (values != null && !values.isEmpty()) {
            String title = valueOf(values.get(0));
            String subtitle = valueOf(values.get(1));

            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(subtitle)) {
                fields.add(field);
            }
        }
    }

    /**
     * For each subform item it adds a divider unless one is already last, then a Title built from
     * the parent field's title, then that item's filled fields. The subtitle names the item.
     */
    private void addSubformFields(Field field, List<Field> fields) {
        List<Object> values = field.getValues();
        List<Form> forms = getForms(values);

        if (forms == null) {
            return;
        }

        String subtitle;
        String labelSourceId;
        Field addedField;
        Form form;
        Field labelSourceField;

        for (int i = 0; i < forms.size(); i++) {
            addedField = null;

            if (fields.size() > 0) {
                addedField = fields.get(fields.size() - 1);
            }

            if (addedField == null || !addedField.getFieldType().equals("Divider")) {
                addDividerField(fields);
            }

            form = forms.get(i);
            subtitle = null;
            labelSourceId = form.getLabelSourceId();

            // The subform item's subtitle comes from the field named by its label source id
            if (!TextUtils.isEmpty(labelSourceId)) {
                // Every non-title field whose id contains labelSourceId is checked and the last
                // match with a String value wins; non-String values leave the subtitle unchanged.
                for (Section section : form.getSections(true)) {
                    for (Field subformField : section.getFields()) {
                        if (skip(subformField)) {
                            continue;
                        }

                        labelSourceField = subformField;
                        if (labelSourceField.getId().contains(labelSourceId)) {
                            Object labelSourceValue = labelSourceField.getValue();

                            if (labelSourceValue instanceof String) {
                                subtitle = (String) labelSourceField.getValue();
                            }
                        }
                    }
                }
            }

            fields.add(getTitleField(field.getId(), field.getTitle(), subtitle));

            for (Section section : form.getSections(true)) {
                getSubformFields(section, fields);
            }
        }
    }

    /**
     * Adds nothing for the first and last sections or an empty list. Otherwise it adds a divider
     * when this section's order differs from the next one's and the last field is not already a
     * divider, so a run of sections sharing one order stays undivided.
     */
    private void addDividerField(List<Section> sections, List<Field> fields, int index) {
        if (index == 0 || index == sections.size()-1 || fields.size() == 0) {
            return;
        }

        Section currentSection = sections.get(index);
        Section nextSection = sections.get(index+1);

        Field lastAddedField = fields.get(fields.size() - 1);

        if (currentSection.getOrder() != nextSection.getOrder() &&
                !"Divider".equals(lastAddedField.getFieldType())) {
            addDividerField(fields);
        }
    }

    private void addDividerField(List<Field> fields) {
        Field field = new Field();
        field.setId("divider");
        field.setFieldType("Divider");
        fields.add(field);
    }

    /**
     * The field's value is the whole Section, and its type names the view that renders it, such as
     * "Eye Results".
     */
    private void addCustomField(Section section, List<Field> fields, String id, String fieldType) {
        Field field = new Field();
        field.setId(id);
        field.setFieldType(fieldType);
        field.setValue(section);
        fields.add(field);
    }

    /**
     * Returns the options of the first SelectionOption whose trigger option equals fieldId, or
     * null when none matches.
     */
    public List<String> getOptions(List<SelectionOption> selectionOptions, String fieldId) {
        for (SelectionOption selectionOption : selectionOptions) {
            if (fieldId.equals(selectionOption.getTriggerOption())) {
                return selectionOption.getOptions();
            }
        }

        return null;
    }

    /**
     * A non-negative itemIndex returns that filled item stored in the data form's values; -1
     * returns the empty template from the layout form. Null comes back for a null id, an unknown
     * id or a field that is not a Subform.
     */
    public Form getSubform(String fieldId, int itemIndex) {
        if (fieldId == null) {
            return null;
        }

        Field field = getField(itemIndex > -1 ? dataForm : layoutForm, fieldId);
        Form form = null;

        if (field != null && "Subform".equals(field.getFieldType())) {
            if (itemIndex > -1) {
                form = (Form) field.getValue(itemIndex);
            } else {
                form = field.getForm();
            }
        }

        return form;
    }

    /**
     * Casts each value to Form; values must be non-null and hold only forms.
     */
    private List<Form> getForms(List<Object> values) {
        List<Form> forms = new ArrayList<>();
        for (Object object : values) {
            forms.add((Form) object);
        }

        return forms;
    }

    /**
     * Empty text rather than null when no layout form is set.
     */
    public String getSubformCompletion() {
        Form form = layoutForm;

        return form != null ? form.getSubformCompletion() : "";
    }

    /**
     * Reverse of createPatient: fills dataForm fields from the patient and keeps the patient for
     * later createPatient calls. Patient Information and Images sections have their own mapping;
     * all others use patient info keyed by field id.
     */
    public void populateForm(Patient patient) {
        this.patient = patient;

        String sectionType;

        for (Section section : dataForm.getSections(false)) {
            sectionType = section.getSectionType();

            if ("Patient Information".equals(sectionType)) {
                initPatientDetailsFields(patient, section);
            } else if ("Images".equals(sectionType)) {
                initPatientImagesFields(patient, section);
            } else {
                initPatientInfoFields(patient, section);
            }
        }

        // The referral practice is taken from patient info only for new or saved records; for
        // other statuses it stays as it was.
        int status = patient.getPatientRecordStatus();
        if (status == Patient.PATIENT_STATUS_NEW || status == Patient.PATIENT_STATUS_SAVED_LOCAL || status == Patient.PATIENT_STATUS_SAVED_REMOTE) {
            referralPractice = patient.getPracticeFromPatientInfo();
        }
    }

    /**
     * Mirrors addPatientDetails; a missing patient value sets the field to null.
     */
    private void initPatientDetailsFields(Patient patient, Section section) {
        for (Field field : section.getFields()) {
            if (skip(field)) {
                continue;
            }

            if ("first_name".equals(field.getId())) {
                field.setValue(valueOf(patient.getFirstName()));
            } else if ("surname".equals(field.getId())) {
                field.setValue(valueOf(patient.getSurname()));
            } else if ("id_number".equals(field.getId())) {
                field.setValue(valueOf(patient.getIdNumber()));
            } else if ("phone_number".equals(field.getId())) {
                field.setValue(valueOf(patient.getPhoneNumber()));
            } else {
                field.setValue(valueOf(patient.getPatientInfoValue(field.getId())));
            }
        }
    }

    /**
     * An empty comment leaves the field's existing value untouched.
     */
    private void initPatientInfoFields(Patient patient, Section section) {
        for (Field field : section.getFields()) {
            if (skip(field)) {
                continue;
            }

            if ("comment".equals(field.getId())) {
                String value = patient.getComment();

                if (!TextUtils.isEmpty(value)) {
                    field.setValue(valueOf(value));
                }
            } else {
                initPatientInfoFields(patient, field);
            }
        }
    }

    /**
     * Check box text goes back to a Boolean; Boolean.valueOf turns any text other than "true"
     * (case ignored) into false. Empty values do not overwrite the field.
     */
    private void initPatientInfoFields(Patient patient, Field field) {
        String value;

        if ("Subform".equals(field.getFieldType())) {
            initPatientInfoSubform(patient, field);
        } else {
            value = valueOf(patient.getPatientInfoValue(field.getId()));
            if ("Check Box".equals(field.getFieldType())) {
                if (!TextUtils.isEmpty(value)) {
                    field.setValue(Boolean.valueOf(value));
                }
            } else {
                if (!TextUtils.isEmpty(value)) {
                    field.setValue(value);
                }
            }
        }
    }

    /**
     * Builds one filled copy of the layout template per item index found in patient info, then
     * adds each copy to the field's values.
     */
    private void initPatientInfoSubform(Patient patient, Field field) {
        HashMap<Integer, Form> subforms = new HashMap<>();
        Form startSubform = getSubform(field.getId(), DEFAULT_SUBFORM_ITEM_INDEX);

        for (Section formSection : field.getForm().getSections(false)) {
            for (Field formField : formSection.getFields()) {
                initPatientInfoSubformField(patient, formField, startSubform, subforms);
            }
        }

        for (Form itemSubform : subforms.values()) {
            field.addValue(itemSubform);
        }
    }

    /**
     * Matches each info key against this template field's id. An exact match fills item 0 with no
     * suffix, and a key like "dose_2" fills item 2. In that case getSubformItem copies the
     * template under key 2, and setFieldValue compares each field id plus "_2" with the key.
     */
    private void initPatientInfoSubformField(Patient patient, Field formField, Form startSubform, HashMap<Integer, Form> subforms) {
        for (PatientInfo patientInfo : patient.getPatientInfo()) {
            String type = patientInfo.getType();
            String regex = "(" + formField.getId() + "_\\d+)";

            if (type.equals(formField.getId())) {
                setFieldValue(getSubformItem(startSubform, subforms, 0), type, patientInfo.getValue(), DEFAULT_SUBFORM_ITEM_INDEX);
            } else if (type.matches(regex)) {
                int index = Integer.valueOf(type.substring(type.lastIndexOf('_') + 1));
                setFieldValue(getSubformItem(startSubform, subforms, index), type, patientInfo.getValue(), index);
            }
        }
    }

    /**
     * Creates and caches a fresh copy of the template the first time an index is seen, so all
     * fields for one index land in the same form.
     */
    private Form getSubformItem(Form startSubform, HashMap<Integer, Form> subforms, int indexKey) {
        Form subform = subforms.get(indexKey);
        if (subform == null) {
            subform = (Form) copy(startSubform);
            subforms.put(indexKey, subform);
        }

        return subform;
    }

    /**
     * Inverse of addPatientImages and the burns_summary image slots. References starting
     * "burnpic_front_" go to slot 1, other "burnpic_" references to slot 2, and the rest into the
     * Images field. Images missing a reference or URL are skipped.
     */
    private void initPatientImagesFields(Patient patient, Section section) {
        Field imagesField = null;

        for (Field field : section.getFields()) {
            if (skip(field)) {
                continue;
            }

            if ("Images".equals(field.getFieldType())) {
                imagesField = field;
            }
        }

        List<PatientImage> patientImages = patient.getPatientImages();
        // Returning early also skips burns images when the section has no Images field.
        if (patientImages == null || imagesField == null) {
            return;
        }

        for (PatientImage patientImage : patientImages) {
            if (patientImage.getReference() == null || patientImage.getUrl() == null) {
                continue;
            }

            if (!patientImage.getReference().startsWith("burnpic_")) {
                imagesField.addValue(patientImage);
            } else if (patientImage.getReference().startsWith("burnpic_front_")) {
                setFieldValue("burns_summary", patientImage, 1);
            } else {
                setFieldValue("burns_summary", patientImage, 2);
            }
        }
    }

    /**
     * Null values are ignored; the first field whose id, suffixed with "_itemIndex" for item
     * indexes of 0 or more, equals fieldId gets the value.
     */
    private void setFieldValue(Form form, String fieldId, Object value, int itemIndex) {
        if (value == null) {
            return;
        }

        sectionLoop:
        for (Section section : form.getSections(false)) {
            for (Field field : section.getFields()) {
                String formFieldId = field.getId();

                if (itemIndex > DEFAULT_SUBFORM_ITEM_INDEX) {
                    formFieldId += "_" + itemIndex;
                }

                if (formFieldId.equals(fieldId)) {
                    field.setValue(value);
                    break sectionLoop;
                }
            }
        }
    }

    /**
     * A field is shown only when it is not a title and holds at least one value. A check box also
     * needs the text "true", so unchecked boxes are hidden.
     */
    private boolean shouldAddField(Field field) {
        if (skip(field)) {
            return false;
        }

        List<Object> values = field.getValues();
        boolean shouldAdd = values != null && !values.isEmpty();

        if ("Check Box".equals(field.getFieldType())) {
            String value = valueOf(field.getValue());

            if (value == null || !value.equals("true")) {
                shouldAdd = false;
            }
        }

        return shouldAdd;
    }

    /**
     * Runs the per-section builder for each section of dataForm and returns the text from the last
     * one.
     */
    public String createBurnsAdvice() {
        String burnsAdvice = null;
        for (Section section : dataForm.getSections(false)) {
            burnsAdvice = createBurnsAdvice(section.getFields());
        }

        return burnsAdvice;
    }

    /**
     * First filters the fields: empty values and unchecked boxes are dropped, and consecutive
     * titles collapse to the latest. Then each remaining field is formatted with a look at the
     * next one, which decides line breaks.
     */
    private String createBurnsAdvice(List<Field> fields) {
        List<Field> filteredFields = new ArrayList<>();
        Field nextField;
        Field field;

        for (int i = 0; i < fields.size(); i++) {
            field = fields.get(i);
            if ("Title".equals(field.getFieldType())) {
                addTitleField(filteredFields, field);
            } else if ("Expandable Check Box Double".equals(field.getFieldType())) {
                addExpandableCheckBoxDoubleField(filteredFields, field);
            } else {
                if (shouldAddField(field)) {
                    filteredFields.add(field);
                }
            }
        }

        // A heading left without following fields is dropped so the advice never ends on a bare
        // title.
        int index = filteredFields.size() - 1;
        if (index >= 0 && "Title".equals(filteredFields.get(index).getFieldType())) {
            filteredFields.remove(index);
        }

        StringBuilder advice = new StringBuilder();

        for (int i = 0; i < filteredFields.size(); i++) {
            field = filteredFields.get(i);
            nextField = null;

            if (i + 1 < filteredFields.size()) {
                nextField = filteredFields.get(i + 1);
            }
            addBurnsAdvice(field, nextField, advice);
        }

        return advice.toString();
    }

    /**
     * Formats one field into the advice text. A title gives "Title: " plus a newline. A double
     * check box gives, for example, title "Fluids" with values 500 and 8 as "Fluids, 500ml over 8
     * hours." plus a newline. A check box gives "X: 250mg" unless its id is other or other_drugs,
     * which drop the "mg".
     */
    private void addBurnsAdvice(Field field, Field nextField, StringBuilder advice) {
        if ("Title".equals(field.getFieldType())) {
            addBurnsAdvice(field.getTitle(), ": ", advice, true);
        } else if ("Expandable Check Box Double".equals(field.getFieldType())) {
            List<Object> values = field.getValues();
            String first = valueOf(values.get(0));
            String second = valueOf(values.get(1));
            addBurnsAdvice(field.getTitle(), ", ", advice, false);
            addBurnsAdvice(first, "ml over ", advice, false);
            addBurnsAdvice(second, " hours.", advice, true);
        } else {
            if ("Expandable Check Box".equals(field.getFieldType())) {
                String value;

                String fieldId = field.getId();
                boolean isDrug = "other".equals(fieldId) || "other_drugs".equals(fieldId);
                value = valueOf(field.getValue());

                addBurnsAdvice(field.getTitle(), ": ", advice, false);
                addBurnsAdvice(value, isDrug ? "" : "mg", advice, true);
            } else if ("Check Box".equals(field.getFieldType())) {
                Object checkedValue = field.getValue();
                // A non-Boolean value here would throw ClassCastException; check boxes filled by
                // initPatientInfoFields hold Boolean.
                boolean checked = checkedValue != null ? (Boolean) checkedValue : Boolean.FALSE;

                if (checked) {
                    // Consecutive checked boxes join with spaces on one line; a newline follows
                    // the last box only when another, non-check-box field comes next.
                    boolean onSeparateLine = nextField != null && !"Check Box".equals(nextField.getFieldType());
                    addBurnsAdvice(field.getTitle(), onSeparateLine ? "\n" : " ", advice, false);
                }
            } else {
                Context context = VulaApplication.getContext();

                String title = field.getTitle();
                String value;
                String fieldId = field.getId();

                if ("where_should_patient_be_treated".equals(fieldId)) {
                    title = context.getString(R.string.title_where_to_treat_patient);
                } else if ("total_burns_surface_area".equals(fieldId)) {
                    title = context.getString(R.string.title_estimated_total_burns_surface_area);
                } else if ("depth".equals(fieldId)) {
                    title = context.getString(R.string.title_estimated_depth);
                }

                value = valueOf(field.getValue());
                addBurnsAdvice(title, ": ", advice, false);
                addBurnsAdvice(value, "", advice, true);
            }
        }

        // An extra blank line separates a field from a following title, text field or text box;
        // titles already end with their own newline.
        boolean addNewLine = nextField != null &&
                ("Title".equals(nextField.getFieldType()) || "Text Field".equals(nextField.getFieldType())
                        || "Text Box".equals(nextField.getFieldType()));

        if (!"Title".equals(field.getFieldType()) && addNewLine) {
            advice.append("\n");
        }
    }

    /**
     * Null text is written as empty, every "?" is stripped, and topAlign ends the piece with a
     * newline.
     */
    private void addBurnsAdvice(String text, String connector, StringBuilder advice, boolean topAlign) {
        if (text == null) {
            text = "";
        }

        advice.append(text.replace("?", ""))
                .append(connector);

        if (topAlign) {
            advice.append("\n");
        }
    }

    /**
     * Null or empty gives null; any other non-numeric text makes Double.valueOf throw
     * NumberFormatException.
     */
    private Double doubleValueOf(Object value) {
        if (value == null) {
            return null;
        }

        String stringValue = String.valueOf(value);
        return TextUtils.isEmpty(stringValue) ? null : Double.valueOf(stringValue);
    }

    /**
     * Returns null unless both weight and percentage are filled. The total volume is weight × 4 ×
     * percentage in millilitres, half given over the first 8 hours and half over the next 16.
     */
    public BurnsSummary createBurnsSummary() {
        Object weight = getFieldValue("weight_in_kg");
        Object burnPercentage = getFieldValue("percentage_of_body_burned");
        Double w = doubleValueOf(weight);
        Double p = doubleValueOf(burnPercentage);

        BurnsSummary burnsSummary = null;

        if (w != null && p != null) {
            // Example: 20 kg and 10% give 20×4×10 = 800 ml, so 0.8 L in total and 0.4 L per half.
            double totalLiters = (w * 4d * p)/1000/2;
            // Rounded to one decimal with an English locale so the dot separator always parses
            // back. 0.4 L over 8 h gives 50 ml/h, and over 16 h gives 25 ml/h.
            double firstLiters = Double.valueOf(String.format(Locale.ENGLISH, "%.1f", totalLiters));
            double nextLiters = Double.valueOf(String.format(Locale.ENGLISH, "%.1f", totalLiters));

            burnsSummary = new BurnsSummary();
            burnsSummary.setTotalLitres(firstLiters + nextLiters);
            burnsSummary.setFirstLitres(firstLiters);
            burnsSummary.setFirstMillilitresPerHour((firstLiters/8)*1000);
            burnsSummary.setNextLitres(nextLiters);
            burnsSummary.setNextMillilitresPerHour((nextLiters/16)*1000);
        }

        return burnsSummary;
    }

    /**
     * Builds a new Patient from dataForm. An existing patient keeps its creation date, id, patient
     * id and status. Without one, the new patient becomes the held patient, so a later call reuses
     * its creation date and identity.
     */
    public Patient createPatient() {
        Patient patient = new Patient();
        patient.setSpecialisationId(specialisationId);
        patient.setCreationDate(this.patient == null ? new Date() : this.patient.getCreationDate());
        patient.setLastUpdate(patient.getCreationDate());

        createPatient(patient, dataForm);

        // A practice with id 0 counts as none and leaves the patient's referral info as the form
        // produced it.
        if (referralPractice != null && referralPractice.getId() != 0) {
            patient.putPatientInfo("preferred_practice", new Gson().toJson(new PreferredPractice(referralPractice)));
            patient.removePatientInfo("preferred_referee");
        }

        if (this.patient != null) {
            patient.setId(this.patient.getId());
            patient.setPatientId(this.patient.getPatientId());
            patient.setStatus(this.patient.getStatus());
        } else {
            this.patient = patient;
        }

        return patient;
    }

    /**
     * Dispatches by section type in the same way as populateForm, in reverse.
     */
    private void createPatient(Patient patient, Form form) {
        if (form == null) {
            return;
        }

        String sectionType;

        for (Section section : form.getSections(false)) {
            sectionType = section.getSectionType();

            if ("Patient Information".equals(sectionType)) {
                addPatientDetails(patient, section);
            } else if ("Images".equals(sectionType)) {
                addPatientImages(patient, section);
            } else {
                addPatientInfo(patient, section);
            }
        }
    }

    /**
     * Stored as the text "true" or "false" in patient info; without a held patient nothing is
     * recorded.
     */
    public void setAdviceSent(boolean adviceSent) {
        if (patient == null) {
            return;
        }

        patient.putPatientInfo("advice_sent", String.valueOf(adviceSent));
    }

    /**
     * False when there is no patient or no advice_sent entry.
     */
    public boolean isAdviceSent() {
        if (patient == null) {
            return false;
        }

        PatientInfo patientInfo = patient.getPatientInfo("advice_sent");
        if (patientInfo == null) {
            return false;
        }

        return Boolean.valueOf(patientInfo.getValue());
    }

    /**
     * True only if no Subform field comes before the field with id selection in the layout form.
     * For example, with fields [a, sub1(Subform), b], "a" is first and "b" is not. An id that is
     * not found gives false.
     */
    public boolean isFirstSubform(String selection) {
        Form form = layoutForm;
        boolean first = false;
        int subformIndex = 0;
        throughSections:
        for (Section section : form.getSections(false)) {
            for (Field field : section.getFields()) {
                if (selection.equals(field.getId())) {
                    if (subformIndex == 0) {
                        first = true;
                    }
                    break throughSections;
                } else if ("Subform".equals(field.getFieldType())) {
                    subformIndex++;
                }
            }
        }

        return first;
    }

    public boolean isData() {
        return isData;
    }

    public long getSpecialisationId() {
        return specialisationId;
    }

    public void setSpecialisationId(long specialisationId) {
        this.specialisationId = specialisationId;
    }

    /**
     * With no patient held, the form counts as a new record.
     */
    public int getPatientRecordStatus() {
        return patient == null ? Patient.PATIENT_STATUS_NEW : patient.getPatientRecordStatus();
    }

    /**
     * Loaded once from patient info when either referral key is present, then cached until set or
     * cleared.
     */
    public Practice getReferralPractice() {
        if (referralPractice == null) {
            if (patient != null &&
                    (patient.getPatientInfo("preferred_practice") != null ||
                            patient.getPatientInfo("preferred_referee") != null)) {
                referralPractice = patient.getPracticeFromPatientInfo();
            }
        }

        return referralPractice;
    }

    /**
     * Writes the practice into patient info, replacing any preferred_referee entry. The patient is
     * persisted only when it is already saved locally or remotely. The field is set even for a
     * null or zero-id practice.
     */
    public void setReferralPractice(Practice practice) {
        if (patient != null && practice != null && practice.getId() != 0) {
            String practiceJson = new Gson().toJson(new PreferredPractice(practice));
            patient.putPatientInfo("preferred_practice", practiceJson);
            patient.removePatientInfo("preferred_referee");

            SubformModel.getInstance();
            int status = patient.getPatientRecordStatus();
            if (status == Patient.PATIENT_STATUS_SAVED_LOCAL || status == Patient.PATIENT_STATUS_SAVED_REMOTE) {
                RealmDatabaseHelper.getInstance(VulaApplication.getContext()).addOrUpdatePatient(patient);
            }
        }

        this.referralPractice = practice;
    }

    public Patient getPatient() {
        return patient;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's read order. The patient is written only
     * as its id, with 0 for none.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(dataForm);
        dest.writeSerializable(layoutForm);

        dest.writeParcelable(referralPractice, flags);
        dest.writeLong(patient == null ? 0 : patient.getId());
        dest.writeLong(this.specialisationId);
        dest.writeByte(this.isData ? (byte) 1 : (byte) 0);
    }

    public static final Creator<FormModel> CREATOR = new Creator<FormModel>() {
        @Override
        public FormModel createFromParcel(Parcel in) {
            return new FormModel(in);
        }

        @Override
        public FormModel[] newArray(int size) {
            return new FormModel[size];
        }
    };

    /**
     * Reads in writeToParcel's order. A nonzero id reloads the patient from the Realm database, so
     * a patient never stored there cannot be restored.
     */
    protected FormModel(Parcel in) {
        this.dataForm = (Form) in.readSerializable();
        this.layoutForm = (Form) in.readSerializable();

        this.referralPractice = in.readParcelable(Practice.class.getClassLoader());

        long patientId = in.readLong();
        this.specialisationId = in.readLong();
        this.isData = in.readByte() != 0;

        if (patientId != 0) {
            this.patient = RealmDatabaseHelper.getInstance(VulaApplication.getContext()).getPatient(patientId);
        }
    }
}
