// Stand-in for the seedling card SDK's internal SeedlingService (renamed package seedlingsdk): holds the last cards seen per client.
package seedlingsdk;

import com.oplus.pantanal.seedling.bean.SeedlingCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SeedlingService {
    public static final Companion Companion = new Companion();
    private static final SeedlingService INSTANCE = new SeedlingService();

    private final CardCache cardCache = new CardCache();

    public CardCache getCardCache() {
        return cardCache;
    }

    public static final class Companion {
        private Companion() {
        }

        public SeedlingService getInstance() {
            return INSTANCE;
        }
    }

    public static final class CardCache {
        private final Map<String, List<SeedlingCard>> cards = new ConcurrentHashMap<>();

        public void onCardsUpdated(String clientName, List<SeedlingCard> clientCards) {
            cards.put(clientName, new ArrayList<>(clientCards));
        }
    }
}
