/*
 * Single-method callback that takes a collection of strings named urls.
 */
package de.calvavio.norcamps.dialogs;

import java.util.Collection;

public interface CollectionConsumer {
    void accept(Collection<String> urls);
}
