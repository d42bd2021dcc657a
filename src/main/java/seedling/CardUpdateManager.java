/*
 * Handles a card update by first storing the cards in the SeedlingService card cache under the
 * client name, then passing the same call to each observer added through addObserver, in the order
 * they were added. cards must not be null, since its size is logged before anything else.
 */
package seedling;

import android.content.Context;

import com.oplus.pantanal.seedling.bean.SeedlingCard;
import com.oplus.pantanal.seedling.observer.ISeedlingCardObserver;
import com.oplus.pantanal.seedling.util.Logger;

import seedlingsdk.SeedlingService;

import java.util.Iterator;
import java.util.List;

public final class CardUpdateManager  extends CardObserverHub {

    @Override
    public void onCardObserve(Context context, String clientName,
                              List<SeedlingCard> cards) {
        Logger.INSTANCE.i("SEEDLING_SUPPORT_SDK(3000006)",
                "SeedlingUpdateManager onCardObserve size:" + cards.size() + ",data:" +
                        cards);
        SeedlingService service = SeedlingService.Companion.getInstance();
        service.getCardCache().onCardsUpdated(clientName, cards);
        Iterator<ISeedlingCardObserver> it = getObservers().iterator();
        while (it.hasNext()) {
            it.next().onCardObserve(context, clientName, cards);
        }
    }

}
