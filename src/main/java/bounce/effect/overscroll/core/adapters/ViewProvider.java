/*
 * Declares a contract for handing out one Android View on request.
 */
package bounce.effect.overscroll.core.adapters;

import android.view.View;

public interface ViewProvider {

    View getView();

}
