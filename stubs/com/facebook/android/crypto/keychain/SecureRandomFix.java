// Stand-in for the Facebook Conceal old-Android SecureRandom patch: nothing to patch here.
package com.facebook.android.crypto.keychain;

public class SecureRandomFix {

    public void tryApplyFixes() {
    }
}
