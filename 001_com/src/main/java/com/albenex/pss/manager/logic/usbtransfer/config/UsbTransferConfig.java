/*
 * Holds the USB transfer settings in four public fields and compares them by value. The nested
 * user type hands this class to JsonUserType so the object can be mapped through that Hibernate
 * user type.
 */
package com.albenex.pss.manager.logic.usbtransfer.config;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

public class UsbTransferConfig implements Serializable {

  private static final long serialVersionUID = 7589796872727649108L;

  public boolean enabled;
  public String ecmsUrl;
  public String ecmsInternalUrl;
  public String ecmsConnectionString;

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // Two configs are equal only when the flag and all three strings match; Objects.equals treats
    // two null strings as equal, so an unset URL matches another unset URL.
    if (object instanceof UsbTransferConfig that) {
      return enabled == that.enabled && Objects.equals(ecmsUrl, that.ecmsUrl) && Objects.equals(ecmsInternalUrl,
          that.ecmsInternalUrl) && Objects.equals(ecmsConnectionString, that.ecmsConnectionString);
    }
    return false;
  }

  public static class UsbTransferConfigUserType extends JsonUserType<UsbTransferConfig> {

    public UsbTransferConfigUserType() {
      super(UsbTransferConfig.class);
    }
  }
}
