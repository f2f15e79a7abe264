// Stand-in of the MSA device-identifier SDK (not on Maven Central): the result listener.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
