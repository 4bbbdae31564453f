/*
 * Describes the Mercurial trigger to bean-based tooling: display name, short description, the
 * "Core" category, lazily loaded 16- and 32-pixel color icons, and three editable properties added
 * after the parent's.
 */
package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Vector;

public class MercurialTriggerImplBeanInfo extends ActionImplBeanInfo {

  /**
   * Uses the given descriptor in place of the field default and tags it "Core"; its display name
   * and description are left as the caller set them.
   */
  public MercurialTriggerImplBeanInfo(BeanDescriptor bd) {
    this.bd = bd;
    setCategory(bd, "Core");
  }

  public MercurialTriggerImplBeanInfo() {
    // The field initializer has already made a descriptor for MercurialTriggerImpl by the time
    // this body runs.
    bd.setDisplayName("Mercurial Trigger");
    bd.setShortDescription("Fires when a new changeset is available.");
    setCategory(bd, "Core");
  }

  public java.awt.Image getIcon(int type) {
    // Sizes other than 16x16 and 32x32 color get no icon.
    if (type == BeanInfo.ICON_COLOR_16x16)
      return getSmallImage();
    if (type == BeanInfo.ICON_COLOR_32x32)
      return getBigImage();
    return null;
  }

  private java.awt.Image getSmallImage() {
    // Cached after the first successful load; a null load is retried on the next call.
    if (smallImage == null)
      smallImage = loadImage("/MercurialTriggerImpl_small.png");
    return smallImage;
  }

  private java.awt.Image getBigImage() {
    if (bigImage == null)
      bigImage = loadImage("/MercurialTriggerImpl_big.png");
    return bigImage;
  }

  public BeanDescriptor getBeanDescriptor() {
    return bd;
  }

  public PropertyDescriptor[] getPropertyDescriptors() {

    // Starts from the parent's descriptors, so the three added here follow them.
    Vector<PropertyDescriptor> descriptors = new Vector<PropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));

    try {
      // The added properties get orders 10, 11 and 12: repository URL, then path, then polling
      // delay.
      int order = 10;
      descriptors.add(makePropertyDescriptor("repositoryUrl", "Repository URL", MercurialTriggerImpl.class.getName(), "getRepositoryUrl", true, null, order++, false, false, false, false));
      descriptors.add(makePropertyDescriptor("path", "Path", MercurialTriggerImpl.class.getName(), "getPath", false, null, order++, false, false, false, false));
      descriptors.add(makePropertyDescriptor("pollingDelay", "Polling Delay", MercurialTriggerImpl.class.getName(), "getPollingDelay", false, null, order++, false, false, false, false));
    }
    catch (Exception e) {
      // The cause is printed but not attached to the IllegalStateException.
      e.printStackTrace();
      throw new IllegalStateException("Could not create property descriptor.");
    }

    return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
  }

  /**
   * Sets the category of the action.
   * 
   * @param bd
   *          a BeanDescriptor object
   * @param category
   *          the category to set
   */
  public void setCategory(BeanDescriptor bd, String category) {
    // Stored as the descriptor's "category" attribute, which tools can read back with getValue.
    bd.setValue("category", category);
  }

  private Image smallImage;

  private Image bigImage;

  protected BeanDescriptor bd = new BeanDescriptor(MercurialTriggerImpl.class);
}
