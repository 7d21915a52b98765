package com.veldetix.stubs;

/**
 * Stand-in for the channel's billing service: every order stays unpaid,
 * unless a test's own call to setPaid says otherwise.
 */
public class Billing {

    private static boolean sPaid;

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static boolean pay(String orderId) {
        return sPaid;
    }
}
