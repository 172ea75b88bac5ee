/*
 * Declares a FirebaseInstanceIdService subclass that adds no behaviour of its own.
 */
package com.soltelio.artplacemuseum.Push;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmListenerService extends FirebaseInstanceIdService {

}
