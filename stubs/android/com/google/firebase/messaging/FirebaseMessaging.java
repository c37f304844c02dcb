/*
 * Stand-in for Firebase's FirebaseMessaging (the push service, whose client no registry here
 * serves in this form): only the token scope of messaging.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {

    public static final String INSTANCE_ID_SCOPE = "FCM";
}
