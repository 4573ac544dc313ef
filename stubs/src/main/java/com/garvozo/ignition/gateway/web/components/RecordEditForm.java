// Stand-in for the host platform's record edit panel: a text box per field, saved to the store on submit.
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.FieldMeta;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;

public abstract class RecordEditForm extends Panel implements IMarkupResourceStreamProvider {
    /** The wicket id the config page gives its contents. */
    public static final String PANEL_ID = "config-contents";

    private static final String MARKUP = "<wicket:panel><h2 wicket:id=\"title\"></h2><p wicket:id=\"description\"></p>"
        + "<div wicket:id=\"feedback\"></div><form wicket:id=\"form\"><div wicket:id=\"fields\">"
        + "<label><span wicket:id=\"name\"></span> <input type=\"text\" wicket:id=\"value\"/></label></div>"
        + "<input type=\"submit\" value=\"Save\"/></form></wicket:panel>";

    private final IConfigPage configPage;
    private final PersistentRecord record;
    private final Map<String, String> texts = new HashMap<>();

    protected RecordEditForm(IConfigPage configPage, IModel<String> descriptionModel, IModel<String> titleModel,
                             PersistentRecord record) {
        super(PANEL_ID);
        this.configPage = configPage;
        this.record = record;
        add(new Label("title", titleModel));
        add(new Label("description", descriptionModel == null ? Model.of("") : descriptionModel));
        add(new FeedbackPanel("feedback"));
        List<FieldMeta<?>> fields = record == null ? new ArrayList<>() : record.getMeta().getFields().stream()
            .filter(f -> !(f instanceof IdentityField)).collect(Collectors.toList());
        fields.forEach(f -> texts.put(f.getName(), text(f)));
        Form<Void> form = new Form<>("form") {
            @Override
            protected void onSubmit() {
                save(fields);
            }
        };
        form.add(new ListView<>("fields", fields) {
            @Override
            protected void populateItem(ListItem<FieldMeta<?>> item) {
                FieldMeta<?> f = item.getModelObject();
                String key = record.getMeta().getRecordClass().getSimpleName() + "." + f.getName();
                String label = BundleUtil.get().getString(key);
                item.add(new Label("name", label.equals(key) ? f.getName() : label));
                item.add(new TextField<>("value", new IModel<String>() {
                    @Override
                    public String getObject() {
                        return texts.get(f.getName());
                    }

                    @Override
                    public void setObject(String value) {
                        texts.put(f.getName(), value);
                    }
                }));
            }
        });
        add(form);
    }

    /** Where the page sits in the config menu: (category name, tab name). */
    public abstract Pair<String, String> getMenuLocation();

    public IConfigPage getConfigPage() {
        return configPage;
    }

    private void save(List<FieldMeta<?>> fields) {
        if (record == null) {
            error("There is no record to save.");
            return;
        }
        try {
            for (FieldMeta<?> f : fields) {
                set(f, texts.get(f.getName()));
            }
        } catch (ClassCastException e) {
            error(e.getMessage());
            return;
        }
        ((IgnitionWebApp) getApplication()).getContext().getPersistenceInterface().save(record);
        info("Saved.");
    }

    private <T> void set(FieldMeta<T> field, String text) {
        record.setValue(field, text == null || text.isBlank() ? field.getDefault() : field.fromString(text.trim()));
    }

    private <T> String text(FieldMeta<T> field) {
        T value = record.getValue(field);
        return value == null ? "" : field.toString(value);
    }

    @Override
    public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
        return new StringResourceStream(MARKUP, "text/html");
    }
}
