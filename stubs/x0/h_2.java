// Stand-in for the COUI card-instruction library's image instruction item under its shrunk name x0.h_2: pictures with their captions.
package x0;

import java.util.List;

public class h_2 extends c_2 {
    private final Integer[] imageResIds;
    private final List<String> descriptions;

    public h_2(Integer[] imageResIds, List<String> descriptions) {
        this.imageResIds = imageResIds;
        this.descriptions = descriptions;
    }

    public Integer[] getImageResIds() {
        return imageResIds;
    }

    public List<String> getDescriptions() {
        return descriptions;
    }
}
