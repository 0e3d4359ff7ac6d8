// Stand-in for the third-party payment SDK that pays the order charge returned by
// RewardApi.createRewardOrder. It never pays: every call answers unpaid unless a test has set the
// paid answer for itself through setPaidForTest.
package payment;

import android.app.Activity;

public class ChargePayment {

    private static boolean paid;

    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public static boolean pay(Activity activity, String charge) {
        return paid;
    }
}
