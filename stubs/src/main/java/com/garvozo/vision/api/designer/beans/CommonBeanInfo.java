// Stand-in for the host platform's bean info base of client components: the bean descriptor and the properties the designer shows.
package com.garvozo.vision.api.designer.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommonBeanInfo extends SimpleBeanInfo {
    /** Bean descriptor value: the customizers the designer offers. */
    public static final String CUSTOMIZERS = "vision-customizers";
    /** Bean descriptor value: TRUE when a tag dropped on the component binds to it. */
    public static final String TAG_DROP = "vision-tag-drop";
    /** Property descriptor value: the property's category in the property editor. */
    public static final String CATEGORY = "category";
    /** Property descriptor value: the property's flags (Integer) as the component declares them. */
    public static final String FLAGS = "vision-flags";

    private final Class<?> beanClass;
    private final CustomizerDescriptor[] customizers;
    private VisionBeanDescriptor descriptor;
    private Map<String, PropertyDescriptor> props;

    protected CommonBeanInfo(Class<?> beanClass, CustomizerDescriptor[] customizers) {
        this.beanClass = beanClass;
        this.customizers = customizers.clone();
    }

    @Override
    public synchronized VisionBeanDescriptor getBeanDescriptor() {
        if (descriptor == null) {
            descriptor = new VisionBeanDescriptor(beanClass);
            descriptor.setValue(CUSTOMIZERS, customizers.clone());
            initDesc();
            installTagDropHandler();
        }
        return descriptor;
    }

    /** Sets the bean descriptor's names, description and values. */
    protected void initDesc() {
    }

    /** By default a tag dropped on the component binds to it. */
    protected void installTagDropHandler() {
        getBeanDescriptor().setValue(TAG_DROP, Boolean.TRUE);
    }

    @Override
    public synchronized PropertyDescriptor[] getPropertyDescriptors() {
        if (props == null) {
            props = new LinkedHashMap<>();
            try {
                initProperties();
            } catch (IntrospectionException e) {
                props = null;
                throw new IllegalStateException("Bad properties of " + beanClass.getName(), e);
            }
        }
        return props.values().toArray(new PropertyDescriptor[0]);
    }

    /** Adds the properties common to every component; subclasses add and remove theirs. */
    protected void initProperties() throws IntrospectionException {
        addProp("name", "Name", "The name of this component.", "Common");
        addProp("visible", "Visible", "Whether the component is shown.", "Common");
        addProp("enabled", "Enabled", "Whether the component takes input.", "Common");
        addProp("toolTipText", "Mouseover Text", "The text shown while the mouse rests over the component.", "Common");
        addProp("font", "Font", "The font of the component's text.", "Appearance");
        addProp("foreground", "Foreground Color", "The color of the component's text.", "Appearance");
        addProp("background", "Background Color", "The color behind the component.", "Appearance");
        addProp("opaque", "Opaque", "Whether the background is painted.", "Appearance");
    }

    protected void addProp(String name, String displayName, String description, String category)
        throws IntrospectionException {
        addProp(name, displayName, description, category, 0);
    }

    protected void addProp(String name, String displayName, String description, int flags)
        throws IntrospectionException {
        addProp(name, displayName, description, null, flags);
    }

    /**
     * A property of the bean by its accessors (get/is and set); one without any, such as the host's
     * own dynamic properties, gets a descriptor without methods.
     */
    protected void addProp(String name, String displayName, String description, String category, int flags)
        throws IntrospectionException {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter = method("get" + cap, 0, null);
        if (getter == null) {
            getter = method("is" + cap, 0, null);
        }
        Method setter = method("set" + cap, 1, getter == null ? null : getter.getReturnType());
        PropertyDescriptor pd = new PropertyDescriptor(name, getter, setter);
        pd.setDisplayName(displayName);
        pd.setShortDescription(description);
        if (category != null) {
            pd.setValue(CATEGORY, category);
        }
        pd.setValue(FLAGS, flags);
        props.put(name, pd);
    }

    private Method method(String name, int params, Class<?> paramType) {
        for (Method m : beanClass.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params
                && (paramType == null || m.getParameterTypes()[0] == paramType)) {
                return m;
            }
        }
        return null;
    }

    protected void removeProp(String name) {
        props.remove(name);
    }
}
