// Stand-in for the seedling card SDK's com.oplus.pantanal.seedling.bean.SeedlingCard: one card the seedling host shows for this app.
package com.oplus.pantanal.seedling.bean;

public class SeedlingCard {
    private final String cardId;

    public SeedlingCard(String cardId) {
        this.cardId = cardId;
    }

    @Override
    public String toString() {
        return "SeedlingCard(cardId=" + cardId + ")";
    }
}
