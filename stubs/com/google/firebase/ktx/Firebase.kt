// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase): the receiver of
// the Firebase.crashlytics extension. Firebase is not available here; nothing is sent anywhere.
package com.google.firebase.ktx

object Firebase
