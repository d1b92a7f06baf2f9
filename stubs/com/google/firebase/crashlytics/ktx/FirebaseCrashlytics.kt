// Stand-in for the Crashlytics Kotlin extension (com.google.firebase.crashlytics.ktx): Kotlin
// reads Firebase.crashlytics, Java FirebaseCrashlyticsKt.getCrashlytics(Firebase.INSTANCE). Both
// give the logging stand-in FirebaseCrashlytics.
@file:JvmName("FirebaseCrashlyticsKt")

package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
