// Stand-in for the Facebook Conceal native library loader: the stand-in needs no native code.
package com.facebook.crypto.util;

public class SystemNativeCryptoLibrary {
}
