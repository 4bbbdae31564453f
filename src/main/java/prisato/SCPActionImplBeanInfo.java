package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * BeanInfo implementation of {@link SCPActionImpl}
 * 
 */
@SuppressWarnings("unchecked")
public class SCPActionImplBeanInfo extends ActionImplBeanInfo {
	
	/**
	 * Icons are loaded on first request and then cached.
	 */
	private Image smallImage;
	private Image bigImage;
	
	/**
	 * The bean descriptor
	 */
	protected BeanDescriptor bd = new BeanDescriptor(SCPActionImpl.class);

	/**
	 * Constructor	 
	 * 
	 * @param bd the bean descriptor
	 */
	public SCPActionImplBeanInfo(BeanDescriptor bd) {
		// This constructor keeps the given descriptor and sets only its category, not its display
		// name or description.
		this.bd = bd;		
		setCategory(bd, "File");					
	}
	
	/**
	 * Constructor
	 */
	public SCPActionImplBeanInfo() {
		// The field initializer has already built a descriptor for SCPActionImpl, which is filled
		// in here.
		this.bd.setDisplayName("SCP Action");
		this.bd.setShortDescription("Performs SCP.");
		
		setCategory(bd, "File");
	}
	
	/**
	 * @see java.beans.SimpleBeanInfo#getIcon(int)
	 */
	public Image getIcon(int type) {
		// Any other icon type, such as monochrome, gets null.
		if (type == ICON_COLOR_16x16) {
			return getSmallImage();
		} else if (type == ICON_COLOR_32x32) {
			return getBigImage();
		} else {
			return null;
		}
	}

	private Image getSmallImage() {
		if (this.smallImage == null) {
			this.smallImage = loadImage("/SCPActionImpl_small.png");
		}

		return this.smallImage;
	}

	private Image getBigImage() {
		if (this.bigImage == null) {
			this.bigImage = loadImage("/SCPActionImpl_big.png");
		}

		return bigImage;
	}
	
	/**
	 * @see java.beans.BeanInfo#getBeanDescriptor()
	 */
	public BeanDescriptor getBeanDescriptor() {
		return bd;
	}
	
	/**
	 * @see java.beans.BeanInfo#getPropertyDescriptors()
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		// Superclass properties come first, and the SCP properties are appended after them.
		Vector<PropertyDescriptor> descriptors = new Vector<PropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
																														
		try {
			// Orders run from 10 upward: host 10, username 11, password 12, private key 13, local
			// path 14, remote path 15, download 16, compression 17, remote command 18. Only host
			// and username are marked required, matching verify.
			int order = 10;
			descriptors.add(makePropertyDescriptor("host", "Hostname", SCPActionImpl.class.getName(), "getHost",
					true, null, order++, false, false, false, false));
			descriptors.add(makePropertyDescriptor("username", "Username", SCPActionImpl.class.getName(), "getUsername",
					true, null, order++, false, false, false, false));
			// The last argument marks password and private key as password fields.
			descriptors.add(makePropertyDescriptor("password", "Password", SCPActionImpl.class.getName(), "getPassword",
					false, null, order++, false, false, false, true));
			descriptors.add(makePropertyDescriptor("privateKey", "Private Key", SCPActionImpl.class.getName(), "getPrivateKey",
					false, null, order++, false, false, false, true));
			descriptors.add(makePropertyDescriptor("localPath", "Local Path", SCPActionImpl.class.getName(), "getLocalPath",
					false, null, order++, false, false, false, false));			
			descriptors.add(makePropertyDescriptor("remotePath", "Remote Path", SCPActionImpl.class.getName(), "getRemotePath",
					false, null, order++, false, false, false, false));
			descriptors.add(makePropertyDescriptor("download", "Download", SCPActionImpl.class.getName(), "getDownload",
					false, null, order++, false, false, false, false));						
			descriptors.add(makePropertyDescriptor("compression", "Enable Compression", SCPActionImpl.class.getName(), "getCompression",
					false, null, order++, false, false, false, false));
			descriptors.add(makePropertyDescriptor("remoteCommand", "Remote Command", SCPActionImpl.class.getName(), "getRemoteCommand",
					false, null, order++, false, false, false, false));						
		} catch (Exception e) {
			// Any failure becomes an IllegalStateException. The cause is only printed to stderr.
			e.printStackTrace();
			throw new IllegalStateException("Could not create property descriptor.");
		}

		return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
	}
	
	/**
	 * Creates a property descriptor from a value
	 * 
	 * @param propertyName the property name
	 * @param displayName the display name
	 * @param className the class that contains the method
	 * @param readMethod the read method
	 * @param required <i>true</i> if required; <i>false</i> otherwise
	 * @param propertyEditor the property editor
	 * @param order the order
	 * @param preferred <i>true</i> if preferred; <i>false</i> otherwise
	 * @param common <i>true</i> if common: <i>false</i> otherwise
	 * @param indexed <i>true</i> if indexed; <i>false</i> otherwise
	 * @param password <i>true</i> if password; <i>false</i> otherwise
	 * @return the property descriptor
	 * @throws IntrospectionException in case of failure
	 * @throws ClassNotFoundException in case the class cannot be created
	 * 
	 * @see #makePropertyDescriptor(String, boolean, String, int, boolean, boolean, PropertyDescriptor, boolean)
	 */
	@SuppressWarnings("unchecked")
	public PropertyDescriptor makePropertyDescriptor(String propertyName, String displayName, 
		String className, String readMethod, boolean required, String propertyEditor, int order, 
		boolean preferred, boolean common, boolean indexed, boolean password) 
			throws IntrospectionException, ClassNotFoundException {
		
		PropertyDescriptor descriptor = null;
		
		// fall back to a read-only descriptor using the given read method
		try {
			// This needs both a getter and a setter. If introspection fails, a read-only
			// descriptor using the named read method and no write method is used instead.
			descriptor = new PropertyDescriptor(propertyName, getClazz(className));
		} catch (IntrospectionException e) {
            descriptor = new PropertyDescriptor(propertyName, getClazz(className), readMethod, null);
		} 
				            					
		return makePropertyDescriptor(displayName, required, propertyEditor, order, preferred, common, descriptor, password);
	}
	
