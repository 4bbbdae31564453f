/*
 * Reads each action class's BeanInfo the way java.beans tools do and checks its display name, its
 * "category" value, its 16- and 32-pixel colour icons and its listed properties. Each listed
 * property must have a setter, and so must timeoutExpression, which every class has besides its
 * own list. When ordered is true, the listed properties carry an "order" value of 10 plus their
 * place in the list; when it is false, none of them carries one.
 */
package flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

import prisato.HttpFileTransferActionImpl;
import prisato.MercurialTriggerImpl;
import prisato.SCPActionImpl;
import prisato.UntarFileActionImpl;
import prisato.UnzipFileActionImpl;

/** The designer's view of each action, as the engine reads it through java.beans. */
class BeanInfoTest {
  @Test
  void beanInfosGiveNameCategoryIconsAndOrderedProperties() throws Exception {
    // Unzip File Action is the one class here whose properties carry no order value.
    check(MercurialTriggerImpl.class, "Mercurial Trigger", "Core", true, "repositoryUrl", "path", "pollingDelay");
    check(UnzipFileActionImpl.class, "Unzip File Action", "File", false, "zipFile", "destination");
    check(HttpFileTransferActionImpl.class, "HTTP File Transfer Action", "File", true, "source", "destination");
    check(SCPActionImpl.class, "SCP Action", "File", true, "host", "username", "password", "privateKey",
        "localPath", "remotePath", "download", "compression", "remoteCommand");
    check(UntarFileActionImpl.class, "Untar File Action", "File", true, "source", "destination",
        "overwriteEnabled", "indexedIncludePatterns", "indexedExcludePatterns");
  }

  private void check(Class<?> type, String displayName, String category, boolean ordered, String... properties)
      throws Exception {
    BeanInfo info = Introspector.getBeanInfo(type);
    assertEquals(displayName, info.getBeanDescriptor().getDisplayName());
    assertEquals(category, info.getBeanDescriptor().getValue("category"));
    assertEquals(16, new ImageIcon(info.getIcon(BeanInfo.ICON_COLOR_16x16)).getIconWidth());
    assertEquals(32, new ImageIcon(info.getIcon(BeanInfo.ICON_COLOR_32x32)).getIconWidth());

    // Keyed by name so the checks do not depend on the order in which Introspector returns
    // descriptors; a name that is absent gives null, and the following lookup then fails with a
    // NullPointerException.
    Map<String, PropertyDescriptor> byName = new HashMap<>();
    for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
      byName.put(descriptor.getName(), descriptor);
    }
    assertNotNull(byName.get("timeoutExpression").getWriteMethod());
    for (int i = 0; i < properties.length; i++) {
      PropertyDescriptor descriptor = byName.get(properties[i]);
      assertNotNull(descriptor.getWriteMethod(), properties[i]);
      // For SCP Action, host at index 0 must have order 10 and remoteCommand at index 8 must have
      // order 18; Integer.valueOf matches because assertEquals compares with equals.
      assertEquals(ordered ? Integer.valueOf(10 + i) : null, descriptor.getValue("order"), properties[i]);
    }
  }
}
