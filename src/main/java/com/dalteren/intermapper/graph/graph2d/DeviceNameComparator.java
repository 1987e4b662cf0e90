/*
 * Orders devices for sorted display. Null devices come first. Otherwise devices are ordered by
 * name, and names that both parse as dotted IPv4 addresses compare by numeric value, while any
 * other names compare through StringComparator. When names tie, acknowledged devices come first,
 * and the hash codes give the final order.
 */
package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.gui.GUIResources;
import com.dalteren.util.StringComparator;

import java.text.MessageFormat;
import java.util.Comparator;

public class DeviceNameComparator implements Comparator<Device> {
  public static final DeviceNameComparator INSTANCE = new DeviceNameComparator();

  @Override
  public int compare(Device device1, Device device2) {
    int comp;
    if ((device1 == null) ? device2 == null : device1.equals(device2)) {
      comp = 0;
    } else if (device1 == null) {
      comp = -1;
    } else if (device2 == null) {
      comp = 1;
    } else {
      String label1 = device1.getName();
      String label2 = device2.getName();
      if ((label1 == null) ? label2 == null : label1.equals(label2)) {
        comp = 0;
      } else if (label1 == null) {
        comp = -1;
      } else if (label2 == null) {
          comp = 1;
        } else {
        try { // Try IP address

        comp = Integer.compareUnsigned(parseIPAddress(label1), parseIPAddress(label2));
      } catch (NumberFormatException notIP) {
        // If either label fails to parse, both labels are compared as text.
        comp = StringComparator.INSTANCE.compare(label1, label2); // Well, just
                  // compare
              }
            }

      if (comp == 0) {
        if (device1.isAck()) {
          if (!device2.isAck()) {
            --comp; // Acknowledged devices sort first.
          }
        } else if (device2.isAck()) {
          ++comp;
        }

        // Oh boy! They really want to both be equal?
        // Okay ... if they're different, they're different!

        if (comp == 0) {
          comp = device1.hashCode() - device2.hashCode();
        }
      }
    }

    return comp;
  }

  private static int parseIPAddress(String addr) throws NumberFormatException {
    String msg = GUIResources.getText("errors", "{0} is not a valid IP address.");
    String invalidAddress = MessageFormat.format(msg, addr);

    int IP = 0;
    int hitDots = 0;
    char c;
    char[] data = addr.toCharArray();

    for (int i = 0; i < data.length; i++) {
      if ((c = data[i]) < '0' || c > '9') {
        throw new NumberFormatException(invalidAddress);
      }

      int b = 0;

      // The inner loop stops on a dot, and the outer loop's increment then skips past it.
      while (c != '.') {
        if (c < '0' || c > '9') {
          throw new NumberFormatException(invalidAddress);
        }

        b = (b * 10) + (c - '0');

        if (++i >= data.length) {
          break;
        }

        c = data[i];
      }

      if (b > 255) {
        throw new NumberFormatException(invalidAddress + " (" + b + " > 255)");
      }

      IP = (IP << 8) + b;
      ++hitDots;
    }

    // Anything other than exactly four segments, or a trailing dot, is rejected.
    if (hitDots != 4 || addr.endsWith(".")) {
      throw new NumberFormatException(invalidAddress);
    }

    // So if it didn't throw the BIG EXCEPTION up till now, we've got us
    // an IP address!

    return IP;
  }

}
