// Stand-in for the seedling card SDK's com.oplus.pantanal.seedling.observer.ISeedlingCardObserver: told of the cards a client has.
package com.oplus.pantanal.seedling.observer;

import android.content.Context;

import com.oplus.pantanal.seedling.bean.SeedlingCard;

import java.util.List;

public interface ISeedlingCardObserver {

    void onCardObserve(Context context, String clientName, List<SeedlingCard> cards);
}
