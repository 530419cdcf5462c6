// Stand-in for the support library's MediaRouteSelector (mediarouter-v7, not served): the control categories a route must offer.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    /** A category such as CATEGORY_CAST also matches its app-specific form "CATEGORY_CAST/<app id>". */
    boolean matches(String routeCategory) {
        for (String category : controlCategories) {
            if (category.equals(routeCategory) || category.startsWith(routeCategory + "/")) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        public Builder() {
        }

        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(controlCategories));
        }
    }
}
