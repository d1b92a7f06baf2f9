// Stand-in for the User Messaging Platform's ConsentDebugSettings (com.google.android.ump), as far
// as the app builds them (with no debug options).
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
