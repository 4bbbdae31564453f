/*
 * Describes the unzip action to JavaBeans tools: display name, short description and "File"
 * category, two editable properties appended to the parent bean info's, and 16- and 32-pixel color
 * icons loaded on first request and then cached.
 */
package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Vector;

public class UnzipFileActionImplBeanInfo extends ActionImplBeanInfo {

  private Image smallImage;
  private Image bigImage;

  /**
   * The initializer runs before either constructor body, so the no-argument constructor edits this
   * descriptor while the other replaces it with the caller's.
   */
  protected BeanDescriptor bd = new BeanDescriptor(UnzipFileActionImpl.class);

  public UnzipFileActionImplBeanInfo (BeanDescriptor bd) {
    this.bd = bd;
    setCategory(bd, "File");
  }

  public UnzipFileActionImplBeanInfo() {
    this.bd.setDisplayName("Unzip File Action");
    this.bd.setShortDescription("Unzips a specified zip archive file.");
    setCategory(bd, "File");
  }

  public BeanDescriptor getBeanDescriptor() {
    return bd;
  }

  /**
   * Only the two color icon sizes are served; any other kind, such as monochrome, yields null.
   */
  public Image getIcon(int iconKind) {
    return (iconKind == java.beans.BeanInfo.ICON_COLOR_16x16)
        ? getSmallImage()
        : (iconKind == java.beans.BeanInfo.ICON_COLOR_32x32) ? getBigImage() : null;
  }

  /**
   * Names map to getZipFile/setZipFile and getDestination/setDestination on UnzipFileActionImpl;
   * if introspection fails, the whole call throws IllegalStateException.
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
    Vector<PropertyDescriptor> pds = new Vector<PropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
    PropertyDescriptor pd         = null;

    try {
      pd = new PropertyDescriptor("zipFile", UnzipFileActionImpl.class);
      pd.setDisplayName("Zip File");
      pd.setShortDescription("Zip file path");
      pds.add(pd);

      pd = new PropertyDescriptor("destination", UnzipFileActionImpl.class);
      pd.setDisplayName("Destination");
      pd.setShortDescription("Destination directory path");
      pds.add(pd);
    }
    catch (IntrospectionException e) {
      e.printStackTrace();
      throw new IllegalStateException("could not create property descriptor");
    }

    return pds.toArray(new PropertyDescriptor[pds.size()]);
  }

  private Image getSmallImage() {
    if (smallImage == null) {
      smallImage = loadImage("/UnzipFileActionImpl_small.png");
    }
    return smallImage;
  }

  private Image getBigImage() {
    if (bigImage == null) {
      bigImage = loadImage("/UnzipFileActionImpl_big.png");
    }
    return bigImage;
  }

}
