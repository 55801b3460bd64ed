/*
 * Carries one order from the game as plain fields with getters and setters. The setters store
 * values as given. Nothing here works out amount from price and count or checks that they agree,
 * so a caller that sets price 6.0 and count 10 must also set amount to 60.0. Unset text fields
 * stay null and unset numbers stay 0.
 */
package com.quicksdk.entity;

/**
 * An order the game places: the goods, price x count = amount, and what the game wants back.
 */
public class OrderInfo {
    private String goodsID;
    private String goodsName;
    private String goodsDesc;
    private String quantifier;
    private String cpOrderID;
    /**
     * Price and amount are doubles, so a sum such as 0.1 x 3 gives 0.30000000000000004, and code
     * that formats them must round.
     */
    private double price;
    /**
     * The count has no lower bound here, so 0 or a negative count is stored as is.
     */
    private int count;
    private double amount;
    private String callbackUrl;
    private String extrasParams;

    public String getGoodsID() {
        return goodsID;
    }

    public void setGoodsID(String goodsID) {
        this.goodsID = goodsID;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public String getQuantifier() {
        return quantifier;
    }

    public void setQuantifier(String quantifier) {
        this.quantifier = quantifier;
    }

    public String getCpOrderID() {
        return cpOrderID;
    }

    public void setCpOrderID(String cpOrderID) {
        this.cpOrderID = cpOrderID;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }
}
