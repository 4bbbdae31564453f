// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package prisato;

import java.beans.BeanDescriptor;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

public class ActionImplBeanInfo extends SimpleBeanInfo {
  /** The engine's property descriptions are not rebuilt, so this stays null. */
  protected ResourceBundle resourceBundle;

  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      return new PropertyDescriptor[] {new PropertyDescriptor("timeoutExpression", ActionImpl.class)};
    }
    catch (IntrospectionException e) {
      throw new IllegalStateException(e);
    }
  }

  public PropertyDescriptor makePropertyDescriptor(String propertyName, String displayName, String className,
      String readMethod, boolean required, String propertyEditor, int order, boolean preferred, boolean common,
      boolean indexed, boolean password) throws IntrospectionException, ClassNotFoundException {
    return describe(new PropertyDescriptor(propertyName, Class.forName(className)), displayName, required, order);
  }

  public PropertyDescriptor makeIndexedPropertyDescriptor(String propertyName, String displayName, String className,
      String readMethod, boolean required, String propertyEditor, int order)
      throws IntrospectionException, ClassNotFoundException {
    return describe(new IndexedPropertyDescriptor(propertyName, Class.forName(className)), displayName, required, order);
  }

  public void setCategory(BeanDescriptor beanDescriptor, String category) {
    beanDescriptor.setValue("category", category);
  }

  private PropertyDescriptor describe(PropertyDescriptor descriptor, String displayName, boolean required, int order) {
    descriptor.setDisplayName(displayName);
    descriptor.setValue("required", required);
    if (order != 0) {
      descriptor.setValue("order", order);
    }
    return descriptor;
  }
}
