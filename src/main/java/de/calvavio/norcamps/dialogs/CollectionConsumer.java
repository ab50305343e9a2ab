/*
 * Single-method callback that takes the short codes of the selected languages.
 */
package de.calvavio.norcamps.dialogs;

import java.util.Collection;

public interface CollectionConsumer {
    void accept(Collection<String> selectedLanguageShorts);
}
