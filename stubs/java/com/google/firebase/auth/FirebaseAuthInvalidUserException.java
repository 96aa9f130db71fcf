// Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException (the user was deleted or
// disabled). The stand-in never throws it.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidUserException extends FirebaseException {
}
