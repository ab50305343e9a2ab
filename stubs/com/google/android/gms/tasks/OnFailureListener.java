// Stand-in for Google Play services' tasks OnFailureListener, own code.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
