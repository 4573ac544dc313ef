// Stand-in for the host platform's config tab built from parts; its panel is the page class's (IConfigPage) constructor.
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

public class DefaultConfigTab implements IConfigTab {
    private final ConfigCategory category;
    private final String name;
    private final String titleKey;
    private final Class<? extends Panel> pageClass;
    private final List<String> terms;

    private DefaultConfigTab(Builder b) {
        this.category = b.category;
        this.name = b.name;
        this.titleKey = b.titleKey;
        this.pageClass = b.pageClass;
        this.terms = b.terms;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ConfigCategory getCategory() {
        return category;
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Iterable<String> getSearchTerms() {
        return terms;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of(category.getName(), name);
    }

    @Override
    public Panel getPanel(IConfigPage configPage) {
        try {
            return pageClass.getConstructor(IConfigPage.class).newInstance(configPage);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Config page " + pageClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Config page " + pageClass.getName() + " needs a public (IConfigPage) constructor", e);
        }
    }

    public static class Builder {
        private ConfigCategory category;
        private String name;
        private String titleKey;
        private Class<? extends Panel> pageClass;
        private List<String> terms = List.of();

        public Builder category(ConfigCategory category) {
            this.category = category;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder i18n(String titleKey) {
            this.titleKey = titleKey;
            return this;
        }

        public Builder page(Class<? extends Panel> pageClass) {
            this.pageClass = pageClass;
            return this;
        }

        public Builder terms(String... terms) {
            this.terms = List.of(terms);
            return this;
        }

        public IConfigTab build() {
            if (category == null || name == null || pageClass == null) {
                throw new IllegalStateException("A config tab needs a category, a name and a page");
            }
            return new DefaultConfigTab(this);
        }
    }
}
