// Stand-in for the host platform's bean descriptor of a client component: name, description and named values the designer reads.
package com.garvozo.vision.api.designer.beans;

import java.beans.BeanDescriptor;

public class VisionBeanDescriptor extends BeanDescriptor {
    public VisionBeanDescriptor(Class<?> beanClass) {
        super(beanClass);
    }
}
