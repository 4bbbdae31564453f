/*
 * Describes the untar action to bean tools. It supplies a descriptor with a display name, a
 * description and a File category, two lazily loaded icons, and property descriptors for source,
 * destination, overwrite and the two indexed pattern lists, added after those inherited from the
 * parent. Getters are named by string, so they must match the methods on UntarFileActionImpl.
 */
package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Vector;

    public class UntarFileActionImplBeanInfo extends ActionImplBeanInfo {
       
       private Image smallImage;
    
       private Image bigImage;
    
       /**
        * Initialised for the action class; the one-argument constructor replaces it with the given
        * descriptor.
        */
       protected BeanDescriptor bd = new BeanDescriptor(UntarFileActionImpl.class);
    
        /**
         * Sets only the category on the supplied descriptor, leaving its display name and
         * description as they were.
         */
        public UntarFileActionImplBeanInfo(BeanDescriptor bd) {
           this.bd = bd;
           setCategory(bd, "File");
        }
    
        public UntarFileActionImplBeanInfo() {
           this.bd.setDisplayName("Untar File Action");
           this.bd.setShortDescription("Untars a specified tar file.");
           setCategory(bd, "File");
        }

        public void setCategory(BeanDescriptor bd, String category) {
           bd.setValue("category", category);
        }
    
        public BeanDescriptor getBeanDescriptor() {
            return bd;
        }
    
        /**
         * Returns the small icon for colour 16x16, the large icon for colour 32x32, and null for
         * any other type, including the monochrome ones.
         */
        public Image getIcon(int type) {
            if (type == BeanInfo.ICON_COLOR_16x16) {
                return getSmallImage();
            } else if (type == BeanInfo.ICON_COLOR_32x32) {
                return getBigImage();
            } else {
                return null;
            }
        }
    
        @Override
        public PropertyDescriptor[] getPropertyDescriptors() {
            // Starts from the parent's descriptors, so inherited properties come first in the
            // array.
            Vector<PropertyDescriptor> descriptors = new Vector<PropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
            try {
                // Order numbers start at 10 and rise by one per property, giving 10 to 14 in the
                // order listed.
                int order = 10;
                descriptors.add(makePropertyDescriptor("source", "Source File", UntarFileActionImpl.class.getName(), "getSource",
                        true, null, order++, false, false, false, false));
                descriptors.add(makePropertyDescriptor("destination", "Destination Directory", UntarFileActionImpl.class.getName(), "getDestination",
                        true, null, order++, false, false, false, false));
                descriptors.add(makePropertyDescriptor("overwriteEnabled", "Overwrite", UntarFileActionImpl.class.getName(), "isOverwriteEnabled",
                        false, null, order++, false, false, false, false));
                descriptors.add(makeIndexedPropertyDescriptor("indexedIncludePatterns", "File Include Pattern",
                        UntarFileActionImpl.class.getName(), "getIndexedIncludePatterns",
                        false, null, order++));
                descriptors.add(makeIndexedPropertyDescriptor("indexedExcludePatterns", "File Exclude Pattern",
                        UntarFileActionImpl.class.getName(), "getIndexedExcludePatterns",
                        false, null, order++));
            } catch (Exception e) {
                // Any failure while building a descriptor prints its trace and becomes an
                // IllegalStateException, so no partial list is returned.
                e.printStackTrace();
                throw new IllegalStateException("Could not create property descriptor.");
            }
            return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
        }

        private Image getSmallImage() {
           // Loaded on first request and cached; if loading yields null, the next call tries
           // again.
           if (smallImage == null) {
               smallImage = loadImage("/UntarFileActionImpl_small.png");
           }
           return smallImage;
        }

        private Image getBigImage() {
           if (bigImage == null) {
              bigImage = loadImage("/UntarFileActionImpl_big.png");
           }
           return bigImage;
        }

    }
