/*
 * Describes the HTTP file-transfer action to JavaBeans tooling: display name, category, 16- and
 * 32-pixel icons, and its source and destination properties. getPropertyDescriptors appends two
 * descriptors to the superclass list, each built by the two makePropertyDescriptor overloads,
 * which attach required, common, password, preferred and order values plus a short description
 * looked up in the resource bundle along the class hierarchy. Icons are loaded on first request
 * and cached in fields.
 */
package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

public class HttpFileTransferActionImplBeanInfo extends ActionImplBeanInfo {
	private Image smallImage;
	private Image bigImage;
	protected BeanDescriptor bd = new BeanDescriptor(HttpFileTransferActionImpl.class);


	/**
	 * Replaces the default descriptor with the given one and only sets its category; display name
	 * and description stay as the caller set them.
	 */
	public HttpFileTransferActionImplBeanInfo(BeanDescriptor bd) {
		this.bd = bd;
		setCategory(bd, "File");
	}

	public HttpFileTransferActionImplBeanInfo() {
		bd.setDisplayName("HTTP File Transfer Action");
		bd.setShortDescription("Performs HTTP File Transfer.");
		setCategory(bd, "File");
	}

	/**
	 * Any other icon type, such as a monochrome one, yields null.
	 */
	public Image getIcon(int type) {
		if (type == BeanInfo.ICON_COLOR_16x16) {
			return getSmallImage();
		} else if (type == BeanInfo.ICON_COLOR_32x32) { return getBigImage(); }
		return null;
	}


	private Image getSmallImage() {
		// Loaded on first request and cached in the field for later calls.
		if (smallImage == null) {
			smallImage = loadImage("/HttpFileTransferActionImpl_small.png");
		}

		return smallImage;
	}

	private Image getBigImage() {
		if (bigImage == null) {
			bigImage = loadImage("/HttpFileTransferActionImpl_big.png");
		}

		return bigImage;
	}


	public BeanDescriptor getBeanDescriptor() {
		return bd;
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		Vector<PropertyDescriptor> descriptors = new Vector<PropertyDescriptor>(
				Arrays.asList(super.getPropertyDescriptors()));
		try {
			// Source gets order 10 and destination 11; the superclass descriptors come first in
			// the returned array.
			int order = 10;

			// required properties
			descriptors.add(makePropertyDescriptor("source",
					"Source File",
					HttpFileTransferActionImpl.class.getName(),
					"getSource",
					true,
					null,
					order++,
					false,
					false,
					false,
					false));
			descriptors.add(makePropertyDescriptor("destination",
					"Destination File",
					HttpFileTransferActionImpl.class.getName(),
					"getDestination",
					true,
					null,
					order++,
					false,
					false,
					false,
					false));
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Could not create property descriptor.");
		}

		return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
	}

	public PropertyDescriptor makePropertyDescriptor(String propertyName,
													 String displayName,
													 String className,
													 String readMethod,
													 boolean required,
													 String propertyEditor,
													 int order,
													 boolean preferred,
													 boolean common,
													 boolean indexed,
													 boolean password)
			throws IntrospectionException, ClassNotFoundException {
		PropertyDescriptor descriptor;

		// The plain constructor needs both a getter and a setter named after the property; if
		// introspection fails, the fallback uses the named read method and no write method, giving
		// a read-only property.
		try {
			descriptor = new PropertyDescriptor(propertyName, getClazz(className));
		} catch (IntrospectionException e) {
			descriptor = new PropertyDescriptor(propertyName, getClazz(className), readMethod, null);
		}

		return makePropertyDescriptor(displayName, required, propertyEditor, order, preferred, common, descriptor, password);
	}


	public PropertyDescriptor makePropertyDescriptor(String displayName,
													 boolean required,
													 String propertyEditor,
													 int order,
													 boolean preferred,
													 boolean common,
													 PropertyDescriptor descriptor,
													 boolean password) throws ClassNotFoundException {
		descriptor.setDisplayName(displayName);
		descriptor.setValue("required", required);
		descriptor.setValue("common", common);
		descriptor.setValue("password", password);
		descriptor.setPreferred(preferred);

		String description = findPropertyDescription(getBeanDescriptor().getBeanClass(),
				descriptor.getName(),
				resourceBundle);
		// Without a bundle entry the descriptor keeps its default short description.
		if (description != null) descriptor.setShortDescription(description);

		descriptor.setHidden(false);

		if (propertyEditor != null) {
			descriptor.setPropertyEditorClass(getClazz(propertyEditor));
		}

		// An order of 0 means no order value is attached.
		if (order != 0) descriptor.setValue("order", order);
		return descriptor;
	}


	/**
	 * Looks up "<class name>.<property>", e.g. "prisato.HttpFileTransferActionImpl.source", then
	 * retries on each superclass, returning null once past Object.
	 */
	private String findPropertyDescription(Class beanClass,
										   String propertyName,
										   ResourceBundle resourceBundle) {
		try {
			// Class.toString gives "class prisato.X", so stripping the prefix leaves the fully
			// qualified name used as the bundle key.
			String className = beanClass.toString();
			className = className.replaceFirst("^class ", "");
			String descPropertyName = className + "." + propertyName;
			return resourceBundle.getString(descPropertyName);
		} catch (Exception e) {
			// Any lookup failure, including a missing key, moves to the superclass; Object's
			// superclass is null, which ends the search.
			Class superClass = beanClass.getSuperclass();
			if (superClass != null)
				return findPropertyDescription(superClass, propertyName, resourceBundle);
			else
				return null;
		}
	}

	public Class getClazz(String className) throws ClassNotFoundException {

		try {
			// Falls back to the thread's context class loader when the loader that defined this
			// class cannot find the name.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return Thread.currentThread().getContextClassLoader().loadClass(className);
		}
	}

	public void setCategory(BeanDescriptor beanDescriptor, String category) {
		// Stored as a named descriptor value, readable through getValue("category").
		beanDescriptor.setValue("category", category);
	}

}