	/**
	 * Sets attributes of a property descriptor
	 * 	 
	 * @param displayName the display name
	 * @param required <i>true</i> if required; <i>false</i>
	 * @param propertyEditor the property editor
	 * @param order the order
	 * @param preferred <i>true</i> if preferred; <i>false</i> otherwise
	 * @param common <i>true</i> if common; <i>false</i> otherwise
	 * @param descriptor the descriptor
	 * @param password <i>true</i> if password; <i>false</i> otherwise
	 * 
	 * @return the property descriptor
	 * 
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public PropertyDescriptor makePropertyDescriptor(String displayName, boolean required, String propertyEditor,
		int order, boolean preferred, boolean common, PropertyDescriptor descriptor, boolean password) throws ClassNotFoundException {
		descriptor.setDisplayName(displayName);
		descriptor.setValue("required", required);
		descriptor.setValue("common", common);
		descriptor.setValue("password", password);
		descriptor.setPreferred(preferred);
		// The lookup uses the bean descriptor's class, so the descriptor passed to the constructor
		// decides which keys are searched.
		String description = findPropertyDescription(getBeanDescriptor().getBeanClass(), descriptor.getName(), resourceBundle);		
		if (description != null) {
			descriptor.setShortDescription(description);
		}
		descriptor.setHidden(false);

		if (propertyEditor != null) {
			descriptor.setPropertyEditorClass(getClazz(propertyEditor));
		}

		// An order of 0 stores no order value at all.
		if (order != 0) {
			descriptor.setValue("order", order);
		}

		return descriptor;
	}			
	
	/**
	 * Finds the property description in the resource bundle, searching the
	 * superclasses if needed
	 * 
	 * @param beanClass the bean class
	 * @param propertyName the requested property name
	 * @param resourceBundle the resource bundle
	 * 
	 * @return the property description or <i>null</i> if none was found
	 */
	private String findPropertyDescription(Class beanClass,
			String propertyName, ResourceBundle resourceBundle) {
		try {
			// java.lang.Class.toString() produces "class java.lang.Object"
			String className = beanClass.toString().replaceFirst("^class ", "");
			String descPropertyName = className + "." + propertyName;
			return resourceBundle.getString(descPropertyName);
		} catch (Exception e) {
			// try superclass of this class
			Class superClass = beanClass.getSuperclass();
			if (superClass != null) {
				return findPropertyDescription(superClass, propertyName,
						resourceBundle);
			}
		}

		return null;
	}

	/**
	 * Gets the class
	 * 
	 * @param className the class name
	 * @return the class
	 * @throws ClassNotFoundException in case the class cannot be made
	 */
	public Class getClazz(String className) throws ClassNotFoundException {
		try {
			// Tries this class's loader first, then the thread's context loader for classes only
			// that loader can see.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return Thread.currentThread().getContextClassLoader().loadClass(className);
		}
	}

	/**
	 * Sets the category of the bean
	 * 
	 * @param beanDescriptor
	 *            the descriptor
	 * @param category
	 *            the category
	 */
	public void setCategory(BeanDescriptor beanDescriptor, String category) {
		beanDescriptor.setValue("category", category);
	}
}
