package de.calvavio.norcamps.ui2;

/**
 * Notified when a row identified by a layout id opens or closes.
 */
public interface RowStateListener {
    void onRowExpand(int layouId);
    void onRowCollapse(int layouId);
}
