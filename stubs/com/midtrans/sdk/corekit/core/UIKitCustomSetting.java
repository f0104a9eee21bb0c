// Stand-in for the Midtrans core kit (not served): the UI settings the app changes.
package com.midtrans.sdk.corekit.core;

public class UIKitCustomSetting {
    private boolean skipCustomerDetailsPages;

    public boolean isSkipCustomerDetailsPages() {
        return skipCustomerDetailsPages;
    }

    public void setSkipCustomerDetailsPages(boolean skipCustomerDetailsPages) {
        this.skipCustomerDetailsPages = skipCustomerDetailsPages;
    }
}
