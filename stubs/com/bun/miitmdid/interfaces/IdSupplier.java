// Stand-in of the MSA device-identifier SDK (not on Maven Central): the supplier of the ids.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {

    String getOAID();
}
