// Stand-in for the Easemob IM SDK checked exception.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
}
