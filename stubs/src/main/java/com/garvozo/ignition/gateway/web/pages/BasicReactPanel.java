// Stand-in for the host platform's panel for a script-rendered view: a div for the component and its script.
package com.garvozo.ignition.gateway.web.pages;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;

public class BasicReactPanel extends Panel implements IMarkupResourceStreamProvider {
    private static final String MARKUP = "<wicket:panel><div wicket:id=\"mount\"></div>"
        + "<script wicket:id=\"script\"></script></wicket:panel>";

    private final String scriptPath;
    private final String componentName;

    public BasicReactPanel(String id, String scriptPath, String componentName) {
        super(id);
        this.scriptPath = scriptPath;
        this.componentName = componentName;
        add(new WebMarkupContainer("mount").add(AttributeAppender.replace("data-component", componentName))
            .add(AttributeAppender.replace("id", componentName)));
        // the page's content security policy lets only scripts with its nonce run
        add(new WebMarkupContainer("script").add(AttributeAppender.replace("src", scriptPath))
            .add(AttributeAppender.replace("nonce",
                (IModel<String>) () -> WebApplication.get().getCspSettings().getNonce(RequestCycle.get()))));
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public String getComponentName() {
        return componentName;
    }

    @Override
    public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
        return new StringResourceStream(MARKUP, "text/html");
    }
}
