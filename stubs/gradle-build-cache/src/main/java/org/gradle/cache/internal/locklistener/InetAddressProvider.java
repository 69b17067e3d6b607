// Stand-in written for this project (no registry serves this library): the addresses this process can be reached at; the plugin hands
// in its own implementation.
package org.gradle.cache.internal.locklistener;

import java.net.InetAddress;

public interface InetAddressProvider {
    InetAddress getWildcardBindingAddress();

    Iterable<InetAddress> getCommunicationAddresses();
}
