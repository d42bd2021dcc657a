// Stand-in for the seedling card SDK's com.oplus.pantanal.seedling.bean.SeedlingIntentFlagEnum: whether a seedling intent starts or ends a card.
package com.oplus.pantanal.seedling.bean;

public enum SeedlingIntentFlagEnum {
    START,
    END
}
