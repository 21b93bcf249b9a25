/*
 * The phone's part that Robolectric lacks: at SDK 35 its ShadowTelephonyManager answers null for
 * getNeighboringCellInfo. This shadow answers with the neighbouring cells set on it.
 */
package stubs;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

@Implements(TelephonyManager.class)
public class ShadowNeighbouringTelephonyManager extends ShadowTelephonyManager {
    private List<NeighboringCellInfo> neighbours = null;

    public void setNeighboringCellInfo(List<NeighboringCellInfo> neighbours) {
        this.neighbours = neighbours;
    }

    @Implementation
    protected List<NeighboringCellInfo> getNeighboringCellInfo() {
        return neighbours;
    }
}
