// Stand-in for the User Messaging Platform's ConsentForm (com.google.android.ump). The consent
// service is not available here, so no form is ever handed out.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed without an error. */
        void onConsentFormDismissed(FormError formError);
    }
}
