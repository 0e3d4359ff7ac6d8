// Stand-in for the Facebook Conceal key failure.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
}
