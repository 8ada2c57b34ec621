/*
 * Stand-in for the card SDK's saved-card record (the SDK is the maker's and not served).
 */
package com.pingplusplus.nocard.bean;

public class Card {
    private String id, lats4, funding, brand, bank;

    public void setId(String id) {
        this.id = id;
    }

    public String getLats4() {
        return lats4;
    }

    public void setLats4(String lats4) {
        this.lats4 = lats4;
    }

    public void setFunding(String funding) {
        this.funding = funding;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    @Override
    public String toString() {
        return "Card{id=" + id + ", last4=" + lats4 + ", funding=" + funding + ", brand=" + brand + ", bank=" + bank + "}";
    }
}
