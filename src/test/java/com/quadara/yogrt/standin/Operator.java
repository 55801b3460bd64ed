package com.quadara.yogrt.standin;

/**
 * Test-side only: what the service's operators or a payment provider would do to the Yogrt
 * stand-in's in-memory accounts and orders, which the stand-in never does by itself.
 */
public final class Operator {
    private Operator() {
    }

    /** Tops up an account's Ycoins. */
    public static void addCoins(YogrtServer server, String yoId, int coins) {
        synchronized (server) {
            server.accounts.get(yoId).coins += coins;
        }
    }

    /** Marks an order paid, as its payment provider would report it. */
    public static void pay(YogrtServer server, String orderId) {
        synchronized (server) {
            server.orders.get(orderId).statu = 2;
        }
    }
}
